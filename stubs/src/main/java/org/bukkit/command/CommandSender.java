// Stand-in for Bukkit's CommandSender (host program API).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
