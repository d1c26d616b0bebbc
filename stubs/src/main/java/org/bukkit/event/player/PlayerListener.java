// Stand-in for Bukkit 1.0's PlayerListener (host program API): the player events that BukkitHTTPD hears.
package org.bukkit.event.player;

import org.bukkit.event.Listener;

public class PlayerListener implements Listener {
    public void onPlayerJoin(PlayerJoinEvent event) {
    }

    public void onPlayerQuit(PlayerQuitEvent event) {
    }

    public void onPlayerKick(PlayerKickEvent event) {
    }

    public void onPlayerChat(PlayerChatEvent event) {
    }
}
