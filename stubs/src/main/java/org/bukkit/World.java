// Stand-in for Bukkit's World (host program API).
package org.bukkit;

public interface World {
    String getName();

    long getTime();
}
