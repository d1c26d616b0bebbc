/*
 * Runs the plugin's lifecycle. It reads two YAML files into shared state and writes them back,
 * unpacks default web files from its own jar, starts an embedded HTTP server on the configured
 * port and schedules repeating tasks. Settings the web side reads (name, color, port hiding, bans,
 * error pages, users) live in the shared ram object and are changed only while its lock flag is
 * held. Port, directory and banner interval are plain fields. Startup and reload follow one order:
 * load, write back, create and fill the www folder, start the filler task, start the server, then
 * start the banner task.
 */
package de.Fentezo.BukkitHTTPD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/* Configuration Nodes
 * HidePort
 * Port
 * Directory
 * ServerName
 * Color
 * MinecraftBans
 * BannerRefresh
 * error: 404, 403
 * 
 * Web users are stored separately in BukkitHTTPD.sav
 */
public final class BukkitHTTPD extends JavaPlugin
{
        /**
         * Holds Port, Directory, ServerName, Color, HidePort, MinecraftBans, BannerRefresh and the
         * error page paths; the path is relative to the server's working directory.
         */
        private final File configFile = new File("plugins/BukkitHTTPD.yml");
        final YamlConfiguration config = new YamlConfiguration();
        /**
         * Holds web users, one top-level key per user name with hash and isAdmin below it.
         */
        private final File saveFile = new File("plugins/BukkitHTTPD.sav");
        final YamlConfiguration save = new YamlConfiguration();
        private Logger log;
        private NanoHTTPD httpd;
        /**
         * State shared with the server and the tasks. Its lock flag is taken by spinning on
         * compareAndSet(false, true) and released with set(false), so a holder must release it
         * before calling anything that takes it again.
         */
        final RAM ram = new RAM();
        /**
         * Twenty recent chat, join, quit and kick lines, filled by the player listener from index
         * 0.
         */
        String chatBuffer[] = new String[20];
        /**
         * Banner interval in seconds; it is multiplied by 20 to get scheduler ticks.
         */
        int bannerRefresh;
        BukkitHTTPDPlayerListener playerListener = new BukkitHTTPDPlayerListener(this);
        int httpdPort;
        File wwwDir;

        @Override
        public void onDisable() {
                // httpd stays null if enabling failed before the server was created.
                if(httpd != null)
                        httpd.stop();
                getServer().getScheduler().cancelTasks(this);
                // wwwDir is null when loading failed before it was set, and saveConfig reads it.
                if(wwwDir != null)
                        saveConfig();
                log.info("[" + getDescription().getName() + "] disabled!");
        }

        @Override
        public void onEnable() {
                Server s = getServer();
                // The logger must be set first, since loadConfig logs its failures through it.
                log = s.getLogger();
                loadConfig();
                // loadConfig disables the plugin on a read or parse error; the steps below would
                // then work on unset fields.
                if(!isEnabled())
                        return;
                // Writing back straight after loading puts every key into the file, with its
                // default wherever it was missing.
                saveConfig();
                wwwDir.mkdirs();
                checkFiles();
                BukkitScheduler bs = s.getScheduler();
                // The filler runs on the main thread from the first tick and every 3 ticks after
                // that.
                bs.scheduleSyncRepeatingTask(this, new RAMFiller(this), 0L, 3L);
                try {
                        httpd = new NanoHTTPD(this, httpdPort, wwwDir);
                } catch (IOException e) {
                        log.info("[" + getDescription().getName() + "] error!");
                        e.printStackTrace();
                        s.getPluginManager().disablePlugin(this);
                        return;
                }
                // Runs off the main thread after 40 ticks; with the default of 30 seconds the
                // period is 30 × 20 = 600 ticks.
                bs.scheduleAsyncRepeatingTask(this, new ImageCreator(this), 40L, bannerRefresh * 20);
                PluginManager pm = s.getPluginManager();
                // Monitor priority lets the listener see the final outcome of each event without
                // changing it.
                pm.registerEvent(Event.Type.PLAYER_CHAT, playerListener, Event.Priority.Monitor, this);
                pm.registerEvent(Event.Type.PLAYER_JOIN, playerListener, Event.Priority.Monitor, this);
                pm.registerEvent(Event.Type.PLAYER_QUIT, playerListener, Event.Priority.Monitor, this);
                pm.registerEvent(Event.Type.PLAYER_KICK, playerListener, Event.Priority.Monitor, this);
                getCommand("httpd").setExecutor(new BukkitHTTPDCommandParser(this));
                PluginDescriptionFile pdf = getDescription();
                log.info("[" + pdf.getName() + "] v" + pdf.getVersion() + " enabled!");
        }

