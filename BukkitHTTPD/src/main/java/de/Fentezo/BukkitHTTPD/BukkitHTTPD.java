/*
 * Runs the web server plugin's lifecycle. On enable it reads the YAML settings and the saved web
 * users into the shared RAM object under its spin lock, then writes them back so every key is
 * stored. It copies the bundled www resources from the plugin jar and starts NanoHTTPD on the
 * configured port and directory. It also schedules the RAMFiller and ImageCreator tasks and
 * registers the player listeners and the httpd command. Disabling stops the server, cancels the
 * tasks and saves. Reloading repeats the startup steps except the listener, command and API
 * registration.
 */
package de.Fentezo.BukkitHTTPD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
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

public final class BukkitHTTPD extends JavaPlugin
{
	/**
	 * Read only when the YAML config file is missing, to carry over the settings kept in the older
	 * properties file.
	 */
	public final static String OLD_CONFIG_FILE = "server.properties";
	private final File configFile = new File("plugins/BukkitHTTPD.yml");
	final YamlConfiguration config = new YamlConfiguration();
	private final File saveFile = new File("plugins/BukkitHTTPD.sav");
	final YamlConfiguration save = new YamlConfiguration();
	private Logger log;
	private NanoHTTPD httpd;
	AtomicBoolean phpEnabled = new AtomicBoolean(false);
	String php;
	final String phpCode = " -d html_errors=1 -d implicit_flush=0 -d max_execution_time=30";
	final RAM ram = new RAM();
	String[] chatBuffer = new String[20];
	int bannerRefresh;
	BukkitHTTPDPlayerListener playerListener = new BukkitHTTPDPlayerListener(this);
	int httpdPort;
	/**
	 * Stays null until loadConfig gets past loading both files, so a null here means no
	 * configuration was ever read.
	 */
	static File wwwDir;

	@Override
	public void onDisable()
	{
		// Null when startup was aborted before or during construction of the server.
		if(httpd != null)
			httpd.stop();

		getServer().getScheduler().cancelTasks(this);

		// Skips saving when loading never succeeded; saveConfig would otherwise call toString on a
		// null wwwDir.
		if(wwwDir != null)
			saveConfig();

		log.info("[" + getDescription().getName() + "] disabled!");
	}

	@Override
	public void onEnable()
	{
		Server s = getServer();
		log = s.getLogger();
		loadConfig();

		// loadConfig disables the plugin on any load error, so this stops the remaining startup.
		if(!isEnabled())
			return;

		// Writes back every key, so defaults that getInt and getString only returned become
		// explicit entries in both files.
		saveConfig();
		wwwDir.mkdirs();
		checkFiles();
		BukkitScheduler bs = s.getScheduler();
		// Runs on the main thread every 3 ticks from the first tick; a tick is a twentieth of a
		// second.
		bs.scheduleSyncRepeatingTask(this, new RAMFiller(this), 0L, 3L);

		try
		{
			httpd = new NanoHTTPD(this, httpdPort, wwwDir, php);
		}
		catch(IOException e)
		{
			log.info("[" + getDescription().getName() + "] error!");
			e.printStackTrace();
			s.getPluginManager().disablePlugin(this);
			return;
		}

		// Starts after 40 ticks (2 s) and repeats every bannerRefresh seconds in ticks, e.g. 30
		// gives 600 ticks.
		bs.scheduleAsyncRepeatingTask(this, new ImageCreator(this), 40L, bannerRefresh * 20);
		PluginManager pm = s.getPluginManager();
		pm.registerEvent(Event.Type.PLAYER_CHAT, playerListener, Event.Priority.Monitor, this);
		pm.registerEvent(Event.Type.PLAYER_JOIN, playerListener, Event.Priority.Monitor, this);
		pm.registerEvent(Event.Type.PLAYER_QUIT, playerListener, Event.Priority.Monitor, this);
		pm.registerEvent(Event.Type.PLAYER_KICK, playerListener, Event.Priority.Monitor, this);
		getCommand("httpd").setExecutor(new BukkitHTTPDCommandParser(this));
		BukkitHTTPD_API.initialize(this);
		PluginDescriptionFile pdf = getDescription();
		log.info("[" + pdf.getName() + "] v" + pdf.getVersion() + " enabled!");
	}

