// Stand-in for Bukkit's PlayerKickEvent (host program API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerKickEvent extends PlayerEvent {
    /**
     * Fixed here; Bukkit lets listeners change the leave message.
     */
    private final String leaveMessage;

    public PlayerKickEvent(Player player, String leaveMessage) {
        super(Type.PLAYER_KICK, player);
        this.leaveMessage = leaveMessage;
    }

    public String getLeaveMessage() {
        return leaveMessage;
    }
}
