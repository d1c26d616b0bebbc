// Stand-in for Bukkit 1.0's Event (host program API), with the old Type and Priority.
package org.bukkit.event;

public abstract class Event {
    public enum Type {
        PLAYER_JOIN, PLAYER_QUIT, PLAYER_KICK, PLAYER_CHAT
    }

    public enum Priority {
        Lowest, Low, Normal, High, Highest, Monitor
    }

    private final Type type;

    protected Event(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
