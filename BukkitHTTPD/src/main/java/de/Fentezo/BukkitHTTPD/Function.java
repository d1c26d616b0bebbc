package de.Fentezo.BukkitHTTPD;

import java.util.Properties;

/**
 * Subclasses override only the hooks they need. The defaults do nothing or return null.
 */
public abstract class Function {
	
	/**
	 * This function should be called from your code
	 */
	public void onBukkitExecute() {}
	
	/**
	 * This function should be called from web
	 * 
	 * @param parms The POST/GET parameters
	 * @param args The arguments of the call
	 * @param ip The IP address of the client
	 */
	public String onHTTPDExecute(Properties parms, String[] args, String ip) {return null;}
}
