/* Stand-in for the Bukkit API's World (no registry here serves it). */
package org.bukkit;

public interface World {

    String getName();

    void save();

    void setAutoSave(boolean value);

    boolean isAutoSave();
}
