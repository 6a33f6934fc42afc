package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game server's command registry: the commands a plug-in registers, by name.
 */
public class CommandRegistry {

    private final Map<String, AbstractCommandCollection> commands = new HashMap<>();

    /** Registers a command under its name. */
    public void registerCommand(AbstractCommandCollection command) {
        commands.put(command.getName(), command);
    }

    /** The command registered under this name, or null. */
    public AbstractCommandCollection get(String name) {
        return commands.get(name);
    }
}
