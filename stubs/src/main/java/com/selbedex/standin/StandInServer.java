/* Stand-in for a Minecraft server (no registry here serves one): the folder it runs in is the
   server root, its worlds are the sub-folders that hold a level.dat, it loads each plugins/*.jar
   through its plugin.yml, enables it and runs console lines until "stop" or the end of input. */
package com.selbedex.standin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements BukkitScheduler {

    private static final long MILLIS_PER_TICK = 50;

    private final File root = new File(System.getProperty("user.dir"));
    private final BlockingQueue<Runnable> mainThreadTasks = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final List<World> worlds = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = StandInServer::print;
    private volatile boolean running = true;

    public StandInServer() {
        File[] folders = root.listFiles(folder -> new File(folder, "level.dat").isFile());
        Arrays.sort(folders);
        for (File folder : folders) {
            worlds.add(new StandInWorld(folder.getName()));
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        File[] jars = new File(server.root, "plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                server.command(in.nextLine());
            }
            server.command("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }

    /** Creates the plug-in named by the loader's plugin.yml, registers its commands and enables it. */
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> names) {
            for (Object command : names.keySet()) {
                commands.put((String) command, new PluginCommand());
            }
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name), commands);
        plugins.add(plugin);
        plugin.onEnable();
    }

    /** Hands a console line to the main thread, as typing it at the console does. */
    public void command(String line) {
        mainThreadTasks.add(() -> dispatch(line.trim()));
    }

    private void dispatch(String line) {
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        if (line.equals("stop")) {
            plugins.forEach(JavaPlugin::onDisable);
            timers.shutdownNow();
            running = false;
            return;
        }
        String[] words = line.split(" +");
        PluginCommand command = commands.get(words[0]);
        if (command == null || !command.execute(console, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            print("Unknown command.");
        }
    }

    /** The main thread: runs console lines and runTask tasks in order until "stop". */
    public void run() {
        while (running) {
            try {
                mainThreadTasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        mainThreadTasks.add(task);
        return () -> mainThreadTasks.remove(task);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        ScheduledFuture<?> future = timers.scheduleAtFixedRate(task, delay * MILLIS_PER_TICK,
                period * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    public List<World> getWorlds() {
        return worlds;
    }

    /** Prints to the console, its only recipient; colour codes are dropped. */
    public int broadcast(String message) {
        print(message);
        return 1;
    }

    private static void print(String message) {
        System.out.println(message.replaceAll("§.", ""));
    }

    private static class StandInWorld implements World {

        private final String name;
        private volatile boolean autoSave = true;

        StandInWorld(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void save() {
            // A stand-in world keeps nothing in memory: its folder on disk is all there is to save.
        }

        @Override
        public void setAutoSave(boolean value) {
            autoSave = value;
        }

        @Override
        public boolean isAutoSave() {
            return autoSave;
        }
    }
}
