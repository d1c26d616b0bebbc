// Stand-in for Bukkit's Listener (host program API).
package org.bukkit.event;

public interface Listener {
}
