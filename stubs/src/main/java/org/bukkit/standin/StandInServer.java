// Stand-in for a Minecraft server running Bukkit (the host program), not CraftBukkit: a console server
// that loads the plug-ins in plugins/, ticks 20 times a second and takes console lines. Players are names
// typed at the console; there is no game, no world but "world" and no network port of its own.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final String[] DEFAULT_PROPERTIES = {"server-name", "A Minecraft Server", "server-ip", "localhost",
            "server-port", "25565", "max-players", "20", "gamemode", "0"};

    private final Logger log = Logger.getLogger("Minecraft");
    private final Properties properties = new Properties();
    private final BlockingQueue<String> console = new LinkedBlockingQueue<String>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final List<Task> tasks = new CopyOnWriteArrayList<Task>();
    private final List<Registration> listeners = new CopyOnWriteArrayList<Registration>();
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final Set<Plugin> enabled = new HashSet<Plugin>();
    private final Map<String, String> permissionDefaults = new HashMap<String, String>();
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final Set<String> ops = new HashSet<String>();
    private final Set<String> bannedPlayers = new LinkedHashSet<String>();
    private final Set<String> ipBans = new LinkedHashSet<String>();
    private final CommandSender consoleSender = new CommandSender() {
        public void sendMessage(String message) {
            System.out.println(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };
    private final World world = new World() {
        public String getName() {
            return "world";
        }

        // The time of day here is only the tick count since start modulo 24000, so it starts at 0
        // and cannot be changed; in Bukkit a world's time is kept with the world, and plug-ins can
        // set it.
        public long getTime() {
            return currentTick % 24000;
        }
    };
    private URLClassLoader loader;
    private volatile boolean running = true;
    private long currentTick;
    private int lastTaskId;

    public static void main(String[] args) throws Exception {
        Thread.currentThread().setName("Server thread");
        new StandInServer().run();
    }

    private void run() throws IOException, InterruptedException {
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        File file = new File("server.properties");
        if (file.exists())
            try (FileReader in = new FileReader(file)) {
                properties.load(in);
            }
        for (int i = 0; i < DEFAULT_PROPERTIES.length; i += 2)
            if (!properties.containsKey(DEFAULT_PROPERTIES[i]))
                properties.setProperty(DEFAULT_PROPERTIES[i], DEFAULT_PROPERTIES[i + 1]);
        if (!file.exists())
            try (FileWriter out = new FileWriter(file)) {
                properties.store(out, "Minecraft server properties");
            }
        Thread reader = new Thread(new Runnable() {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try {
                    for (String line; (line = in.readLine()) != null;)
                        console.add(line);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        loadPlugins();
        log.info("Done! Type a plug-in command, or join, quit, kick, chat, as, op, ban, ban-ip, reload, stop.");
        while (running) {
            long next = System.currentTimeMillis() + 50;
            tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        disablePlugins();
        async.shutdownNow();
        System.exit(0);
    }

    private void tick() {
        for (String line; running && (line = console.poll()) != null;) {
            try {
                consoleLine(line.trim());
            } catch (RuntimeException e) {
                log.warning(line + ": " + e);
            }
        }
        currentTick++;
        for (Task task : tasks) {
            if (task.next > currentTick || !tasks.contains(task))
                continue;
            if (task.period < 0)
                tasks.remove(task);
            task.next += Math.max(1, task.period);
            if (task.async)
                async.execute(task.runnable);
            else
                try {
                    task.runnable.run();
                } catch (Throwable e) {
                    log.severe("A task of " + task.plugin.getDescription().getName() + " failed: " + e);
                    e.printStackTrace();
                }
        }
    }

    private void consoleLine(String line) {
        String[] words = line.split(" +", 3);
        String command = words[0].toLowerCase();
        if (command.isEmpty())
            return;
        if (command.equals("join")) {
            Player player = new StandInPlayer(words[1]);
            players.put(player.getName(), player);
            broadcastIfSet(fire(new PlayerJoinEvent(player, player.getName() + " joined the game.")).getJoinMessage());
        } else if (command.equals("quit")) {
            Player player = online(words[1]);
            players.remove(player.getName());
            broadcastIfSet(fire(new PlayerQuitEvent(player, player.getName() + " left the game.")).getQuitMessage());
        } else if (command.equals("kick")) {
            PlayerKickEvent event = fire(new PlayerKickEvent(online(words[1]), words[1] + " left the game."));
            if (!event.isCancelled()) {
                players.remove(words[1]);
                broadcastIfSet(event.getLeaveMessage());
            }
        } else if (command.equals("chat")) {
            PlayerChatEvent event = fire(new PlayerChatEvent(online(words[1]), words[2]));
            if (!event.isCancelled())
                broadcastMessage("<" + words[1] + "> " + event.getMessage());
        } else if (command.equals("as"))
            command(online(words[1]), words[2]);
        else if (command.equals("op")) {
            ops.add(words[1]);
            log.info("Opped " + words[1]);
        } else if (command.equals("ban")) {
            bannedPlayers.add(words[1]);
            log.info("Banned player " + words[1]);
        } else if (command.equals("ban-ip")) {
            ipBans.add(words[1]);
            log.info("Banned IP address " + words[1]);
        } else if (command.equals("reload"))
            reload();
        else if (command.equals("stop"))
            shutdown();
        else
            command(consoleSender, line);
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" +");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null && command.getExecutor() != null && enabled.contains(plugin)) {
                command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }

    private Player online(String name) {
        Player player = players.get(name);
        if (player == null)
            throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void broadcastIfSet(String message) {
        if (message != null)
            broadcastMessage(message);
    }

    /**
     * Only the four player events shown are dispatched, and each matching registration is cast to
     * PlayerListener; Bukkit's own plugin manager dispatches every event type to the matching
     * listener method.
     */
    private <E extends PlayerEvent> E fire(E event) {
        for (Registration r : listeners) {
            if (r.type != event.getType())
                continue;
            PlayerListener listener = (PlayerListener) r.listener;
            if (event instanceof PlayerJoinEvent)
                listener.onPlayerJoin((PlayerJoinEvent) event);
            else if (event instanceof PlayerQuitEvent)
                listener.onPlayerQuit((PlayerQuitEvent) event);
            else if (event instanceof PlayerKickEvent)
                listener.onPlayerKick((PlayerKickEvent) event);
            else
                listener.onPlayerChat((PlayerChatEvent) event);
        }
        return event;
    }

    private void loadPlugins() {
        File[] files = new File("plugins").listFiles();
        List<File> jars = new ArrayList<File>();
        for (File file : files == null ? new File[0] : files)
            if (file.getName().endsWith(".jar"))
                jars.add(file);
        Collections.sort(jars);
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++)
            try {
                urls[i] = jars.get(i).toURI().toURL();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        loader = new URLClassLoader(urls, getClass().getClassLoader());
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                PluginDescriptionFile description = new PluginDescriptionFile(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
                JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).newInstance();
                plugin.initialize(this, description, jar);
                for (Map.Entry<?, ?> permission : description.getPermissions().entrySet())
                    permissionDefaults.put(permission.getKey().toString(), String.valueOf(((Map<?, ?>) permission.getValue()).get("default")));
                plugins.add(plugin);
            } catch (Exception e) {
                log.severe("Could not load " + jar + ": " + e);
                e.printStackTrace();
            }
        }
        for (JavaPlugin plugin : plugins) {
            log.info("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            enabled.add(plugin);
            try {
                plugin.onEnable();
            } catch (Throwable e) {
                log.severe("Error enabling " + plugin.getDescription().getName() + ": " + e);
                e.printStackTrace();
                disablePlugin(plugin);
            }
        }
    }

    private void disablePlugins() {
        for (JavaPlugin plugin : plugins)
            disablePlugin(plugin);
        plugins.clear();
        try {
            loader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin))
            return;
        log.info("Disabling " + plugin.getDescription().getName());
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            log.severe("Error disabling " + plugin.getDescription().getName() + ": " + e);
            e.printStackTrace();
        }
        cancelTasks(plugin);
        for (Registration r : listeners)
            if (r.plugin == plugin)
                listeners.remove(r);
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return enabled.contains(plugin);
    }

    @Override
    public void reload() {
        disablePlugins();
        loadPlugins();
        log.info("Reload complete.");
    }

    /** Stops the server at the end of this tick. */
    @Override
    public void shutdown() {
        if (running)
            log.info("Stopping server");
        running = false;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority.compareTo(priority) <= 0)
            i++;
        listeners.add(i, new Registration(type, listener, priority, plugin));
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    @Override
    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    private int schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        Task task = new Task();
        task.plugin = plugin;
        task.runnable = runnable;
        task.next = currentTick + delay;
        task.period = period;
        task.async = async;
        tasks.add(task);
        return ++lastTaskId;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks)
            if (task.plugin == plugin)
                tasks.remove(task);
    }

    @Override
    public int broadcastMessage(String message) {
        System.out.println(message);
        for (Player player : players.values())
            player.sendMessage(message);
        return players.size();
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Player[] getOnlinePlayers() {
        return players.values().toArray(new Player[0]);
    }

    @Override
    public int getMaxPlayers() {
        return Integer.parseInt(properties.getProperty("max-players"));
    }

    @Override
    public List<World> getWorlds() {
        return Collections.singletonList(world);
    }

    @Override
    public Set<OfflinePlayer> getBannedPlayers() {
        Set<OfflinePlayer> banned = new LinkedHashSet<OfflinePlayer>();
        for (String name : bannedPlayers)
            banned.add(new StandInPlayer(name));
        return banned;
    }

    @Override
    public Set<String> getIPBans() {
        return new LinkedHashSet<String>(ipBans);
    }

    @Override
    public GameMode getDefaultGameMode() {
        return GameMode.values()[Integer.parseInt(properties.getProperty("gamemode"))];
    }

    @Override
    public String getServerName() {
        return properties.getProperty("server-name");
    }

    @Override
    public String getIp() {
        return properties.getProperty("server-ip");
    }

    @Override
    public int getPort() {
        return Integer.parseInt(properties.getProperty("server-port"));
    }

    /** A player typed at the console: what is sent to it prints as "[NAME] text". */
    private class StandInPlayer implements Player {
        private final String name;

        StandInPlayer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return name;
        }

        public void sendMessage(String message) {
            System.out.println("[" + name + "] " + message);
        }

        public boolean hasPermission(String permission) {
            String def = permissionDefaults.get(permission);
            boolean op = ops.contains(name);
            return "true".equals(def) || ("op".equals(def) || def == null) && op || "not op".equals(def) && !op;
        }
    }

    private static class Task {
        Plugin plugin;
        Runnable runnable;
        long next;
        long period;
        boolean async;
    }

    private static class Registration {
        final Event.Type type;
        final Listener listener;
        final Event.Priority priority;
        final Plugin plugin;

        Registration(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin) {
            this.type = type;
            this.listener = listener;
            this.priority = priority;
            this.plugin = plugin;
        }
    }
}
