/* Stand-in for the Bukkit API's CommandSender (no registry here serves it). */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}
