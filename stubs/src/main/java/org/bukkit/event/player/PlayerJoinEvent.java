// Stand-in for Bukkit's PlayerJoinEvent (host program API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Fixed here; Bukkit lets listeners change the join message.
     */
    private final String joinMessage;

    public PlayerJoinEvent(Player player, String joinMessage) {
        super(Type.PLAYER_JOIN, player);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() {
        return joinMessage;
    }
}
