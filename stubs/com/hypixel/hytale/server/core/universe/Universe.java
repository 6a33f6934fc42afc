package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;

import java.io.PrintStream;

/**
 * Stand-in for the game server's world of online players. Nobody really plays here: the player
 * count is set from the console, and what reaches the players is shown on it.
 */
public class Universe {

    private static volatile Universe current;

    private final PrintStream console;
    private volatile int playerCount;

    /** Creates the universe of a starting server, which get() returns from then on. */
    public Universe(PrintStream console) {
        this.console = console;
        current = this;
    }

    public static Universe get() {
        return current;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
    }

    /** Delivers the message to every online player. */
    public void sendMessage(Message message) {
        console.println("[to " + playerCount + " players] " + message);
    }
}
