// Stand-in for Bukkit's OfflinePlayer (host program API).
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
