// Stand-in for Bukkit's ChatColor (host program API): the colours that BukkitHTTPD sends.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
