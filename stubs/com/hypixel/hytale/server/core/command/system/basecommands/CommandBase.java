package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;

/**
 * Stand-in for the game server's simple command, run on the server's thread.
 */
public abstract class CommandBase {

    private final String name;

    protected CommandBase(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Runs the command for whoever the context names. */
    protected abstract void executeSync(CommandContext context);
}
