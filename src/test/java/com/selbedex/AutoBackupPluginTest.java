/*
 * Runs the plug-in end to end: each test writes files into a fresh server root, starts
 * StandInServer on its own main thread, types console lines and polls the captured standard output
 * until the expected text appears, then inspects the archives in backups/. System.out is
 * redirected before each test, so log records, broadcasts and sent messages all land in one
 * searchable buffer. Teardown types stop and joins the main thread, so no server is still running
 * when the next test sets user.dir again.
 */
package com.selbedex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selbedex.standin.StandInServer;

/** Each test runs the plug-in in the stand-in server, in a temporary server root, from its console. */
class AutoBackupPluginTest {

    private static final String MANUAL_DONE = "Manual backup completed successfully!";
    /**
     * Sorted entry names of an archive of the default root: the config saved at start plus the two
     * files createServerRoot writes.
     */
    private static final List<String> EVERY_FILE =
            List.of("plugins/AutoBackup/config.yml", "server.properties", "world/level.dat");

    @TempDir
    Path root;
    /**
     * Println on the auto-flushing stream wrapped around this buffer makes each line visible to
     * count() at once.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final PrintStream systemOut = System.out;
    private StandInServer server;
    /**
     * Stays null until start(), so teardown skips stop for a test that never started a server.
     */
    private Thread mainThread;

    @BeforeEach
    void createServerRoot() throws IOException {
        // StandInServer reads user.dir when it is built, so this must come before start().
        System.setProperty("user.dir", root.toString());
        System.setOut(new PrintStream(console, true));
        // A folder holding level.dat counts as a world, so "world" is the only world unless a test
        // adds more.
        write("world/level.dat", "level");
        write("server.properties", "motd=test");
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        if (mainThread != null && mainThread.isAlive()) {
            // Waiting for the disable message ensures onDisable ran before the join.
            type("stop", "AutoBackup disabled!");
            mainThread.join();
        }
        System.setOut(systemOut);
    }

