// Stand-in for Bukkit's PlayerQuitEvent (host program API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Fixed here; Bukkit lets listeners change the quit message.
     */
    private final String quitMessage;

    public PlayerQuitEvent(Player player, String quitMessage) {
        super(Type.PLAYER_QUIT, player);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage;
    }
}
