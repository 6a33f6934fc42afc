package com.melnelin.autoannounce;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Handles broadcasting auto-announcements on a scheduled interval.
 * Config is loaded from external config.json file or embedded default.
 * Supports colored text using {#RRGGBB} hex color tags in messages.
 */
public class AnnouncerTask {

    private final AutoAnnouncePlugin plugin;
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> task;

    // Config values
    private List<String> messages;
    private List<String> shuffledMessages;
    private int delaySeconds;
    private String prefixText;
    private String prefixColor;
    private boolean prefixBold;
    private String messageColor;
    private boolean randomOrder;
    private boolean requirePlayers;
    private boolean messageBold;

    private int currentIndex = 0;

    public AnnouncerTask(AutoAnnouncePlugin plugin) {
        this.plugin = plugin;
        // With a single thread, broadcast runs never overlap each other. At a fixed rate, a slow
        // run delays the next one rather than running alongside it.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        loadConfig();
    }

    /**
     * Loads configuration from external config.json or plugin resources.
     */
    public void loadConfig() {
        try {
            Gson gson = new Gson();
            JsonObject config = null;

            // First, try to load from external data directory
            Path externalConfig = plugin.getDataDirectory().resolve("config.json");

            // Once the external file exists, it always wins. The bundled resource is read only on
            // first setup and then copied out, so admin edits persist.
            if (Files.exists(externalConfig)) {
                // Load from external file
                try (BufferedReader reader = Files.newBufferedReader(externalConfig)) {
                    config = gson.fromJson(reader, JsonObject.class);
                    plugin.getLogger().at(Level.INFO).log("Loaded config from data directory");
                }
            } else {
                // First time setup: load default config from plugin resources
                InputStream is = getClass().getClassLoader().getResourceAsStream("config.json");
                if (is != null) {
                    try (InputStreamReader reader = new InputStreamReader(is)) {
                        config = gson.fromJson(reader, JsonObject.class);
                    }
                    // Save it to data directory
                    saveDefaultConfig(externalConfig);
                }
            }

            if (config != null) {
                // Every key is optional. prefixBold, messageBold and randomOrder default to false
                // when absent, delaySeconds to 60.
                this.delaySeconds = config.has("delaySeconds") ? config.get("delaySeconds").getAsInt() : 60;
                this.prefixText = config.has("prefixText") ? config.get("prefixText").getAsString() : "[Announcement]";
                this.prefixColor = config.has("prefixColor") ? config.get("prefixColor").getAsString() : "#FFAA00";
                this.prefixBold = config.has("prefixBold") && config.get("prefixBold").getAsBoolean();
                this.messageColor = config.has("messageColor") ? config.get("messageColor").getAsString() : "#FFFFFF";
                this.messageBold = config.has("messageBold") && config.get("messageBold").getAsBoolean();
                this.randomOrder = config.has("randomOrder") && config.get("randomOrder").getAsBoolean();
                // requirePlayers is true unless the key is present and explicitly false.
                this.requirePlayers = !config.has("requirePlayers") || config.get("requirePlayers").getAsBoolean();

                // The anonymous TypeToken subclass keeps List<String> at runtime, so Gson yields a
                // list of strings.
                Type listType = new TypeToken<List<String>>() {
                }.getType();
                // Gson returns null for an absent "messages" key. messages.size() below then
                // throws, and the catch falls back to the defaults.
                this.messages = gson.fromJson(config.get("messages"), listType);

                // Shuffle messages if random mode is enabled
                if (this.randomOrder) {
                    // Reshuffling on load also resets currentIndex to 0.
                    reshuffleMessages();
                }

                plugin.getLogger().at(Level.INFO).log("Loaded %d announcements with %ds delay",
                        messages.size(), delaySeconds);
            } else {
                // An empty file or a missing bundled resource gives no config at all.
                setDefaults();
            }
        } catch (Exception e) {
            plugin.getLogger().at(Level.SEVERE).log("Failed to load config: %s", e.getMessage());
            // This overwrites every field, including any already read from the file before the
            // failure.
            setDefaults();
        }
    }

    /**
     * Sets default configuration values.
     */
    private void setDefaults() {
        this.delaySeconds = 60;
        this.prefixText = "[Announcement]";
        this.prefixColor = "#FFAA00";
        this.prefixBold = true;
        this.messageColor = "#FFFFFF";
        this.messageBold = false;
        this.randomOrder = false;
        this.requirePlayers = true;
        this.messages = List.of("Welcome to the server!");
    }

    /**
     * Saves the built-in default config to the data directory.
     */
    private void saveDefaultConfig(Path destination) {
        try {
            Files.createDirectories(destination.getParent());
            try (InputStream is = getClass().getClassLoader().getResourceAsStream("config.json")) {
                if (is != null) {
                    // This is reached only when the file was absent. Files.copy without options
                    // refuses to overwrite an existing target.
                    Files.copy(is, destination);
                    plugin.getLogger().at(Level.INFO).log("Saved default config to %s", destination);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().at(Level.WARNING).log("Failed to save default config: %s", e.getMessage());
        }
    }

    /**
     * Reshuffles the message list for random order mode.
     */
    private void reshuffleMessages() {
        // The shuffle works on a copy, so messages keeps its file order. It also avoids shuffling
        // the immutable List.of from setDefaults.
        this.shuffledMessages = new ArrayList<>(messages);
        Collections.shuffle(shuffledMessages);
        this.currentIndex = 0;
    }

    /**
     * Reloads configuration and restarts the announcement task.
     */
    public synchronized void reload() {
        stop();
        // Sequential mode restarts from the first message after a reload.
        currentIndex = 0;
        loadConfig();
        start();
        plugin.getLogger().at(Level.INFO).log("Configuration reloaded!");
    }

    /**
     * Starts the scheduled broadcast task.
     */
    public void start() {
        // The first broadcast comes after one full delay, not immediately. delaySeconds must be
        // positive, because scheduleAtFixedRate rejects a zero or negative period.
        task = scheduler.scheduleAtFixedRate(
                this::broadcast,
                delaySeconds,
                delaySeconds,
                TimeUnit.SECONDS
        );
        plugin.getLogger().at(Level.INFO).log("Announcer task started!");
    }

    /**
     * Stops the broadcast task.
     */
    public void stop() {
        if (task != null) {
            // cancel(false) lets a broadcast already in progress finish. The scheduler stays alive
            // so start() can schedule again.
            task.cancel(false);
            task = null;
        }
        plugin.getLogger().at(Level.INFO).log("Announcer task stopped.");
    }

    /**
     * Stops the broadcast task and ends the scheduler thread, once the plugin shuts down.
     */
    public void shutdown() {
        stop();
        scheduler.shutdown();
    }

    /**
     * Broadcasts a message to all players; if requirePlayers is set, only when anyone is online.
     * Supports inline color tags: {#RRGGBB}
     * Supports random order and requirePlayers config options.
     */
    private synchronized void broadcast() {
        // An empty list sends nothing, which also keeps the modulo below from dividing by zero.
        if (messages.isEmpty()) {
            return;
        }

        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }

        // Check if we should only broadcast when players are online
        if (requirePlayers && universe.getPlayerCount() == 0) {
            // A skipped run does not advance currentIndex, so the pending message waits until
            // someone is online.
            return;
        }

        // Get the message from shuffled list if random order is enabled
        String messageText;
        if (randomOrder) {
            // Each message is shown once per shuffle. With 3 messages, indices 0, 1 and 2 are
            // used, then index 3 triggers a new shuffle.
            if (currentIndex >= shuffledMessages.size()) {
                reshuffleMessages();
            }
            messageText = shuffledMessages.get(currentIndex);
        } else {
            // The modulo wraps around the list. With 3 messages, currentIndex 4 selects
            // messages[1].
            messageText = messages.get(currentIndex % messages.size());
        }
        currentIndex++;

        // Build the colored message
        Message prefix = Message.raw(prefixText + " ")
                .color(prefixColor)
                .bold(prefixBold);

        // Parse the message for inline color tags
        Message content = parseColoredMessage(messageText);

        Message fullMessage = prefix.insert(content);

        // Broadcast to all players
        universe.sendMessage(fullMessage);

        plugin.getLogger().at(Level.INFO).log("Broadcasted: %s", messageText);
    }

    /**
     * Parses a message string for inline color tags {#RRGGBB} and returns a Message.
     * Example: "Hello {#FF0000}World" will color "World" in red.
     */
    private Message parseColoredMessage(String text) {
        // Text before the first tag uses messageColor.
        Message result = Message.empty();
        String currentColor = messageColor;
        StringBuilder currentText = new StringBuilder();

        int i = 0;
        while (i < text.length()) {
            // Look for {#RRGGBB} pattern (9 characters total)
            if (i + 9 <= text.length() && text.charAt(i) == '{' && text.charAt(i + 1) == '#') {
                int endBrace = text.indexOf('}', i);
                // The brace must sit exactly 8 places after "{". Otherwise, for example with
                // "{#FFF}", the text is kept literally.
                if (endBrace == i + 8) {
                    // Found a valid color tag
                    // Flush current text with current color
                    if (currentText.length() > 0) {
                        result = result.insert(
                                Message.raw(currentText.toString())
                                        .color(currentColor)
                                        .bold(messageBold)
                        );
                        currentText = new StringBuilder();
                    }

                    // Extract new color
                    currentColor = text.substring(i + 1, endBrace);
                    i = endBrace + 1;
                    continue;
                }
            }
            currentText.append(text.charAt(i));
            i++;
        }

        // Flush remaining text
        if (currentText.length() > 0) {
            result = result.insert(
                    Message.raw(currentText.toString())
                            .color(currentColor)
                            .bold(messageBold)
            );
        }

        return result;
    }

    public int getMessageCount() {
        return messages.size();
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }
}
