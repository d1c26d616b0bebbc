/*
 * Refreshes the shared plugin.ram cache from live server state, one slice per run, so the work is
 * spread over seven successive runs. Each run must first take the lock flag in plugin.ram, and the
 * slice refreshed is picked by counters[0], which steps through 0 to 6 and wraps. After a refresh,
 * pending reboot or shutdown flags are acted on and the lock is released.
 */
package de.Fentezo.BukkitHTTPD;

import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class RAMFiller implements Runnable {
    
    private final BukkitHTTPD plugin;
    // [0]: which part of the RAM gets refreshed next, [1]: retries while the lock is taken
    private int[] counters = new int[2];
    
    public RAMFiller(final BukkitHTTPD plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void run() {
        Server server = plugin.getServer();
        // If another holder has the lock, the task retries itself one tick later; after ten failed
        // retries it just returns, and the count is only reset by a run that gets the lock.
        if(!plugin.ram.lock.compareAndSet(false, true)) {
            if(counters[1] < 10) {
                counters[1]++;
                server.getScheduler().scheduleSyncDelayedTask(plugin, this, 1L);
            }
            return;
        }
        counters[1] = 0;
        if(counters[0] == 0) {
            plugin.ram.players.clear();
            for(Player p: server.getOnlinePlayers())
                plugin.ram.players.add(p.getName());
            plugin.ram.maxPlayers = server.getMaxPlayers();
            plugin.ram.worlds.clear();
            plugin.ram.worldTimes.clear();
            for(World world: server.getWorlds()) {
                String wn = world.getName();
                plugin.ram.worlds.add(wn);
                plugin.ram.worldTimes.put(wn, world.getTime());
            }
        } else if(counters[0] == 1) {
            plugin.ram.plugins.clear();
            for(Plugin p: server.getPluginManager().getPlugins())
                plugin.ram.plugins.add(p.getDescription().getName());
            plugin.ram.bannedPlayers.clear();
            for(OfflinePlayer bp: server.getBannedPlayers())
                plugin.ram.bannedPlayers.add(bp.getName());
            long now = System.currentTimeMillis();
            WebUser user;
            for(Map.Entry<String, WebUser> e: plugin.ram.users.entrySet()) {
                user = e.getValue();
                // Web users idle for more than 120000 ms (two minutes) are marked offline.
                if(user.isOnline && now - user.lastUsed > 120000L)
                    user.isOnline = false;
            }
        } else if(counters[0] == 2) {
        	// Outside the branch below, the buffer array itself becomes chatPtH, so the two fields
        	// then share one array rather than a copy.
        	int bufferLength = plugin.chatBuffer.length, ptLength = plugin.ram.chatPtH.length;
        	// A buffer of 20 or more lines, or an empty chatPtH, makes chatPtH be replaced
        	// outright.
        	if(bufferLength > 19 || ptLength < 1)
        		plugin.ram.chatPtH = plugin.chatBuffer;
        	else {
        		int i = 0;
        		for(;ptLength < 20 && bufferLength > i;ptLength++,i++)
        			plugin.ram.chatPtH[ptLength] = plugin.chatBuffer[i];
        		// Each remaining buffer line costs one full shift, e.g. three leftover lines push
        		// the three oldest entries out.
        		for(;i < bufferLength;i++) {
        			// shift all lines one slot down, dropping the oldest, then append the new line
        			String[] tmp = new String[2];
        			for(int j = 19;j > -1;j--) {
        				tmp[1] = tmp[0];
        				tmp[0] = plugin.ram.chatPtH[j];
        				plugin.ram.chatPtH[j] = tmp[1];
        			}
        			plugin.ram.chatPtH[19] = plugin.chatBuffer[i];
        		}
        	}
        } else if(counters[0] == 3) {
            plugin.ram.gameMode = server.getDefaultGameMode().name();
            plugin.ram.ipBans.clear();
            for(String ib: server.getIPBans())
                plugin.ram.ipBans.add(ib);
        } else if(counters[0] == 4) {
            plugin.ram.functions.clear();
            Function f;
            for(Map.Entry<String, Function> e: BukkitHTTPD_API.functions.entrySet()) {
                f = e.getValue();
                // Null entries are skipped, and a function whose onBukkitExecute throws is logged
                // and left out of ram.functions.
                if(f != null) {
                    try {
                        f.onBukkitExecute();
                        plugin.ram.functions.put(e.getKey(), f);
                    } catch(RuntimeException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if(counters[0] == 5) {
            plugin.ram.serverName = plugin.config.getString("ServerName", plugin.getServer().getServerName());
            int port = server.getPort();
            // The port is only shown when it differs from 25565 and HidePort is off, e.g. port
            // 25566 gives "ip:25566".
            if(port != 25565 && !plugin.config.getBoolean("HidePort", false))
                plugin.ram.serverHost = server.getIp() + ":" + port;
            else
                plugin.ram.serverHost = server.getIp();
        } else if(counters[0] == 6) {
            plugin.ram.color = plugin.config.getString("Color", "000000");
            // Messages queued for the game are broadcast and the queue cleared, so each is sent
            // once.
            for(String tc: plugin.ram.chatHtP)
                server.broadcastMessage(tc);
            plugin.ram.chatHtP.clear();
        }
        // Each slice is thus refreshed on every seventh run that takes the lock.
        counters[0]++;
        if(counters[0] > 6)
            counters[0] = 0;
        // Reboot clears both flags and frees the lock before reload, so a later run is not blocked
        // and does not shut down.
        if(plugin.ram.reboot) {
            plugin.ram.reboot = false;
            plugin.ram.shutdown = false;
            plugin.ram.lock.set(false);
            server.reload();
        } else if(plugin.ram.shutdown) {
            server.shutdown();
            plugin.ram.shutdown = false;
            plugin.ram.lock.set(false);
            server.shutdown();
        } else
            plugin.ram.lock.set(false);
    }
}
