/*
 * Zips world folders, the plugins folder and common server config files from the working directory
 * into timestamped archives under a backups folder, either on a repeating asynchronous timer or on
 * demand through performBackup. Each run first saves worlds on the main server thread. It then
 * hands zipping and retention pruning to a CompletableFuture worker, which posts auto-save changes
 * and chat messages back to the main thread. Incremental runs share a map of each file's
 * last-written modification time, so only files newer than their recorded time are copied. Every
 * maxBackups-th timer run starts that map afresh. Settings are read at enable and again by
 * reloadPluginConfig, which also restarts the timer.
 */
package com.selbedex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class AutoBackupPlugin extends JavaPlugin {

    private BukkitTask backupTask;
    private Path backupDirectory;
    /**
     * Keys are server-root-relative paths with forward slashes; values are the modification time
     * in milliseconds of the copy last written to any archive, full or incremental. It is read and
     * written from the pooled worker thread of each run.
     */
    private Map<String, Long> fileTimestamps; // Incremental backup tracking
    private int backupsSinceComplete; // Timer backups since the last one holding every file
    private int backupIntervalMinutes;
    private int maxBackups;
    private boolean incrementalBackups;
    private boolean pauseDuringBackup;
    private boolean broadcastStart;
    private boolean broadcastComplete;
    private int compressionLevel;
    /**
     * Glob patterns that matchesGlob checks against server-root-relative paths; a match skips a
     * file or a whole directory during a walk.
     */
    private List<String> excludePatterns;
    
    @Override
    public void onEnable() {
        saveDefaultConfig();
        
        // Initialize
        fileTimestamps = new ConcurrentHashMap<>();
        backupIntervalMinutes = getConfig().getInt("backup-interval-minutes", 60);
        maxBackups = getConfig().getInt("max-backups", 10);
        incrementalBackups = getConfig().getBoolean("incremental-backups", true);
        pauseDuringBackup = getConfig().getBoolean("pause-during-backup", false);
        broadcastStart = getConfig().getBoolean("broadcast-backup-start", false);
        broadcastComplete = getConfig().getBoolean("broadcast-backup-complete", false);
        // Clamped to 0..9, the range ZipOutputStream.setLevel accepts, so a configured 12 becomes
        // 9 and -1 becomes 0.
        compressionLevel = Math.max(0, Math.min(9, getConfig().getInt("compression-level", 6)));
        excludePatterns = getConfig().getStringList("exclude-patterns");

        // Create backup directory in server root
        File serverRoot = new File(System.getProperty("user.dir"));
        // The folder sits directly in the working directory, outside plugins and the default world
        // folders, so those walks do not reach earlier archives.
        backupDirectory = serverRoot.toPath().resolve("backups");
        try {
            Files.createDirectories(backupDirectory);
        } catch (IOException e) {
            getLogger().severe("Failed to create backup directory: " + e.getMessage());
            // If the folder cannot be made, the command is not registered and no timer starts, so
            // the plugin stays loaded but idle.
            return;
        }

        // Register command
        getCommand("autobackup").setExecutor(new BackupCommand(this));

        // Start auto-backup scheduler
        scheduleBackups();
        
        getLogger().info("AutoBackup enabled! Backups every " + backupIntervalMinutes + " minutes.");
        getLogger().info("Backup location: " + backupDirectory.toString());
    }

    @Override
    public void onDisable() {
        // backupTask is null when onEnable stopped before scheduling.
        if (backupTask != null) {
            backupTask.cancel();
        }
        getLogger().info("AutoBackup disabled!");
    }

    private void scheduleBackups() {
        // 20 ticks make a second, so 60 minutes gives 60*60*20 = 72,000 ticks; the first run comes
        // one full interval after scheduling, not at once.
        long intervalTicks = backupIntervalMinutes * 60 * 20L;
        backupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            performBackup(false); // Auto backup
        }, intervalTicks, intervalTicks);
    }

    public void performBackup(boolean manual) {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        // Manual runs are always labelled full and ignore recorded timestamps; the label only
        // shapes the file name and log line.
        String backupType = (incrementalBackups && !manual) ? "incremental" : "full";
        String backupName = "backup_" + timestamp + "_" + backupType + ".zip";
        Path backupFile = backupDirectory.resolve(backupName);

        getLogger().info("Starting " + backupType + " backup...");
        
        // This runs on whichever thread called performBackup, which for timer runs is the
        // asynchronous scheduler thread.
        if (broadcastStart) {
            Bukkit.broadcastMessage("§e[AutoBackup] Creating backup...");
        }

        // First, save all worlds
        Bukkit.getScheduler().runTask(this, () -> {
            // World saving and auto-save toggling run on the main server thread through runTask,
            // and the zip only starts after every world's save call has returned.
            for (World world : Bukkit.getWorlds()) {
                world.save();
            }
            // Auto-save stays off until the worker posts a task to switch it back, which happens
            // on success and on an IOException.
            if (pauseDuringBackup) {
                for (World world : Bukkit.getWorlds()) {
                    world.setAutoSave(false);
                }
                getLogger().info("Auto-save paused during backup.");
            }
            getLogger().info("All worlds saved and ready for backup.");

            // Perform backup asynchronously
            CompletableFuture.runAsync(() -> {
                try {
                    // Zipping runs on the common fork-join pool, off the server thread, and
                    // pruning runs only after the new archive is closed, so the new archive counts
                    // toward maxBackups.
                    createBackupZip(backupFile, manual);
                    cleanOldBackups();
                    getLogger().info("Backup completed: " + backupName);

                    if (pauseDuringBackup) {
                        Bukkit.getScheduler().runTask(this, () -> {
                            for (World world : Bukkit.getWorlds()) {
                                world.setAutoSave(true);
                            }
                            getLogger().info("Auto-save re-enabled.");
                        });
                    }
                    
                    if (broadcastComplete) {
                        Bukkit.getScheduler().runTask(this, () -> 
                            Bukkit.broadcastMessage("§a[AutoBackup] Backup completed!"));
                    }

                    if (manual) {
                        Bukkit.getScheduler().runTask(this, () -> 
                            Bukkit.broadcastMessage("§a[AutoBackup] Manual backup completed successfully!"));
                    }
                } catch (IOException e) {
                    getLogger().severe("Backup failed: " + e.getMessage());
                    e.printStackTrace();
                    // The failure path restores auto-save but sends no chat message.
                    if (pauseDuringBackup) {
                        Bukkit.getScheduler().runTask(this, () -> {
                            for (World world : Bukkit.getWorlds()) {
                                world.setAutoSave(true);
                            }
                        });
                    }
                }
            });
        });
    }

    private void createBackupZip(Path zipFile, boolean forceFull) throws IOException {
        Path serverRoot = new File(System.getProperty("user.dir")).toPath();
        Set<String> changedFiles = new HashSet<>();
        // Every maxBackups-th timer backup holds every file again, so retention never deletes the
        // only archive that holds an unchanged file.
        if (!forceFull && ++backupsSinceComplete > maxBackups) {
            // Trace with maxBackups 10: timer runs raise the count from 1 to 10, the 11th makes it
            // 11, clears the map so every file is copied, and resets the count to 1. Manual runs
            // neither raise nor reset it, since the increment sits after the short-circuiting
            // check.
            fileTimestamps.clear();
            backupsSinceComplete = 1;
        }
        
        // Try-with-resources closes the stream before the catch below runs, so the partial file is
        // no longer held open when it is deleted.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile.toFile()))) {
            zos.setLevel(compressionLevel);
            
            // Backup worlds
            List<String> worldNames = getConfig().getStringList("worlds-to-backup");
            // An empty worlds-to-backup list falls back to the names of all loaded worlds, each
            // resolved as a folder under the server root; names with no folder there are skipped.
            if (worldNames.isEmpty()) {
                for (World world : Bukkit.getWorlds()) {
                    worldNames.add(world.getName());
                }
            }

            for (String worldName : worldNames) {
                Path worldPath = serverRoot.resolve(worldName);
                if (Files.exists(worldPath)) {
                    addDirectoryToZip(zos, serverRoot, worldPath, changedFiles, forceFull);
                }
            }

            // Backup plugins
            Path pluginsPath = serverRoot.resolve("plugins");
            // The plugins folder is walked with each plugin's config and data folders, under the
            // same skip rules as the worlds.
            addDirectoryToZip(zos, serverRoot, pluginsPath, changedFiles, forceFull);

            // Backup additional paths from config
            List<String> configPaths = getConfig().getStringList("additional-paths");
            // Add common server files
            configPaths.addAll(Arrays.asList(
                "server.properties", "bukkit.yml", "spigot.yml", "paper.yml",
                "paper-global.yml", "paper-world-defaults.yml",
                "config"
            ));
            
            for (String configPath : configPaths) {
                Path path = serverRoot.resolve(configPath);
                if (Files.exists(path)) {
                    if (Files.isDirectory(path)) {
                        addDirectoryToZip(zos, serverRoot, path, changedFiles, forceFull);
                    } else {
                        // A single file goes straight to addFileToZip, so neither the
                        // temporary-file skip nor exclude-patterns apply to it.
                        addFileToZip(zos, serverRoot, path, changedFiles, forceFull);
                    }
                }
            }

            if (incrementalBackups && !forceFull) {
                // The count covers only the entries written to this archive.
                getLogger().info("Incremental backup: " + changedFiles.size() + " files changed");
            }
        } catch (IOException e) {
            // A broken archive is deleted, and the files it took are written again next time.
            fileTimestamps.keySet().removeAll(changedFiles);
            Files.deleteIfExists(zipFile);
            // Rethrown so performBackup logs the failure, skips pruning and restores auto-save.
            throw e;
        }
    }

    private void addDirectoryToZip(ZipOutputStream zos, Path rootPath, Path dirPath, 
                                   Set<String> changedFiles, boolean forceFull) throws IOException {
        // The visitor also sees dirPath itself, so a start folder named cache or logs, or one
        // matching a pattern, is skipped whole.
        Files.walkFileTree(dirPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String fileName = file.getFileName().toString();
                // Skip session.lock and other temporary files
                if (fileName.equals("session.lock") || 
                    fileName.endsWith(".tmp") || 
                    fileName.endsWith(".temp")) {
                    return FileVisitResult.CONTINUE;
                }
                
                // Backslashes become slashes so paths compare the same way against patterns and
                // form valid zip entry names on any platform.
                String relativePath = rootPath.relativize(file).toString().replace('\\', '/');
                
                // Check exclusion patterns
                if (shouldExclude(relativePath)) {
                    return FileVisitResult.CONTINUE;
                }
                
                addFileToZip(zos, rootPath, file, changedFiles, forceFull);
                return FileVisitResult.CONTINUE;
            }
            
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String dirName = dir.getFileName().toString();
                // Skip cache, logs, and other unnecessary directories
                if (dirName.equals("cache") || 
                    dirName.equals("logs") || 
                    dirName.equals("crash-reports")) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                
                String relativePath = rootPath.relativize(dir).toString().replace('\\', '/');
                if (shouldExclude(relativePath)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void addFileToZip(ZipOutputStream zos, Path rootPath, Path file, 
                             Set<String> changedFiles, boolean forceFull) throws IOException {
        String relativePath = rootPath.relativize(file).toString().replace('\\', '/');
        // The time is read before copying, so a file changed mid-copy keeps the older recorded
        // time and is copied again on the next incremental run.
        long lastModified = Files.getLastModifiedTime(file).toMillis();

        // Check if file changed for incremental backup
        if (!forceFull && incrementalBackups) {
            Long previousTimestamp = fileTimestamps.get(relativePath);
            // A path with no record, whether new or after the map is cleared, is always copied; an
            // equal time counts as unchanged.
            if (previousTimestamp != null && previousTimestamp >= lastModified) {
                return; // File unchanged, skip
            }
        }

        ZipEntry entry = new ZipEntry(relativePath);
        // The entry carries the file's own modification time rather than the archive time.
        entry.setTime(lastModified);
        zos.putNextEntry(entry);
        Files.copy(file, zos);
        zos.closeEntry();

        // Recorded in full runs too, so a manual backup resets the baseline and the next
        // incremental run copies only what changed since then.
        fileTimestamps.put(relativePath, lastModified);
        changedFiles.add(relativePath);
    }

    private boolean shouldExclude(String relativePath) {
        // Returns at the first match; an empty list excludes nothing.
        for (String pattern : excludePatterns) {
            if (matchesGlob(relativePath, pattern)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesGlob(String path, String pattern) {
        String regex = pattern
            .replace("\\", "/")
            .replace(".", "\\.")
            .replace("**", "DOUBLE_STAR")
            .replace("*", "[^/]*")
            .replace("DOUBLE_STAR", ".*");
        // String.matches needs the whole path to match, so "*.yml" matches "bukkit.yml" at the
        // root but not "plugins/a/config.yml", because [^/]* cannot cross a slash.
        return path.matches(regex);
    }

    private void cleanOldBackups() {
        try {
            List<Path> backups = new ArrayList<>();
            // Only names shaped backup_*.zip are counted or deleted; any other file in the folder
            // is left alone.
            try (Stream<Path> entries = Files.list(backupDirectory)) {
                entries.filter(p -> p.getFileName().toString().startsWith("backup_"))
                        .filter(p -> p.getFileName().toString().endsWith(".zip"))
                        .forEach(backups::add);
            }

            if (backups.size() > maxBackups) {
                // Sorted oldest first by modification time; an unreadable time sorts as 0, so such
                // an archive is deleted first.
                backups.sort(Comparator.comparingLong(p -> {
                    try {
                        return Files.getLastModifiedTime(p).toMillis();
                    } catch (IOException e) {
                        return 0L;
                    }
                }));

                // For example, 12 archives with maxBackups 10 deletes the 2 oldest; a failing
                // delete stops the loop, and the remaining extras wait for the next run.
                int toDelete = backups.size() - maxBackups;
                for (int i = 0; i < toDelete; i++) {
                    Files.delete(backups.get(i));
                    getLogger().info("Deleted old backup: " + backups.get(i).getFileName());
                }
            }
        } catch (IOException e) {
            getLogger().warning("Failed to clean old backups: " + e.getMessage());
        }
    }

    /**
     * Re-reads the same keys as onEnable but keeps the recorded timestamps, the complete-backup
     * counter and the backup folder. The timer is cancelled and restarted, so the next timer run
     * comes a full new interval after the reload.
     */
    public void reloadPluginConfig() {
        reloadConfig();
        backupIntervalMinutes = getConfig().getInt("backup-interval-minutes", 60);
        maxBackups = getConfig().getInt("max-backups", 10);
        incrementalBackups = getConfig().getBoolean("incremental-backups", true);
        pauseDuringBackup = getConfig().getBoolean("pause-during-backup", false);
        broadcastStart = getConfig().getBoolean("broadcast-backup-start", false);
        broadcastComplete = getConfig().getBoolean("broadcast-backup-complete", false);
        compressionLevel = Math.max(0, Math.min(9, getConfig().getInt("compression-level", 6)));
        excludePatterns = getConfig().getStringList("exclude-patterns");
        
        if (backupTask != null) {
            backupTask.cancel();
        }
        scheduleBackups();
    }

    /**
     * Set in onEnable before the folder is created, so it is non-null after enable even if
     * creation failed.
     */
    public Path getBackupDirectory() {
        return backupDirectory;
    }
}
