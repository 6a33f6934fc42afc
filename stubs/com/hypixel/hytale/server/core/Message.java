package com.hypixel.hytale.server.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's chat message: a text part with a colour and bold, followed by
 * the parts inserted into it.
 */
public class Message {

    private final String text;
    private final List<Message> children = new ArrayList<>();
    private String color;
    private boolean bold;

    private Message(String text) {
        this.text = text;
    }

    /** A message showing the given text. */
    public static Message raw(String text) {
        return new Message(text);
    }

    /** A message with no text of its own, to insert parts into. */
    public static Message empty() {
        return new Message("");
    }

    /** Sets the colour, as "#RRGGBB". */
    public Message color(String color) {
        this.color = color;
        return this;
    }

    /** Sets whether the text is bold. */
    public Message bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    /** Appends a part after this message's text and returns this message. */
    public Message insert(Message child) {
        children.add(child);
        return this;
    }

    /**
     * Shows each part as {@code <#RRGGBB bold>text</>}, so a person can check the colours on the
     * console. A part with no colour and no bold is shown as its text alone.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        String style = (color == null ? "" : color) + (bold ? " bold" : "");
        if (!text.isEmpty()) {
            out.append(style.isBlank() ? text : "<" + style.trim() + ">" + text + "</>");
        }
        children.forEach(out::append);
        return out.toString();
    }
}
