package com.melnelin.autoannounce;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * AutoAnnounce - A plugin that automatically broadcasts messages at configurable intervals.
 * Config: config.json in the plugin data directory (auto-generated from defaults)
 */
public class AutoAnnouncePlugin extends JavaPlugin {

    private AnnouncerTask announcerTask;

    public AutoAnnouncePlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        getLogger().at(Level.INFO).log("AutoAnnounce is setting up...");
        // The command is registered during setup, before the announcer task exists. It reaches the
        // task through getAnnouncerTask only when run.
        getCommandRegistry().registerCommand(new AnnounceCommand(this));
    }

    @Override
    protected void start() {
        getLogger().at(Level.INFO).log("AutoAnnounce is starting!");
        // The constructor loads config.json, so settings are read at start time, not at setup.
        announcerTask = new AnnouncerTask(this);
        announcerTask.start();
        getLogger().at(Level.INFO).log("AutoAnnounce has started successfully!");
    }

    @Override
    protected void shutdown() {
        getLogger().at(Level.INFO).log("AutoAnnounce is shutting down...");
        // This guards against shutdown when start() never created the task.
        if (announcerTask != null) {
            announcerTask.shutdown();
        }
        getLogger().at(Level.INFO).log("AutoAnnounce has been disabled.");
    }

    /**
     * Gets the announcer task for use by commands.
     */
    public AnnouncerTask getAnnouncerTask() {
        return announcerTask;
    }
}
