// Stand-in for Bukkit's PlayerEvent (host program API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    private final Player player;
    /**
     * Unlike Bukkit, every player event here can be cancelled, join and quit too.
     */
    private boolean cancelled;

    protected PlayerEvent(Type type, Player player) {
        super(type);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
