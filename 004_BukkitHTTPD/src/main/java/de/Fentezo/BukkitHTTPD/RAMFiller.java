/*
 * Copies server state into the shared plugin.ram cache one slice per run, for other code that
 * reads plugin.ram. Each run first claims plugin.ram.lock by compare-and-set. If the lock is
 * taken, it reschedules itself one tick later, up to three times. counters[0] picks which of seven
 * refresh steps runs, then advances. After the step, a pending reboot or shutdown request is acted
 * on and the lock is released.
 */
package de.Fentezo.BukkitHTTPD;

import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class RAMFiller implements Runnable {
    
    private final BukkitHTTPD plugin;
    // [0] = current refresh step (0-6), [1] = retries while the lock is taken
    private int[] counters = new int[2];
    
    RAMFiller(final BukkitHTTPD plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void run() {
        final Server server = plugin.getServer();
        // counters[1] is reset only after a successful claim, so once three retries have failed,
        // later blocked runs return without rescheduling until one succeeds.
        if(!plugin.ram.lock.compareAndSet(false, true)) {
            if(counters[1] < 3) {
                counters[1]++;
                server.getScheduler().scheduleSyncDelayedTask(plugin, this, 1L);
            }
            return;
        }
        counters[1] = 0;
        
        if(counters[0] == 0) {
            plugin.ram.players.clear();
            for(final Player p : server.getOnlinePlayers())
                plugin.ram.players.add(p.getName());
            plugin.ram.maxPlayers = server.getMaxPlayers();
            plugin.ram.worlds.clear();
            plugin.ram.worldTimes.clear();
            for(final World world : server.getWorlds()) {
                final String wn = world.getName();
                plugin.ram.worlds.add(wn);
                plugin.ram.worldTimes.put(wn, world.getTime());
            }
        } else if(counters[0] == 1) {
            plugin.ram.plugins.clear();
            for(final Plugin p : server.getPluginManager().getPlugins())
                plugin.ram.plugins.add(p.getDescription().getName());
            plugin.ram.bannedPlayers.clear();
            for(final OfflinePlayer bp : server.getBannedPlayers())
                plugin.ram.bannedPlayers.add(bp.getName());
            final long now = System.currentTimeMillis();
            for(final Map.Entry<String, WebUser> e : plugin.ram.users.entrySet()) {
                final WebUser user = e.getValue();
                // Web sessions idle for more than 120000 ms (two minutes) are marked offline;
                // nothing is removed from users.
                if(user.isOnline == true && now - user.lastUsed > 120000L)
                    user.isOnline = false;
            }
        } else if(counters[0] == 2) {
            String t = null;
            int i;
            // Drains chatBuffer into the 20-slot chatPtH history, stopping at the first null, and
            // nulls each moved buffer slot.
            for(int ci = 0; ci < 20; ci++) {
                final String l = plugin.chatBuffer[ci];
                if(l == null)
                    break;
                // Leaves i at the first empty history slot; if none is empty, t stays non-null.
                for(i = 0; i < 20; i++) {
                    t = plugin.ram.chatPtH[i];
                    if(t == null)
                        break;
                }
                // History full: shift everything down one slot and use the last one
                if(t != null) {
                    final String[] tmp = new String[2];
                    // tmp carries each old value one slot down, so slot k ends up holding old slot
                    // k+1, slot 19 becomes null and old slot 0 is dropped.
                    for(i = 19; i > -1; i--) {
                        tmp[1] = tmp[0];
                        tmp[0] = plugin.ram.chatPtH[i];
                        plugin.ram.chatPtH[i] = tmp[1];
                    }
                    i = 19;
                }
                plugin.ram.chatPtH[i] = l;
                plugin.chatBuffer[ci] = null;
            }
        } else if(counters[0] == 3) {
            plugin.ram.gameMode = server.getDefaultGameMode().name();
            plugin.ram.ipBans.clear();
            for(final String ib : server.getIPBans())
                plugin.ram.ipBans.add(ib);
        } else if(counters[0] == 4) {
            plugin.ram.functions.clear();
            for(final Map.Entry<String, Function> e : plugin.api.functions.entrySet()) {
                final Function f = e.getValue();
                if(f == null || !(f instanceof Function))
                    continue;
                // A function whose onBukkitExecute throws a RuntimeException is left out of
                // ram.functions; the remaining functions are still processed.
                try {
                    f.onBukkitExecute();
                    plugin.ram.functions.put(e.getKey(), f);
                } catch(final RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        } else if(counters[0] == 5) {
            plugin.ram.serverName = plugin.getServer().getServerName();
            final int port = server.getPort();
            // The port is appended only when it is not 25565 and HidePort is false; port 25566
            // gives "ip:25566".
            if(port != 25565 && !plugin.config.getBoolean("HidePort", false))
                plugin.ram.serverHost = server.getIp()+":"+port;
            else
                plugin.ram.serverHost = server.getIp();
        } else if(counters[0] == 6) {
            plugin.ram.color = plugin.config.getString("Color", "000000");
            // Messages queued in chatHtP are sent to the server chat and then cleared.
            for(final String tc : plugin.ram.chatHtP)
                server.broadcastMessage(tc);
            plugin.ram.chatHtP.clear();
        }
        counters[0]++;
        
        // Wraps after step 6, so every slice is refreshed once per seven successful runs.
        if(counters[0] > 6)
            counters[0] = 0;
        
        // A reboot takes precedence over shutdown and clears both flags, and the lock is released
        // before the reload.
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