        public void loadConfig() {
                try {
                        // A missing file is created empty and loading goes on, so every getter
                        // below falls back to its default; other read or parse errors disable the
                        // plugin.
                        config.load(configFile);
                } catch(FileNotFoundException e) {
                        try {
                                configFile.createNewFile();
                        } catch (IOException e1) {
                                log.info("[" + getDescription().getName() + "] error!");
                                e.printStackTrace();
                                getServer().getPluginManager().disablePlugin(this);
                                return;
                        }
                } catch(IOException e) {
                        log.info("[" + getDescription().getName() + "] error!");
                        e.printStackTrace();
                        getServer().getPluginManager().disablePlugin(this);
                        return;
                } catch (InvalidConfigurationException e) {
                        log.info("[" + getDescription().getName() + "] error!");
                        e.printStackTrace();
                        getServer().getPluginManager().disablePlugin(this);
                        return;
                }
                try {
                        save.load(saveFile);
                } catch(FileNotFoundException e) {
                        try {
                                saveFile.createNewFile();
                        } catch (IOException e1) {
                                log.info("[" + getDescription().getName() + "] error!");
                                e.printStackTrace();
                                getServer().getPluginManager().disablePlugin(this);
                                return;
                        }
                } catch(IOException e) {
                        log.info("[" + getDescription().getName() + "] error!");
                        e.printStackTrace();
                        getServer().getPluginManager().disablePlugin(this);
                        return;
                } catch (InvalidConfigurationException e) {
                        log.info("[" + getDescription().getName() + "] error!");
                        e.printStackTrace();
                        getServer().getPluginManager().disablePlugin(this);
                        return;
                }
                while(!ram.lock.compareAndSet(false, true));
                httpdPort = config.getInt("Port", 8107);
                String www = config.getString("Directory", "plugins/BukkitHTTPD/");
                ram.hidePort = config.getBoolean("HidePort", false);
                ram.serverName = config.getString("ServerName", "My Awesome Server");
                ram.color = config.getString("Color", "000000");
                ram.minecraftBans = config.getBoolean("MinecraftBans", false);
                // Makes the path a directory prefix, so "web" becomes "web/".
                if(!www.endsWith("/"))
                        www += "/";
                wwwDir = new File(www);
                bannerRefresh = config.getInt("BannerRefresh", 30);
                // Index 0 holds the 404 page path and index 1 the 403 page path.
                ram.error[0] = config.getString("error.404", "error/404.html");
                ram.error[1] = config.getString("error.403", "error/403.html");
                // Clearing first makes the map hold exactly the users in the save file after a
                // reload.
                ram.users.clear();
                // Each top-level key is a user name; a user without isAdmin is not an admin.
                for(String sp : save.getKeys(false)) {
               		WebUser user = new WebUser();
               		user.pwd = save.getString(sp + ".hash");
                        user.isAdmin = save.getBoolean(sp + ".isAdmin", false);
                        ram.users.put(sp, user);
                }
                ram.lock.set(false);
        }

        public void saveConfig() {
                while(!ram.lock.compareAndSet(false, true));
                config.set("HidePort", ram.hidePort);
                config.set("Port", httpdPort);
                // File drops a trailing slash, so "web/" is stored as "web"; loadConfig adds the
                // slash back on the next load.
                config.set("Directory", wwwDir.toString());
                config.set("ServerName", ram.serverName);
                config.set("Color", ram.color);
                config.set("MinecraftBans", ram.minecraftBans);
                config.set("BannerRefresh", bannerRefresh);
                config.set("error.404", ram.error[0]);
                config.set("error.403", ram.error[1]);
                for(Map.Entry<String, WebUser> e : ram.users.entrySet()) {
                	String k = e.getKey();
                	WebUser user = e.getValue();
                	save.set(k + ".hash", user.pwd);
                	save.set(k + ".isAdmin", user.isAdmin);
                }
                ram.lock.set(false);
                try {
                        // The config file is written first; if that write throws, the save file is
                        // not written in this call.
                        config.save(configFile);
                        save.save(saveFile);
                } catch (IOException e) {
                        log.info("[" + getDescription().getName() + "] could not save!");
                        e.printStackTrace();
                }
        }

