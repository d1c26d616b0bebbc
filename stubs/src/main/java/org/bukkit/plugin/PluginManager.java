// Stand-in for Bukkit 1.0's PluginManager (host program API), with the old registerEvent.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin[] getPlugins();

    void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin);

    void disablePlugin(Plugin plugin);

    boolean isPluginEnabled(Plugin plugin);
}
