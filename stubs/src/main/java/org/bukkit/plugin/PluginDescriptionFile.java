// Stand-in for Bukkit's PluginDescriptionFile (host program API): what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(InputStream in) {
        yml = (Map<?, ?>) new Yaml().load(in);
    }

    public String getName() {
        return String.valueOf(yml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yml.get("main"));
    }

    public Map<?, ?> getCommands() {
        return map("commands");
    }

    /** Each permission's node, with its "default": true, false, op or not op. */
    public Map<?, ?> getPermissions() {
        return map("permissions");
    }

    private Map<?, ?> map(String key) {
        return yml.get(key) instanceof Map ? (Map<?, ?>) yml.get(key) : Collections.emptyMap();
    }
}
