/* Stand-in for the Bukkit API's PluginCommand (no registry here serves it): a command named in a
   plugin.yml, run by the stand-in server's console through its executor. */
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** False when no executor was set, so the console answers as for an unknown command. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
