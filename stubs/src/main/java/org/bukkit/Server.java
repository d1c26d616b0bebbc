// Stand-in for Bukkit's Server (host program API): the members that BukkitHTTPD calls.
package org.bukkit;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only the few Server members listed here; the real Bukkit Server interface has many
 * more, which code built against this stub cannot call.
 */
public interface Server {
    Logger getLogger();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Player[] getOnlinePlayers();

    int getMaxPlayers();

    List<World> getWorlds();

    Set<OfflinePlayer> getBannedPlayers();

    Set<String> getIPBans();

    GameMode getDefaultGameMode();

    String getServerName();

    String getIp();

    int getPort();

    int broadcastMessage(String message);

    void reload();

    void shutdown();
}