        /**
         * Re-reads both files and restarts the server and all tasks, keeping the event and command
         * registrations made in onEnable.
         */
        public void reloadConfig() {
                loadConfig();
                if(!isEnabled())
                        return;
                // The old server is stopped before the new one binds, possibly to the same port.
                httpd.stop();
                BukkitScheduler bs = getServer().getScheduler();
                // Cancels every task of this plugin, the filler and banner tasks included, so none
                // of them runs twice after the restart.
                bs.cancelTasks(this);
                saveConfig();
                wwwDir.mkdirs();
                checkFiles();
                bs.scheduleSyncRepeatingTask(this, new RAMFiller(this), 0L, 3L);
                try {
                        httpd = new NanoHTTPD(this, httpdPort, wwwDir);
                } catch (IOException e) {
                        log.info("[" + getDescription().getName() + "] error!");
                        e.printStackTrace();
                        getServer().getPluginManager().disablePlugin(this);
                        return;
                }
                // Unlike in onEnable, the banner task here starts without a delay.
                bs.scheduleAsyncRepeatingTask(this, new ImageCreator(this), 0L, bannerRefresh * 20);
        }

        /**
         * Copies the default web files bundled in the plugin jar into the www folder and leaves
         * files that already exist untouched.
         */
        public void checkFiles() {
                String prefix = "[" + getDescription().getName() + "] ";
                if(!wwwDir.exists())
                        if(wwwDir.mkdirs())
                                log.info(prefix + "www folder created.");
                        else {
                                log.info(prefix + "can't create www folder!");
                                return;
                        }
                try {
                        JarFile jar = new JarFile(getFile());
                        Enumeration<JarEntry> entries = jar.entries();
                        // The jar prefix comes from the package name, so de.Fentezo.BukkitHTTPD
                        // gives de/Fentezo/BukkitHTTPD/www/.
                        String pkg = jar.getEntry(this.getClass().getPackage().getName().replace(".", "/") + "/www/").getName();
                        JarEntry entry;
                        File f;
                        InputStream is;
                        FileOutputStream os;
                        // Copy the bundled default www files that don't exist yet
                        while(entries.hasMoreElements()) {
                                entry = entries.nextElement();
                                String en = entry.getName();
                                // Entries outside the prefix are other classes or resources and
                                // are skipped.
                                if(!en.startsWith(pkg))
                                        continue;
                                if(entry.isDirectory()) {
                                        // The prefix is stripped, so
                                        // de/Fentezo/BukkitHTTPD/www/error/ becomes the error
                                        // folder under wwwDir.
                                        new File(wwwDir, en.substring(pkg.length())).mkdirs();
                                        continue;
                                }
                                f = new File(wwwDir, en.substring(pkg.length()));
                                // A readable file is kept as it is, so edits to the defaults
                                // survive restarts and reloads.
                                if(f.canRead())
                                        continue;
                                try {
                                        if(!f.exists()) {
                                                f.createNewFile();
                                                is = jar.getInputStream(entry);
                                                os = new FileOutputStream(f);
                                                int i;
                                                // Copies one byte at a time until read returns -1 at
                                                // the end of the entry.
                                                while((i = is.read()) > -1)
                                                        os.write(i);
                                                is.close();
                                                os.close();
                                        }
                                } catch(IOException e) {
                                        // A failed file is logged and the loop goes on with the
                                        // next entry.
                                        log.info(prefix + "Can't create default file!");
                                        e.printStackTrace();
                                }
                        }
                        jar.close();
                } catch(IOException e) {
                        e.printStackTrace();
                        log.info(prefix + "Can't create default file!");
                        e.printStackTrace();
                }
        }
}
