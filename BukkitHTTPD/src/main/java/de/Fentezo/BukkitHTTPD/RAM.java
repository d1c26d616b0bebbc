package de.Fentezo.BukkitHTTPD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The state shared by the server thread (RAMFiller, commands), the web threads (NanoHTTPD) and the banner
 * task (ImageCreator). Take {@link #lock} before reading or writing any other field.
 */
public class RAM
{
	/**
	 * True while some thread holds the shared state. Take it with compareAndSet(false, true) and
	 * give it back with set(false), so a thread that finds it taken can back off instead of
	 * blocking.
	 */
	final AtomicBoolean lock = new AtomicBoolean(false);

	// settings
	String serverName;
	String color;
	boolean hidePort;
	boolean minecraftBans;
	final String[] error = new String[2]; // [0]: the 404 page, [1]: the 403 page, relative to the www folder
	final HashMap<String, WebUser> users = new HashMap<String, WebUser>();

	// the server's state, gathered by RAMFiller
	String serverHost;
	String gameMode;
	int maxPlayers;
	final ArrayList<String> players = new ArrayList<String>();
	final ArrayList<String> worlds = new ArrayList<String>();
	/**
	 * Keyed by the names in worlds. RAMFiller rebuilds both in the same pass.
	 */
	final HashMap<String, Long> worldTimes = new HashMap<String, Long>();
	final ArrayList<String> plugins = new ArrayList<String>();
	final ArrayList<String> bannedPlayers = new ArrayList<String>();
	final ArrayList<String> ipBans = new ArrayList<String>();
	final HashMap<String, Function> functions = new HashMap<String, Function>();

	// chat: the lines of the game for the web (player to HTTP), and those of the web for the game
	String[] chatPtH = new String[20];
	/**
	 * Emptied by RAMFiller only in the pass that broadcasts it, which comes every seventh run, so
	 * a web line can wait up to seven runs.
	 */
	final ArrayList<String> chatHtP = new ArrayList<String>();

	// set from the web, carried out by RAMFiller
	boolean reboot;
	/**
	 * A reboot request clears this flag too, so a reboot wins when both are set.
	 */
	boolean shutdown;
}
