package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/**
 * Stand-in for what the game server hands a plug-in it creates: here its data folder.
 */
public record JavaPluginInit(Path dataDirectory) {
}
