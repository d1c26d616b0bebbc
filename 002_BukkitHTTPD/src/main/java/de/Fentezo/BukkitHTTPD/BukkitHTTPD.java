/*
 * Loads the web plugin's settings into the shared RAM object, starts its web server and background
 * tasks, and writes settings back to disk. onEnable reads plugins/BukkitHTTPD.yml, or on first run
 * the legacy server.properties, plus player password hashes from plugins/BukkitHTTPD.sav. It then
 * unpacks default web files from the plugin jar, schedules RAMFiller, starts NanoHTTPD on the
 * configured port and directory, and registers the chat listener and the /httpd command executor.
 * saveConfig and reloadConfig move values between RAM and the two YAML files while holding
 * ram.lock, taken by spinning on compareAndSet; reloadConfig also restarts the server and tasks so
 * a new port or directory takes effect.
 */
package de.Fentezo.BukkitHTTPD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class BukkitHTTPD extends JavaPlugin
{
	/**
	 * Resolved against the working directory; it is read only when the YAML config file does not
	 * exist yet.
	 */
	public final static String OLD_CONFIG_FILE = "server.properties";
	private final File configFile = new File("plugins/BukkitHTTPD.yml");
	/**
	 * Holds the settings keys Port, Directory, HidePort, ServerName, Color and MinecraftBans,
	 * loaded from and saved to configFile.
	 */
	final YamlConfiguration config = new YamlConfiguration();
	private final File saveFile = new File("plugins/BukkitHTTPD.sav");
	/**
	 * Maps each player name at top level to the hex password hash set with /httpd password.
	 */
	final YamlConfiguration save = new YamlConfiguration();
	private Logger log;
	private NanoHTTPD httpd;
	final RAM ram = new RAM();
	final HashMap<UUID, String> chatBuffer = new HashMap<UUID, String>();
	final HashMap<UUID, Long> chatMappings = new HashMap<UUID, Long>();
	int httpdPort;
	/**
	 * Static so the command parser and ImageCreator can read and replace it through the class;
	 * saveConfig stores its toString() under Directory.
	 */
	static File wwwDir;
	
	@Override
	public void onDisable()
	{
		// Null when onEnable failed before the server was created.
		if(httpd != null)
			httpd.stop();
		getServer().getScheduler().cancelTasks(this);
		// saveConfig calls wwwDir.toString(), so it is skipped when no directory was ever loaded.
		if(wwwDir != null)
			saveConfig();
		log.info('['+getDescription().getName()+"] disabled!");
	}

	@Override
	public void onEnable()
	{
		Server s = getServer();
		log = s.getLogger();
		try
		{
			String www;
			// First run: settings come from the legacy properties file, and a
			// FileNotFoundException from that reader lands in the IOException handler below and
			// disables the plugin.
			if(!configFile.exists())
			{
				Properties props = new Properties();
				FileReader reader = new FileReader(OLD_CONFIG_FILE);
	        	props.load(reader);
				reader.close();
				httpdPort = Integer.parseInt(props.getProperty("http-daemon-port", "8107"));
				www = props.getProperty("http-dir", "plugins/BukkitHTTPD/");
				ram.serverName = props.getProperty("server-name", "My Awesome Server");
				ram.color = props.getProperty("text-color", "000000");
				// An empty YAML file is created so config.load succeeds; saveConfig at the end of
				// this try fills it with the migrated values.
				configFile.createNewFile();
				config.load(configFile);
				ram.hidePort = Boolean.parseBoolean(props.getProperty("hide-port", "false"));
			}
			else
			{
				config.load(configFile);
				httpdPort = config.getInt("Port", 8107);
				www = config.getString("Directory", "plugins/BukkitHTTPD/");
				ram.hidePort = config.getBoolean("HidePort", false);
				ram.serverName = config.getString("ServerName", ram.serverName);
				ram.color = config.getString("Color", ram.color);
				ram.minecraftBans = config.getBoolean("MinecraftBans", false);
			}
			// Guarantees a trailing slash, e.g. "plugins/web" becomes "plugins/web/".
			if(!www.endsWith("/"))
				www += '/';
			wwwDir = new File(www);
			try
			{
				// On a first run the save file is missing, so an empty one is created and loaded,
				// which yields no passwords.
				save.load(saveFile);
			}
			catch(FileNotFoundException e)
			{
				saveFile.createNewFile();
				save.load(saveFile);
			}
			for(String sp: save.getKeys(false))
				ram.passwords.put(sp, save.getString(sp));
			// Persists the values just read, which completes the migration from the legacy file
			// into YAML.
			saveConfig();
		}
		catch(IOException ex)
		{
			log.info('['+getDescription().getName()+"] error!");
			ex.printStackTrace();
			s.getPluginManager().disablePlugin(this);
			return;
		}
		catch(NumberFormatException e)
		{
			log.info('['+getDescription().getName()+"] error!");
			e.printStackTrace();
			s.getPluginManager().disablePlugin(this);
			return;
		}
		catch(InvalidConfigurationException e)
		{
			log.info('['+getDescription().getName()+"] error!");
			e.printStackTrace();
			s.getPluginManager().disablePlugin(this);
			return;
		}
		wwwDir.mkdirs();
		checkFiles();
		BukkitScheduler bs = s.getScheduler();
		// Runs RAMFiller on the main server thread immediately and then every 3 ticks.
		bs.scheduleSyncRepeatingTask(this, new RAMFiller(this), 0, 3);
		try
		{
			// Started after checkFiles so default files already exist in wwwDir; if this fails,
			// disablePlugin runs onDisable, which cancels the RAMFiller task just scheduled.
			httpd = new NanoHTTPD(this, httpdPort, wwwDir);
		}
		catch(IOException e)
		{
			log.info('['+getDescription().getName()+"] error!");
			e.printStackTrace();
			s.getPluginManager().disablePlugin(this);
			return;
		}
		bs.scheduleAsyncDelayedTask(this, new BukkitHTTPDThread(ram));
		s.getPluginManager().registerEvent(Event.Type.PLAYER_CHAT, new BukkitHTTPDPlayerListener(this), Event.Priority.Monitor, this);
		getCommand("httpd").setExecutor(new BukkitHTTPDCommandParser(this));
		PluginDescriptionFile pdf = getDescription();
		log.info('['+pdf.getName()+"] v"+pdf.getVersion()+" enabled!");
	}
	
	/**
	 * Copies RAM fields and httpdPort into config and passwords into save under ram.lock, then
	 * writes both files.
	 */
	public void saveConfig()
	{
		while(!ram.lock.compareAndSet(false, true));
		config.set("HidePort", ram.hidePort);
		config.set("Port", httpdPort);
		config.set("Directory", wwwDir.toString());
		config.set("ServerName", ram.serverName);
		config.set("Color", ram.color);
		config.set("MinecraftBans", ram.minecraftBans);
		// Entries are only added or overwritten here, so a key already in save stays there.
		for(Map.Entry<String, String> e: ram.passwords.entrySet())
			save.set(e.getKey(), e.getValue());
		// Released before the disk writes, so other lock users do not wait on file I/O.
		ram.lock.set(false);
		try
		{
			config.save(configFile);
			save.save(saveFile);
		}
		catch(IOException e)
		{
			log.info('['+getDescription().getName()+"] could not save!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads both files under ram.lock, then stops the server, cancels this plugin's tasks,
	 * saves, and restarts everything with the reloaded port and directory.
	 */
	public void reloadConfig()
	{
		while(!ram.lock.compareAndSet(false, true));
		Server s = getServer();
		try
		{
			config.load(configFile);
			httpdPort = config.getInt("Port", 8107);
			String www = config.getString("Directory", "plugins/BukkitHTTPD/");
			ram.hidePort = config.getBoolean("HidePort", false);
			ram.serverName = config.getString("ServerName", ram.serverName);
			ram.color = config.getString("Color", ram.color);
			ram.minecraftBans = config.getBoolean("MinecraftBans", false);
			if(!www.endsWith("/"))
				www += '/';
			wwwDir = new File(www);
		}
		catch(FileNotFoundException e)
		{
			Properties props = new Properties();
			try
			{
				FileReader reader = new FileReader(OLD_CONFIG_FILE);
				props.load(reader);
				reader.close();
				httpdPort = Integer.parseInt(props.getProperty("http-daemon-port", "8107"));
				wwwDir = new File(props.getProperty("http-dir", "plugins/BukkitHTTPD/"));
				ram.serverName = props.getProperty("server-name", "My Awesome Server");
				ram.color = props.getProperty("text-color", "000000");
				ram.hidePort = Boolean.parseBoolean(props.getProperty("hide-port", "false"));
				configFile.createNewFile();
				config.load(configFile);
			}
			catch(FileNotFoundException e1)
			{
				log.info('['+getDescription().getName()+"] error!");
				e1.printStackTrace();
				// Every error path releases the lock before disabling, because disabling runs
				// onDisable, whose saveConfig would otherwise spin forever on the held lock.
				ram.lock.set(false);
				s.getPluginManager().disablePlugin(this);
				return;
			}
			catch(IOException e1)
			{
				log.info('['+getDescription().getName()+"] error!");
				e1.printStackTrace();
				ram.lock.set(false);
				s.getPluginManager().disablePlugin(this);
				return;
			}
			catch(InvalidConfigurationException e1)
			{
				log.info('['+getDescription().getName()+"] error!");
				e1.printStackTrace();
				ram.lock.set(false);
				s.getPluginManager().disablePlugin(this);
				return;
			}
		}
		catch(IOException e)
		{
			log.info('['+getDescription().getName()+"] error!");
			e.printStackTrace();
			ram.lock.set(false);
			s.getPluginManager().disablePlugin(this);
			return;
		}
		catch(InvalidConfigurationException e)
		{
			log.info('['+getDescription().getName()+"] error!");
			e.printStackTrace();
			ram.lock.set(false);
			s.getPluginManager().disablePlugin(this);
			return;
		}
		try
		{
			save.load(saveFile);
			for(String sp: save.getKeys(false))
				ram.passwords.put(sp, save.getString(sp));
		}
		catch(IOException e)
		{
			log.info('['+getDescription().getName()+"] error!");
			e.printStackTrace();
			ram.lock.set(false);
			s.getPluginManager().disablePlugin(this);
			return;
		}
		catch(InvalidConfigurationException e)
		{
			log.info('['+getDescription().getName()+"] error!");
			e.printStackTrace();
			ram.lock.set(false);
			s.getPluginManager().disablePlugin(this);
			return;
		}
		// Must be released before saveConfig, which claims the lock again.
		ram.lock.set(false);
		// The old server is stopped and all tasks cancelled before new ones are created, so only
		// one server and one RAMFiller run after a reload.
		httpd.stop();
		BukkitScheduler bs = s.getScheduler();
		bs.cancelTasks(this);
		saveConfig();
		wwwDir.mkdirs();
		checkFiles();
		bs.scheduleSyncRepeatingTask(this, new RAMFiller(this), 0, 3);
		try
		{
			httpd = new NanoHTTPD(this, httpdPort, wwwDir);
		}
		catch(IOException e)
		{
			log.info('['+getDescription().getName()+"] error!");
			e.printStackTrace();
			s.getPluginManager().disablePlugin(this);
			return;
		}
		bs.scheduleAsyncDelayedTask(this, new BukkitHTTPDThread(ram));
	}
	
	/**
	 * Creates wwwDir if needed, then copies each file under the package's www/ folder in the
	 * plugin jar into it.
	 */
	public void checkFiles()
	{
		String prefix = '['+getDescription().getName()+"] ";
		if(!wwwDir.exists())
		{
			if(!wwwDir.mkdirs())
			{
				log.info(prefix+"can't create www folder!");
				return;
			}
			log.info(prefix+"www folder created.");
		}
		JarFile jar;
		try
		{
			jar = new JarFile(getFile());
			Enumeration<JarEntry> entries = jar.entries();
			// For package de.Fentezo.BukkitHTTPD this is "de/Fentezo/BukkitHTTPD/www/", the prefix
			// that is stripped from each entry name.
			String pkg = jar.getEntry(getClass().getPackage().getName().replace(".", "/") + "/www/").getName();
			while(entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				String en = entry.getName();
				if(!en.startsWith(pkg))
					continue;
				if(entry.isDirectory())
				{
					// E.g. entry "de/Fentezo/BukkitHTTPD/www/img/" becomes the directory
					// wwwDir/img.
					new File(wwwDir, en.substring(pkg.length())).mkdirs();
					continue;
				}
				File f = new File(wwwDir, en.substring(pkg.length()));
				// Only a file that cannot be read and does not exist is extracted, so files
				// already in wwwDir are never overwritten.
				if(!f.canRead())
				{
					try
					{
						if(!f.exists())
						{
							f.createNewFile();
							InputStream is = jar.getInputStream(entry);
							FileOutputStream os = new FileOutputStream(f);
							byte buf[] = new byte[4068];
							int len;
							// Copies until read returns no more bytes; os.write uses len so a
							// short last read is written exactly.
							while((len = is.read(buf)) > 0)
								os.write(buf, 0, len);
							is.close();
							os.close();
						}
					}
					catch(IOException e)
					{
						log.info(prefix + "Can't create default file!");
						e.printStackTrace();
					}
				}
			}
			jar.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			log.info(prefix +"Can't create default file!");
			e.printStackTrace();
		}
	}
}
