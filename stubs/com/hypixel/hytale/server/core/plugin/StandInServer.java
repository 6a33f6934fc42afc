package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Stand-in for the game server, not part of the plug-in: it loads the plug-in that manifest.json
 * names, as the real server does, and takes console commands.
 */
public final class StandInServer {

    private final PrintStream console;
    private final Universe universe;
    private final JavaPlugin plugin;

    /** Creates the manifest's Main class with the given data folder, then calls setup() and start(). */
    public StandInServer(Path dataDirectory, PrintStream console) throws Exception {
        this.console = console;
        this.universe = new Universe(console);
        String main;
        try (Reader reader = new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("manifest.json"), StandardCharsets.UTF_8)) {
            main = JsonParser.parseReader(reader).getAsJsonObject().get("Main").getAsString();
        }
        plugin = (JavaPlugin) Class.forName(main).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        plugin.start();
    }

    /** Runs one console line: "[/]name sub" runs a registered command, "players N" sets who is online. */
    public void command(String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        if (words.length == 2 && words[0].equals("players") && words[1].matches("\\d+")) {
            universe.setPlayerCount(Integer.parseInt(words[1]));
            console.println("Players online: " + words[1]);
            return;
        }
        AbstractCommandCollection command = plugin.getCommandRegistry().get(words[0]);
        if (command == null || words.length != 2 || !command.run(words[1], new CommandContext(console))) {
            console.println("Unknown command: " + line.trim());
        }
    }

    /** Calls the plug-in's shutdown(). */
    public void stop() {
        plugin.shutdown();
    }

    /** Starts with the data folder given as the first argument, then reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "target/server-data"),
                System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.command(line);
        }
        server.stop();
    }
}
