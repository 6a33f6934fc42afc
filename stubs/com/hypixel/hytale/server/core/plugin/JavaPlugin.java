package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the game server's plug-in base class. The server calls setup(), then start(),
 * and shutdown() when it stops.
 */
public abstract class JavaPlugin {

    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final Logger logger = Logger.getLogger(getClass().getName());

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    /** A logger: {@code at(level).log(format, args)} formats printf-style into java.util.logging. */
    public PluginLogger getLogger() {
        return level -> (format, args) -> logger.log(level, String.format(format, args));
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    /** Picks the level of the next line logged. */
    public interface PluginLogger {
        LogLine at(Level level);
    }

    /** Logs one printf-style line. */
    public interface LogLine {
        void log(String format, Object... args);
    }
}