	/**
	 * Loads the configuration file
	 */
	public void loadConfig()
	{
		try
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught before the
			// general IOException handler.
			config.load(configFile);
		}
		catch(FileNotFoundException e)
		{
			try
			{
				// Creates an empty file and fills the in-memory config from the old properties;
				// nothing reaches disk until saveConfig.
				configFile.createNewFile();
				// the settings of the old version stood in server.properties
				Properties props = new Properties();
				FileReader reader = new FileReader(OLD_CONFIG_FILE);
				props.load(reader);
				reader.close();
				// A missing property falls back to its default, but a non-numeric port throws
				// NumberFormatException and disables the plugin.
				config.set("Port", Integer.parseInt(props.getProperty("http-daemon-port", "8107")));
				config.set("Directory", props.getProperty("http-dir", "plugins/BukkitHTTPD/"));
				config.set("ServerName", props.getProperty("server-name", "My Awesome Server"));
				config.set("Color", props.getProperty("text-color", "000000"));
				config.set("HidePort", Boolean.parseBoolean(props.getProperty("hide-port", "false")));
			}
			catch (IOException e1)
			{
				log.info("[" + getDescription().getName() + "] error!");
				e.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
				return;
			}
			catch(NumberFormatException e1)
			{
				log.info("[" + getDescription().getName() + "] error!");
				e1.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
				return;
			}
		}
		catch (IOException e)
		{
			log.info("[" + getDescription().getName() + "] error!");
			e.printStackTrace();
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		catch (InvalidConfigurationException e)
		{
			log.info("[" + getDescription().getName() + "] error!");
			e.printStackTrace();
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		try
		{
			// A missing save file is created empty, which leaves the user map empty.
			save.load(saveFile);
		}
		catch(FileNotFoundException e)
		{
			try
			{
				saveFile.createNewFile();
			}
			catch(IOException e1)
			{
				log.info("[" + getDescription().getName() + "] error!");
				e.printStackTrace();
				getServer().getPluginManager().disablePlugin(this);
				return;
			}
		}
		catch(IOException e)
		{
			log.info("[" + getDescription().getName() + "] error!");
			e.printStackTrace();
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
		catch(InvalidConfigurationException e)
		{
			log.info("[" + getDescription().getName() + "] error!");
			e.printStackTrace();
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		// Busy-waits for the RAM lock so readers that take the same lock never see a half-updated
		// set of values.
		while(!ram.lock.compareAndSet(false, true))
			continue;

		httpdPort = config.getInt("Port", 8107);
		String www = config.getString("Directory", "plugins/BukkitHTTPD/");
		ram.hidePort = config.getBoolean("HidePort", false);
		ram.serverName = config.getString("ServerName", "My Awesome Server");
		ram.color = config.getString("Color", "000000");
		ram.minecraftBans = config.getBoolean("MinecraftBans", false);

		// Normalises the directory, e.g. "web" becomes "web/".
		if(!www.endsWith("/"))
			www += "/";

		wwwDir = new File(www);
		bannerRefresh = config.getInt("BannerRefresh", 30);
		// Slot 0 holds the 404 page path and slot 1 the 403 page path.
		ram.error[0] = config.getString("error.404", "error/404.html");
		ram.error[1] = config.getString("error.403", "error/403.html");
		// Keeps PHP disabled while the executable path is replaced, and re-enables it only if the
		// config says so.
		phpEnabled.getAndSet(false);
		php = config.getString("PHP.exe", "/usr/bin/php");
		phpEnabled.set(config.getBoolean("PHP.Enabled", false));

		ram.users.clear();
		WebUser u;

		// Each top-level key is a user name with "hash" and "isAdmin" children.
		for(String un: save.getKeys(false))
		{
			u = new WebUser();
			u.pwd = save.getString(un + ".hash");
			u.isAdmin = save.getBoolean(un + ".isAdmin", false);
			ram.users.put(un, u);
		}

		// Every early return above happens before the lock is taken, so it is always released
		// here.
		ram.lock.set(false);
	}

	/**
	 * Saves the config file
	 */
	public void saveConfig()
	{
		while(!ram.lock.compareAndSet(false, true))
			continue;

		config.set("HidePort", ram.hidePort);
		config.set("Port", httpdPort);
		config.set("Directory", wwwDir.toString());
		config.set("ServerName", ram.serverName);
		config.set("Color", ram.color);
		config.set("MinecraftBans", ram.minecraftBans);
		config.set("BannerRefresh", bannerRefresh);
		config.set("error.404", ram.error[0]);
		config.set("error.403", ram.error[1]);
		// Clears the flag while the path is written and then restores the value it had.
		boolean b = phpEnabled.getAndSet(false);
		config.set("PHP.exe", php);
		config.set("PHP.Enabled", b);
		phpEnabled.set(b);

		WebUser u;

		for(Map.Entry<String, WebUser> e :  ram.users.entrySet())
		{
			String un = e.getKey();
			u = e.getValue();
			save.set(un + ".hash", u.pwd);
			save.set(un + ".isAdmin", u.isAdmin);
		}

		// Released before the disk writes so file I/O does not hold up other lock users.
		ram.lock.set(false);

		try
		{
			config.save(configFile);
			save.save(saveFile);
		}
		catch(IOException e)
		{
			log.info("[" + getDescription().getName() + "] could not save!");
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the plugin
	 */
	public void reloadConfig()
	{
		loadConfig();

		if(!isEnabled())
			return;

		// The old server is stopped first so the new one can bind the possibly unchanged port.
		httpd.stop();
		BukkitScheduler bs = getServer().getScheduler();
		// Cancels both repeating tasks so they are not doubled when rescheduled below.
		bs.cancelTasks(this);
		saveConfig();
		wwwDir.mkdirs();
		checkFiles();
		bs.scheduleSyncRepeatingTask(this, new RAMFiller(this), 0L, 3L);

		try
		{
			httpd = new NanoHTTPD(this, httpdPort, wwwDir, php);
		}
		catch(IOException e)
		{
			log.info("[" + getDescription().getName() + "] error!");
			e.printStackTrace();
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		// Unlike onEnable, the banner task starts without delay.
		bs.scheduleAsyncRepeatingTask(this, new ImageCreator(this), 0L, bannerRefresh * 20);
	}

	/**
	 * Checks if resources are missing and adds them
	 */
	@SuppressWarnings("resource")
	public void checkFiles()
	{
		String prefix = "[" + getDescription().getName() + "] ";

		// A failed mkdirs ends the method, and no resources are copied.
		if(!wwwDir.exists())
		{
			if(!wwwDir.mkdirs())
			{
				log.info(prefix + "can't create www folder!");
				return;
			}
			log.info(prefix + "www folder created.");
		}

		try
		{
			JarFile jar = new JarFile(getFile());
			Enumeration<JarEntry> e = jar.entries();
			String en;
			JarEntry je;
			File file;
			InputStream is;
			FileOutputStream os;
			// Jar path of the bundled www folder, e.g. package de.Fentezo.BukkitHTTPD gives
			// "de/Fentezo/BukkitHTTPD/www/".
			String pkg = jar.getEntry(this.getClass().getPackage().getName().replace(".", "/") + "/www/").getName();
			int i;

			while(e.hasMoreElements())
			{
				je = e.nextElement();
				en = je.getName();

				// Ignores every jar entry outside the www folder.
				if(!en.startsWith(pkg))
					continue;

				if(je.isDirectory())
					new File(wwwDir, en.substring(pkg.length())).mkdirs();
				else
				{
					file = new File(wwwDir, en.substring(pkg.length()));

					// Existing files are never overwritten, which keeps files the admin edited.
					if(!file.canRead())
					{
						try
						{
							if(!file.exists())
							{
								file.createNewFile();
								is = jar.getInputStream(je);
								os = new FileOutputStream(file);

								// Copies one byte at a time until read returns -1 at the end of
								// the entry.
								while((i = is.read()) > -1)
									os.write(i);

								is.close();
								os.close();
							}
						}
						catch(IOException e1)
						{
							log.info(prefix + "Can't create default file!");
							e1.printStackTrace();
						}
					}
				}
			}

			jar.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			log.info(prefix + "Can't create default file!");
			e.printStackTrace();
		}
	}
}
