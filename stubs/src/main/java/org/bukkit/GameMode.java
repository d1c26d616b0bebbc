// Stand-in for Bukkit's GameMode (host program API).
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE
}
