// Stand-in for Bukkit's JavaPlugin (host program API): a plug-in jar's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File file;
    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();

    /** Called by the server once, after it has loaded the class from the jar {@code file}. */
    public final void initialize(Server server, PluginDescriptionFile description, File file) {
        this.server = server;
        this.description = description;
        this.file = file;
        for (Object name : description.getCommands().keySet())
            commands.put(name.toString().toLowerCase(), new PluginCommand(name.toString()));
    }

    /** True from just before onEnable until just before onDisable. */
    public final boolean isEnabled() {
        return server.getPluginManager().isPluginEnabled(this);
    }

    public Server getServer() {
        return server;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    protected File getFile() {
        return file;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}
