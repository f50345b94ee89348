/* Stand-in for the Bukkit API's Bukkit class (no registry here serves it): the calls the plug-in
   makes, answered by the stand-in server. */
package org.bukkit;

import java.util.List;

import org.bukkit.scheduler.BukkitScheduler;

import com.selbedex.standin.StandInServer;

public final class Bukkit {

    private static StandInServer server;

    public static void setServer(StandInServer server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static int broadcastMessage(String message) {
        return server.broadcast(message);
    }
}
