/*
 * Keeps the plugin's 20-slot chatBuffer filled with the latest chat, join, quit and kick lines.
 * Each line starts with epoch seconds and a bar. The buffer fills from index 0; once all slots are
 * used, the oldest entry is shifted out and the new one goes to index 19.
 */
package de.Fentezo.BukkitHTTPD;

import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;

public class BukkitHTTPDPlayerListener extends PlayerListener {
        private final BukkitHTTPD plugin;

        public BukkitHTTPDPlayerListener(BukkitHTTPD plugin) {
                this.plugin = plugin;
        }
        
        @Override
        public void onPlayerChat(PlayerChatEvent event) {
        	// Cancelled chat is not recorded.
        	if(event.isCancelled())
        		return;
        	int s = size();
        	// A count of 20 means the buffer is full; trimming frees index 19 for the new line.
        	if(s > 19) {
        		trimBuffer();
                        s = 19;
        	}
        	// Stored as seconds, a bar, then "name: message".
        	plugin.chatBuffer[s] = System.currentTimeMillis() / 1000L + "|" + event.getPlayer().getDisplayName() + ": " + event.getMessage();
        }
        
        @Override
        public void onPlayerJoin(PlayerJoinEvent event) {
        	int s = size();
        	if(s > 19) {
        		trimBuffer();
                        s = 19;
        	}
        	plugin.chatBuffer[s] = System.currentTimeMillis() / 1000L + "|" + event.getJoinMessage();
        }
        
        @Override
        public void onPlayerQuit(PlayerQuitEvent event) {
        	int s = size();
        	if(s > 19) {
        		trimBuffer();
                        s = 19;
        	}
        	plugin.chatBuffer[s] = System.currentTimeMillis() / 1000L + "|" + event.getQuitMessage();
        }
        
        @Override
        public void onPlayerKick(PlayerKickEvent event) {
        	// Cancelled kicks are not recorded.
        	if(event.isCancelled())
        		return;
        	int s = size();
        	if(s > 19) {
        		trimBuffer();
                        s = 19;
        	}
        	plugin.chatBuffer[s] = System.currentTimeMillis() / 1000L + "|" + event.getLeaveMessage();
        }
        
        // The number of entries; the buffer fills from index 0
        private int size() {
        	int s = 0;
        	// Stops at the first null, so the count assumes no gaps before it.
        	while(s < plugin.chatBuffer.length && plugin.chatBuffer[s] != null)
        		s++;
        	return s;
        }
        
        // Shifts every entry one slot towards index 0, dropping the oldest one
        private void trimBuffer() {
        	String[] tmp = new String[2];
        	// Walks down from index 19, carrying each old value one slot lower. Index 18 gets the
        	// old 19 and index 0 gets the old 1; the old 0 is dropped and 19 becomes null.
        	for(int i = 19; i > -1; i--) {
        		tmp[1] = tmp[0];
        		tmp[0] = plugin.chatBuffer[i];
        		plugin.chatBuffer[i] = tmp[1];
        	}
        }
}
