package com.melnelin.autoannounce;

import com.hypixel.hytale.server.core.plugin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the plug-in as the stand-in server loads it and checks what its console shows: command
 * replies and what reaches the online players.
 */
class AutoAnnouncePluginTest {

    /**
     * The first line the status command prints, so it works as a quick check that the command was
     * registered.
     */
    private static final String HEADER = "<#FFAA00 bold>=== AutoAnnounce Status ===</>";

    @TempDir
    Path data;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Autoflush pushes each println into the buffer at once, so lines() sees command replies as
     * soon as a command returns and sees announcements from other threads while polling.
     */
    private final PrintStream console = new PrintStream(output, true, StandardCharsets.UTF_8);
    private StandInServer server;

    @AfterEach
    void stopServer() {
        // The server stays null when a test fails before it creates one.
        if (server != null) {
            // This also runs in tests that already stopped the server, so in those tests the
            // plug-in's shutdown is called a second time.
            server.stop();
        }
    }

    /** Writes config.json, then starts a server on the data folder. */
    private void start(String config) throws Exception {
        Files.writeString(data.resolve("config.json"), config);
        server = new StandInServer(data, console);
    }

    private List<String> lines() {
        return output.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /** Runs a console line and returns the lines it printed. */
    private List<String> run(String line) {
        // Counting the lines first lets the returned sublist hold only what printed after this
        // point.
        int before = lines().size();
        server.command(line);
        List<String> all = lines();
        return all.subList(before, all.size());
    }

    /** What reached the players so far, each as the message's shown text. */
    private List<String> announcements() {
        return lines().stream().filter(line -> line.startsWith("[to ")).toList();
    }

    /** Waits, a bounded time, until at least n announcements arrived. */
    private List<String> awaitAnnouncements(int n) throws InterruptedException {
        // The budget is 1.5 s per expected announcement plus 2 s; for example, n = 3 gives 6.5 s.
        long deadline = System.currentTimeMillis() + 1500L * n + 2000;
        while (announcements().size() < n && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // The assertion sits after the loop, so a timeout fails with the announcements received so
        // far in its message.
        assertTrue(announcements().size() >= n, "announcements: " + announcements());
        return announcements();
    }

    /** The shown text of an announcement with the default prefix and message colour. */
    private static String plain(String message) {
        // "[to 1 players]" matches tests that ran "players 1" before waiting.
        return "[to 1 players] <#FFAA00>[Announcement] </><#FFFFFF>" + message + "</>";
    }

    /**
     * The three lines the status command is expected to reply with, built from the message count
     * and the delay.
     */
    private static List<String> status(int messages, int delay) {
        return List.of(HEADER,
                "<#AAAAAA>Messages loaded: </><#FFFFFF>" + messages + "</>",
                "<#AAAAAA>Delay: </><#FFFFFF>" + delay + " seconds</>");
    }

    @Test
    void loadsRegistersAndStopsAnnouncingOnShutdown() throws Exception {
        start("{\"delaySeconds\": 1, \"messages\": [\"A\"]}");
        assertEquals(HEADER, run("/announce status").get(0));
        run("players 1");
        awaitAnnouncements(1);
        // After stop, the test waits 1.5 s, longer than the 1 s delay, and expects the
        // announcement count to stay the same.
        server.stop();
        int sent = announcements().size();
        Thread.sleep(1500);
        assertEquals(sent, announcements().size());
    }

    @Test
    void firstStartCopiesBundledConfigThenTheFileWins() throws Exception {
        // No config.json is written first, so this checks that the bundled resource is copied byte
        // for byte and that its 3 messages and 300 s delay are loaded.
        server = new StandInServer(data, console);
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.json")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(data.resolve("config.json")));
        }
        assertEquals(status(3, 300), run("announce status"));
        server.stop();

        // The new file in the same folder must replace the copied values.
        start("{\"delaySeconds\": 7, \"messages\": [\"A\", \"B\"]}");
        assertEquals(status(2, 7), run("announce status"));
    }

    @Test
    void announcesPrefixAndMessageInTheirColoursWithColourTags() throws Exception {
        start("{\"delaySeconds\": 1, \"prefixText\": \"[News]\", \"prefixColor\": \"#123456\","
                + " \"prefixBold\": true, \"messageColor\": \"#ABCDEF\", \"messageBold\": true,"
                + " \"messages\": [\"Hi {#FF0000}red {#FFF} end\"]}");
        run("players 1");
        // {#FF0000} starts a new part in that colour that keeps the message's bold, while the
        // three-digit {#FFF} is expected to stay as plain text.
        assertEquals("[to 1 players] <#123456 bold>[News] </><#ABCDEF bold>Hi </>"
                + "<#FF0000 bold>red {#FFF} end</>", awaitAnnouncements(1).get(0));
    }

    @Test
    void reloadRereadsConfigAndRestartsFromTheFirstMessage() throws Exception {
        start("{\"delaySeconds\": 1, \"messages\": [\"A\", \"B\"]}");
        run("players 1");
        awaitAnnouncements(1);
        Files.writeString(data.resolve("config.json"), "{\"delaySeconds\": 1, \"messages\": [\"A\", \"B\", \"C\"]}");
        assertEquals(List.of("<#55FF55>AutoAnnounce config reloaded!</>"), run("announce reload"));
        // The count is taken after the reload, so the next announcement must be "A" again rather
        // than the message that would have come next.
        int sent = announcements().size();
        assertEquals(status(3, 1), run("announce status"));
        assertEquals(plain("A"), awaitAnnouncements(sent + 1).get(sent));
    }

    @Test
    void sequentialOrderWrapsAndRandomOrderShowsEachOncePerShuffle() throws Exception {
        start("{\"delaySeconds\": 1, \"messages\": [\"A\", \"B\"]}");
        run("players 1");
        // With two messages the third announcement wraps back to "A".
        assertEquals(List.of(plain("A"), plain("B"), plain("A")), awaitAnnouncements(3).subList(0, 3));
        server.stop();

        // Clearing the buffer makes the second server's announcements start at index 0.
        output.reset();
        start("{\"delaySeconds\": 1, \"randomOrder\": true, \"messages\": [\"A\", \"B\", \"C\"]}");
        run("players 1");
        // Comparing as sets leaves the order open but needs three different messages among the
        // first three.
        assertEquals(new HashSet<>(List.of(plain("A"), plain("B"), plain("C"))),
                new HashSet<>(awaitAnnouncements(3).subList(0, 3)));
    }

    @Test
    void requirePlayersHoldsThePendingMessageWhileNobodyIsOnline() throws Exception {
        start("{\"delaySeconds\": 1, \"messages\": [\"A\", \"B\"]}");
        // With zero players online, 1.5 s is longer than the delay and nothing may be sent;
        // afterwards the held "A" must come first.
        Thread.sleep(1500);
        assertEquals(List.of(), announcements());
        run("players 1");
        assertEquals(plain("A"), awaitAnnouncements(1).get(0));
    }

    @Test
    void brokenConfigFallsBackToDefaultsAndLogsSevere() throws Exception {
        List<String> severe = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    severe.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // JavaPlugin logs through java.util.logging, so a handler on the root logger receives the
        // plug-in's SEVERE records.
        Logger.getLogger("").addHandler(handler);
        try {
            for (String config : List.of("", "not json {", "{\"delaySeconds\": 5}")) {
                start(config);
                // The empty file, the malformed file and the file with no messages must each give
                // 1 message and a 60 s delay, and only two SEVERE records are expected across the
                // three runs.
                assertEquals(status(1, 60), run("announce status"), config);
                server.stop();
            }
            assertEquals(2, severe.size(), severe.toString());
        } finally {
            // Removing the handler in finally keeps it from collecting records in later tests.
            Logger.getLogger("").removeHandler(handler);
        }
    }
}