    @Test
    void startWritesDefaultConfigAndCreatesBackupFolder() throws Exception {
        // With no config written, the saved config.yml must equal the test class path's
        // /config.yml byte for byte.
        start(null);
        assertTrue(printed("AutoBackup enabled! Backups every 60 minutes."));
        assertTrue(printed("Backup location: " + root.resolve("backups")));
        assertTrue(Files.isDirectory(root.resolve("backups")));
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(),
                Files.readAllBytes(root.resolve("plugins/AutoBackup/config.yml")));
    }

    @Test
    void timerWritesIncrementalBackupsOfMovedFilesOnly() throws Exception {
        long started = System.currentTimeMillis();
        // The edited config.yml is kept at start, or no backup would come within the 90 s.
        start("backup-interval-minutes: 1\nmax-backups: 2\n");
        // The test expects this manual run to fail on the dangling link, so no archive exists
        // before the timer's first run; the link is then deleted so that run can succeed.
        Path link = Files.createSymbolicLink(root.resolve("plugins/dangling"), root.resolve("missing"));
        type("autobackup now", "Backup failed: ");
        Files.delete(link);
        await("Backup completed: ", 1, 90);
        // The first timed run is expected no sooner than one minute after start, less a second of
        // slack.
        assertTrue(System.currentTimeMillis() - started >= 59_000);
        assertTrue(backups().get(0).endsWith("_incremental.zip"));
        assertEquals(EVERY_FILE, entries(backups().get(0)));

        // server.properties is dated ten minutes ahead and level.dat to the epoch, so only
        // server.properties should count as changed; get(1) is taken as the newer archive by name
        // order.
        Files.setLastModifiedTime(root.resolve("server.properties"), FileTime.fromMillis(started + 600_000));
        Files.setLastModifiedTime(root.resolve("world/level.dat"), FileTime.fromMillis(0));
        await("Backup completed: ", 2, 90);
        assertEquals(List.of("server.properties"), entries(backups().get(1)));
        assertTrue(printed("Incremental backup: 1 files changed"));
        await("Backup completed: ", 3, 90);
        // With max-backups 2 only two archives remain, and the third run's archive, now second, is
        // expected to hold every file again.
        assertEquals(EVERY_FILE, entries(backups().get(1)));
    }

    @Test
    void manualBackupIsAlwaysFull() throws Exception {
        start(null);
        type("autobackup now", MANUAL_DONE);
        // The pause keeps the two runs a second apart; two distinct full archives are then
        // expected.
        Thread.sleep(1000);
        type("autobackup now", MANUAL_DONE);
        assertEquals(2, backups().size());
        for (String backup : backups()) {
            assertTrue(backup.endsWith("_full.zip"));
            assertEquals(EVERY_FILE, entries(backup));
        }
    }

    @Test
    void archiveHoldsLoadedWorldsPluginsAndServerFilesLessSkippedOnes() throws Exception {
        for (String path : List.of("world/region/r.0.0.mca", "world/session.lock", "world/a.tmp", "world/b.temp",
                "world/cache/c", "world/crash-reports/c", "world/deep/x.log", "world_nether/level.dat",
                "unloaded/data", "plugins/p.jar", "plugins/sub/q.jar", "plugins/x/logs/l", "extra/e.txt",
                "bukkit.yml", "config/paper.yml")) {
            write(path, path);
        }
        start("compression-level: 12\nadditional-paths: [extra]\nexclude-patterns: ['**/*.log', 'plugins/*.jar']\n");
        type("autobackup now", MANUAL_DONE);
        assertEquals(List.of("bukkit.yml", "config/paper.yml", "extra/e.txt", "plugins/AutoBackup/config.yml",
                "plugins/sub/q.jar", "server.properties", "world/level.dat", "world/region/r.0.0.mca",
                "world_nether/level.dat"), entries(backups().get(0)));
    }

    @Test
    void retentionDeletesOldestArchivesByModificationTime() throws Exception {
        write("backups/backup_a_full.zip", "newer");
        write("backups/backup_b_full.zip", "older");
        write("backups/backup_c.txt", "kept");
        write("backups/notes.zip", "kept");
        // Name order would make backup_a the older; by modification time backup_b is, so it is the
        // one deleted.
        age("backups/backup_a_full.zip", 1);
        age("backups/backup_b_full.zip", 2);
        start("max-backups: 2\n");
        type("autobackup now", MANUAL_DONE);
        assertTrue(printed("Deleted old backup: backup_b_full.zip"));
        List<String> left = backups();
        // backup_c.txt and notes.zip miss the backup_*.zip pattern, so they are neither counted
        // nor deleted; the new archive's name is expected to sort first.
        assertEquals(List.of("backup_a_full.zip", "backup_c.txt", "notes.zip"), left.subList(1, 4));
        assertTrue(left.get(0).endsWith("_full.zip"));
    }

    @Test
    void pauseTurnsAutoSaveOffWhileZippingAndBroadcastsShow() throws Exception {
        start("pause-during-backup: true\nbroadcast-backup-start: true\nbroadcast-backup-complete: true\n");
        // Waiting for the re-enable line, then for the completion line, lets the order checks
        // below see the whole run.
        type("autobackup now", "Auto-save re-enabled.");
        await(MANUAL_DONE, 1, 10);
        String out = console.toString();
        assertTrue(out.indexOf("[AutoBackup] Creating backup...") < out.indexOf("Auto-save paused during backup."));
        assertTrue(out.indexOf("Auto-save paused during backup.") < out.indexOf("Backup completed: "));
        assertTrue(out.contains("[AutoBackup] Backup completed!"));
        // Auto-save must be back on once the backup is done.
        assertTrue(Bukkit.getWorlds().get(0).isAutoSave());
    }

    @Test
    void listShowsArchivesNewestFirstWithSizes() throws Exception {
        start(null);
        type("autobackup list", "No backups found.");
        write("backups/backup_new_full.zip", "new");
        write("backups/backup_old_full.zip", "old");
        write("backups/other.zip", "other");
        age("backups/backup_old_full.zip", 1);
        // Each file holds 3 bytes, so (3 + 1023) / 1024 gives 1 KB; the aged file is expected
        // last.
        type("autobackup list", "- backup_old_full.zip (1 KB)");
        assertTrue(printed("Backups (2):\n- backup_new_full.zip (1 KB)\n- backup_old_full.zip"));
        // other.zip lacks the backup_ prefix, so it must not be listed.
        assertFalse(printed("other.zip"));
    }

    @Test
    void reloadReadsConfigAgainAndRestartsTimer() throws Exception {
        start(null);
        // Written after start, so only the reload picks up the one-minute interval and full
        // backups.
        write("plugins/AutoBackup/config.yml", "backup-interval-minutes: 1\nincremental-backups: false\n");
        type("autobackup reload", "Configuration reloaded!");
        await("Backup completed: ", 1, 90);
        assertTrue(backups().get(0).endsWith("_full.zip"));
    }

    @Test
    void usageForNoOrUnknownWord() throws Exception {
        start(null);
        type("autobackup", "Usage: /autobackup <now|list|reload>");
        // The server strips a leading slash, so this reaches the plug-in with the unknown word
        // "backup".
        type("/autobackup backup", "Usage: /autobackup <now|list|reload>");
        assertFalse(printed("Starting"));
        // An empty list also shows the backups folder exists though no archive was made.
        assertEquals(List.of(), backups());
    }

    @Test
    void stopDisablesPluginAndEndsServer() throws Exception {
        start(null);
        type("stop", "AutoBackup disabled!");
        mainThread.join(5000);
        assertFalse(mainThread.isAlive());
    }

    @Test
    void uncreatableBackupFolderLeavesPluginIdle() throws Exception {
        write("backups", "a plain file");
        start(null);
        assertTrue(printed("[SEVERE] [AutoBackup] Failed to create backup directory"));
        // The console answers "Unknown command." when the command has no executor, so the plug-in
        // is expected to leave /autobackup unattached after the folder failure.
        type("autobackup now", "Unknown command.");
    }

    @Test
    void failedBackupIsLoggedAndTurnsAutoSaveBackOn() throws Exception {
        // The dangling link inside the world folder is expected to make the backup fail after
        // auto-save was paused.
        Files.createSymbolicLink(root.resolve("world/dangling"), root.resolve("missing"));
        start("pause-during-backup: true\n");
        type("autobackup now", "Backup failed: ");
        assertTrue(printed("Auto-save paused during backup."));
        // Polled, since auto-save may come back on after the failure line is printed.
        await(() -> Bukkit.getWorlds().get(0).isAutoSave(), "auto-save on", 10);
    }

    private void start(String config) throws Exception {
        if (config != null) {
            // Written before the server is built, so saveDefaultConfig finds it and keeps it.
            write("plugins/AutoBackup/config.yml", config);
        }
        server = new StandInServer();
        // The test class loader supplies plugin.yml and config.yml from the test class path.
        server.load(getClass().getClassLoader());
        mainThread = new Thread(server::run);
        mainThread.start();
    }

    /** Types a console line and waits until the expected text has been printed once more. */
    private void type(String line, String expected) throws InterruptedException {
        // Counting first makes the wait need a new occurrence, not one an earlier command printed.
        int before = count(expected);
        server.command(line);
        await(expected, before + 1, 30);
    }

    private void await(String text, int times, int seconds) throws InterruptedException {
        await(() -> count(text) >= times, text, seconds);
    }

    private void await(BooleanSupplier condition, String what, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // On timeout the failure message carries the whole console text for diagnosis.
            assertTrue(System.currentTimeMillis() < end, "no " + what + " in:\n" + console);
            Thread.sleep(100);
        }
    }

    private boolean printed(String text) {
        return console.toString().contains(text);
    }

    private int count(String text) {
        // Limit -1 keeps trailing empty pieces, so "aXbX" split on X gives ["a", "b", ""], three
        // pieces for two hits; Pattern.quote treats texts holding ".", "(" or "|" literally.
        return console.toString().split(Pattern.quote(text), -1).length - 1;
    }

    private void write(String path, String text) throws IOException {
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), text);
    }

    private void age(String path, int days) throws IOException {
        // The long multiplier avoids int overflow: 25 days would be 2,160,000,000 ms, above the
        // int maximum of 2,147,483,647.
        Files.setLastModifiedTime(root.resolve(path), FileTime.fromMillis(System.currentTimeMillis() - days * 86_400_000L));
    }

    private List<String> backups() throws IOException {
        // Throws if backups/ does not exist; names are sorted so tests can index them.
        try (Stream<Path> files = Files.list(root.resolve("backups"))) {
            return files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private List<String> entries(String backup) throws IOException {
        try (ZipFile zip = new ZipFile(root.resolve("backups").resolve(backup).toFile())) {
            // Sorted so the result compares directly with the sorted expected lists.
            return zip.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
        }
    }
}
