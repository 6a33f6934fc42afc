package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game server's command that only groups subcommands, as in "/name sub".
 */
public abstract class AbstractCommandCollection {

    private final String name;
    private final Map<String, CommandBase> subCommands = new HashMap<>();

    protected AbstractCommandCollection(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds a subcommand under its own name. */
    protected void addSubCommand(CommandBase command) {
        subCommands.put(command.getName(), command);
    }

    /** Runs the named subcommand; false when there is none. */
    public boolean run(String subCommand, CommandContext context) {
        CommandBase command = subCommands.get(subCommand);
        if (command == null) {
            return false;
        }
        command.executeSync(context);
        return true;
    }
}
