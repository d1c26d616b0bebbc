package de.Fentezo.BukkitHTTPD;

/**
 * A web user: a player who has set a password with /httpd password
 */
public class WebUser
{
	String pwd; // the hash of the password
	boolean isAdmin;
	/**
	 * Set on good credentials. RAMFiller clears it after two idle minutes.
	 */
	boolean isOnline;
	long lastUsed; // when the web last saw the user's credentials, in ms
}
