package de.Fentezo.BukkitHTTPD;

import java.util.HashMap;

/**
 * Static registry shared by every caller in the server.
 */
public abstract class BukkitHTTPD_API {
	
	static BukkitHTTPD plugin = null; // The plugin
	static final HashMap<String, Function> functions = new HashMap<String, Function>(); // Other functions which should be called
	
	/** Internal use only! 
	   * @param interf BukkitHTTPD The plugin */	
	static void initialize(BukkitHTTPD interf) {
		// Until this runs, isInitialized reports false.
		plugin = interf;
	}
	
	/**
	 * API
	 * Checks whether the API is usable or not
	 * 
	 * @return True when the API is initialized, false when not
	 */
	public static boolean isInitialized() {
		if(plugin == null)
			return false;
		return true;
	}
	
	/**
	 * Adds a function to the custom functions
	 * 
	 * @param name String Name of the function
	 * @param function Function the functions
	 * @return boolean false when name OR function is already registered, otherwise true
	 */
	public static boolean addFunction(String name, Function function) {
		// A name maps to one function, and a function object can be registered under only one
		// name.
		if(functions.containsKey(name) || functions.containsValue(function))
			return false;
		functions.put(name, function);
		return true;
	}
	
	/**
	 * Remove a function from the custom functions
	 * 
	 * @param name String the name of the function
	 */
	public static void removeFunction(String name) {
		// An unknown name is ignored.
		functions.remove(name);
	}
	
	/**
	 * Replace a function from the custom functions
	 * 
	 * @param name String The name of an old function
	 * @param function Function the new function
	 * @return boolean false when name was NOT found, otherwise true
	 */
	public static boolean replaceFunction(String name, Function function) {
		if(!functions.containsKey(name))
			return false;
		// The name stays and only its function is swapped.
		functions.put(name, function);
		return true;
	}
}
