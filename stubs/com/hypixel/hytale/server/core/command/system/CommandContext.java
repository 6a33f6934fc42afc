package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.io.PrintStream;

/**
 * Stand-in for the game server's command context: whoever ran the command, here a console.
 */
public class CommandContext {

    private final PrintStream sender;

    public CommandContext(PrintStream sender) {
        this.sender = sender;
    }

    /** Shows a reply to whoever ran the command. */
    public void sendMessage(Message message) {
        sender.println(message);
    }
}
