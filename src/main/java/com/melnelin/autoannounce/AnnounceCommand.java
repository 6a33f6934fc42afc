/*
 * Registers an "announce" command collection with two subcommands that act on the plugin's
 * announcer task. "reload" rereads the config, restarts the broadcast schedule and confirms in
 * green. "status" prints a header, the number of loaded messages and the delay between broadcasts.
 */
package com.melnelin.autoannounce;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import javax.annotation.Nonnull;

/**
 * Command collection for AutoAnnounce management.
 * Subcommands: reload, status
 */
public class AnnounceCommand extends AbstractCommandCollection {

    /**
     * Keeps the plugin rather than the task, because the plugin's setup builds this command before
     * its start creates the announcer task.
     */
    private final AutoAnnouncePlugin plugin;

    public AnnounceCommand(AutoAnnouncePlugin plugin) {
        super("announce", "AutoAnnounce management commands");
        this.plugin = plugin;
        // Both subcommands are inner, non-static classes, so they read the enclosing plugin field.
        this.addSubCommand(new ReloadCommand());
        this.addSubCommand(new StatusCommand());
    }

    /**
     * Reload subcommand: /announce reload
     * Reloads the configuration from disk.
     */
    private class ReloadCommand extends CommandBase {
        public ReloadCommand() {
            super("reload", "Reload AutoAnnounce configuration");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            // The task is looked up at run time, so it is the current one; reload stops the
            // schedule, rereads config.json and starts it again.
            plugin.getAnnouncerTask().reload();
            context.sendMessage(
                    Message.raw("AutoAnnounce config reloaded!")
                            .color("#55FF55")
            );
        }
    }

    /**
     * Status subcommand: /announce status
     * Shows plugin status and configuration.
     */
    private class StatusCommand extends CommandBase {
        public StatusCommand() {
            super("status", "Show AutoAnnounce status");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            AnnouncerTask task = plugin.getAnnouncerTask();

            context.sendMessage(
                    Message.raw("=== AutoAnnounce Status ===")
                            .color("#FFAA00")
                            .bold(true)
            );
            // After a failed or empty config load, the defaults hold one message, so this shows 1.
            context.sendMessage(
                    Message.raw("Messages loaded: ")
                            .color("#AAAAAA")
                            .insert(Message.raw(String.valueOf(task.getMessageCount()))
                                    .color("#FFFFFF"))
            );
            // This value is both the first wait and the period between broadcasts.
            context.sendMessage(
                    Message.raw("Delay: ")
                            .color("#AAAAAA")
                            .insert(Message.raw(task.getDelaySeconds() + " seconds")
                                    .color("#FFFFFF"))
            );
        }
    }
}
