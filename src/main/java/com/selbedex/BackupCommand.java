/*
 * Handles the /autobackup command: the first argument picks a manual backup, a listing of the
 * backup folder or a configuration reload, and anything else prints the usage line. The listing
 * reads the plug-in's backup directory itself and sorts archives by modification time.
 */
package com.selbedex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BackupCommand implements CommandExecutor {

    private final AutoBackupPlugin plugin;

    public BackupCommand(AutoBackupPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument the action is the empty string, which falls through to the usage
        // message instead of failing on args[0].
        String action = args.length > 0 ? args[0].toLowerCase() : "";
        switch (action) {
            case "now":
                sender.sendMessage("§e[AutoBackup] Starting manual backup...");
                plugin.performBackup(true);
                break;
            case "list":
                listBackups(sender);
                break;
            case "reload":
                plugin.reloadPluginConfig();
                sender.sendMessage("§a[AutoBackup] Configuration reloaded!");
                break;
            default:
                sender.sendMessage("§e[AutoBackup] Usage: /autobackup <now|list|reload>");
        }
        // The caller prints "Unknown command." on a false return, so true is returned even for the
        // usage case, which has already answered the sender.
        return true;
    }

    /**
     * Lists the backup_*.zip archives, newest first by mtime, with their sizes rounded up to KB.
     */
    private void listBackups(CommandSender sender) {
        List<Path> backups;
        // Closing the stream in try-with-resources releases the directory handle; an I/O error,
        // such as a missing folder, goes to the sender instead of being thrown.
        try (Stream<Path> entries = Files.list(plugin.getBackupDirectory())) {
            backups = entries.filter(p -> p.getFileName().toString().startsWith("backup_"))
                    .filter(p -> p.getFileName().toString().endsWith(".zip"))
                    .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            sender.sendMessage("§c[AutoBackup] Failed to list backups: " + e.getMessage());
            return;
        }

        if (backups.isEmpty()) {
            sender.sendMessage("§e[AutoBackup] No backups found.");
            return;
        }
        sender.sendMessage("§e[AutoBackup] Backups (" + backups.size() + "):");
        for (Path backup : backups) {
            // Rounds up to whole KB: a 3-byte file gives (3 + 1023) / 1024 = 1 KB, 1025 bytes give
            // 2 KB and an empty file 0 KB.
            long kilobytes = (backup.toFile().length() + 1023) / 1024;
            sender.sendMessage("§7- " + backup.getFileName() + " (" + kilobytes + " KB)");
        }
    }
}
