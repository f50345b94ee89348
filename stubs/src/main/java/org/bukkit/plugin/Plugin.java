/* Stand-in for the Bukkit API's Plugin (no registry here serves it). */
package org.bukkit.plugin;

public interface Plugin {
}
