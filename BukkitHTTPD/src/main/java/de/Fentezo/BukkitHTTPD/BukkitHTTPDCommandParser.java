/*
 * Handles the /httpd command in two branches, picked by permission. Senders with
 * bukkithttpd.admin, unless they give "password" with a value, change server settings in shared
 * state while holding the plugin's lock flag. The flag is released before saveConfig or
 * reloadConfig, which take it themselves, and then any change is saved and the server restarted.
 * Players with bukkithttpd.user can set their own web password, which is stored as a hex digest
 * through the same save path. Anything not matched prints help.
 */
package de.Fentezo.BukkitHTTPD;

import java.io.File;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BukkitHTTPDCommandParser implements CommandExecutor {

        private final BukkitHTTPD plugin;

        public BukkitHTTPDCommandParser(BukkitHTTPD plugin) {
                this.plugin = plugin;
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        	// pw needs a value after the keyword. A lone "/httpd password" counts as an admin
        	// subcommand and ends in help, while an admin who gives a value is sent to the user
        	// branch.
        	boolean pw = (args.length > 1 && args[0].equalsIgnoreCase("password"));
                if(sender.hasPermission("bukkithttpd.admin") && !pw) {
                        while(!plugin.ram.lock.compareAndSet(false, true));
                        // save and reload are acted on only after the lock is released.
                        boolean save = false;
                        boolean reload = false;
                        // No arguments, or "help", prints help.
                        if(args.length >= 1 && !args[0].equalsIgnoreCase("help")) {
                                if(args[0].equalsIgnoreCase("name")) {
                                        if(args.length >= 2) {
                                                // Rejoins the split arguments with single spaces, so
                                                // "/httpd name My Server" stores "My Server".
                                                StringBuilder sb = new StringBuilder(args[1]);
                                                for(int i = 2; i < args.length; i++) {
                                                        sb.append(" ");
                                                        sb.append(args[i]);
                                                }
                                                plugin.ram.serverName = sb.toString();
                                                save = true;
                                                sender.sendMessage(ChatColor.YELLOW + "New server name:");
                                                sender.sendMessage(ChatColor.GREEN + plugin.ram.serverName);
                                        } else {
                                                sender.sendMessage(ChatColor.GREEN + "Current server name:");
                                                sender.sendMessage(ChatColor.YELLOW + plugin.ram.serverName);
                                        }
                                } else if(args[0].equalsIgnoreCase("port")) {
                                        if(args.length < 2) {
                                                sender.sendMessage(ChatColor.GREEN + "Current server port:");
                                                sender.sendMessage(ChatColor.YELLOW + String.valueOf(plugin.httpdPort) + " (" + ChatColor.GOLD + plugin.ram.hidePort + ChatColor.YELLOW + ")");
                                        } else {
                                                try {
                                                        // "hide" toggles the flag. Any other value must
                                                        // parse as an integer; a failed parse leaves save
                                                        // false, so nothing is written.
                                                        if(args[1].equalsIgnoreCase("hide")) {
                                                                if(plugin.ram.hidePort) {
                                                                        plugin.ram.hidePort = false;
                                                                        sender.sendMessage(ChatColor.YELLOW + "Showing port.");
                                                                } else {
                                                                        plugin.ram.hidePort = true;
                                                                        sender.sendMessage(ChatColor.GREEN + "Hiding port.");
                                                                }
                                                        } else {
                                                                // The new port takes effect only through the restart
                                                                // that the save triggers below.
                                                                plugin.httpdPort = Integer.parseInt(args[1]);
                                                                sender.sendMessage(ChatColor.YELLOW + "New server port:");
                                                                sender.sendMessage(ChatColor.GREEN + args[1]);
                                                        }
                                                        save = true;
                                                } catch(NumberFormatException e) {
                                                        sender.sendMessage(ChatColor.RED + "Invalid port: \"" + ChatColor.GOLD + args[1] + ChatColor.RED + "\"");
                                                }
                                        }
                                } else if(args[0].equalsIgnoreCase("color")) {
                                if(args.length < 2) {
                                        sender.sendMessage(ChatColor.GREEN + "Current color:");
                                        sender.sendMessage(ChatColor.YELLOW + plugin.ram.color);
                                } else {
                                        try {
                                                // The value must parse in base 16 and be exactly six
                                                // characters long. "ff8800" passes, "fff" parses but
                                                // fails the length check, and "zz0000" fails the
                                                // parse.
                                                Integer.parseInt(args[1], 16);
                                                if(args[1].length() != 6)
                                                        throw new NumberFormatException();
                                                plugin.ram.color = args[1];
                                                save = true;
                                                sender.sendMessage(ChatColor.YELLOW + "New color:");
                                                sender.sendMessage(ChatColor.GREEN + plugin.ram.color);
                                        } catch(NumberFormatException e) {
                                                sender.sendMessage(ChatColor.RED + "Invalid color: \"" + ChatColor.GOLD + args[1] + ChatColor.RED + "\"");
                                        }
                                }
                        } else if(args[0].equalsIgnoreCase("refresh")) {
                                if(args.length < 2)
                                        sendHelp(sender);
                                else {
                                try {
                                        int r = Integer.parseInt(args[1]);
                                        // Zero or negative intervals are refused; the value is the
                                        // number of seconds between banner refreshes.
                                        if(r < 1)
                                                sender.sendMessage(ChatColor.RED + "Invalid refresh rate: \"" + ChatColor.GOLD + args[1] + ChatColor.RED + "\"");
                                        else {
                                                plugin.bannerRefresh = r;
                                                sender.sendMessage(ChatColor.GREEN + "Refresh rate set!");
                                                save = true;
                                        }
                                } catch(NumberFormatException e) {
                                        sender.sendMessage(ChatColor.RED + "Invalid refresh rate: \"" + ChatColor.GOLD + args[1] + ChatColor.RED + "\"");
                                }
                                }
                        } else if(args[0].equalsIgnoreCase("dir")) {
                                if(args.length >= 2) {
                                        StringBuilder sb = new StringBuilder(args[1]);
                                        for(int i = 2; i < args.length; i++) {
                                                sb.append(" ");
                                                sb.append(args[i]);
                                        }
                                        // The path is used as typed; loadConfig adds a trailing
                                        // slash on the next load.
                                        plugin.wwwDir = new File(sb.toString());
                                        save = true;
                                        sender.sendMessage(ChatColor.YELLOW + "New directory:");
                                        sender.sendMessage(ChatColor.GREEN + plugin.wwwDir.toString());
                                } else {
                                        sender.sendMessage(ChatColor.GREEN + "Current directory:");
                                        sender.sendMessage(ChatColor.YELLOW + plugin.wwwDir.toString());
                                }
                        } else if(args[0].equalsIgnoreCase("bans")) {
                        	if(plugin.ram.minecraftBans) {
                        		plugin.ram.minecraftBans = false;
                        		sender.sendMessage(ChatColor.YELLOW + "Ignoring minecraft bans.");
                        	} else {
                        		plugin.ram.minecraftBans = true;
                        		sender.sendMessage(ChatColor.GREEN + "Using minecraft bans.");
                        	}
                        	save = true;
                        } else if(args[0].equalsIgnoreCase("admin") && args.length > 1) {
                        	if(!plugin.ram.users.containsKey(args[1]))
                        		sender.sendMessage(ChatColor.RED + args[1] + " not found!");
                        	else {
                        		WebUser user = plugin.ram.users.get(args[1]);
                        		if(user.isAdmin) {
                        			user.isAdmin = false;
                        			sender.sendMessage(ChatColor.YELLOW + args[1] + " is no longer web admin.");
                        		} else {
                        			user.isAdmin = true;
                        			sender.sendMessage(ChatColor.YELLOW + args[1] + " is web admin now.");
                        		}
                        		save = true;
                        	}
                        } else if(args[0].equalsIgnoreCase("reload"))
                                reload = true;
                        else
                        	sendHelp(sender);
                        } else
                                sendHelp(sender);
                        // Released before saveConfig and reloadConfig, which spin on the same flag
                        // and would otherwise never get it.
                        plugin.ram.lock.set(false);
                        if(save) {
                                // Saving writes the new values to disk; reloadConfig then reads
                                // them back and restarts the server and tasks with them.
                                plugin.saveConfig();
                                plugin.reloadConfig();
                                sender.sendMessage(ChatColor.GREEN + "Config saved!");
                        } else if(reload) {
                                plugin.reloadConfig();
                                plugin.reloadConfig();
                                // A failed reload disables the plugin, so success is reported only
                                // if the plugin is still enabled.
                                if(plugin.isEnabled())
                                        sender.sendMessage(ChatColor.GREEN + "Config reloaded!");
                        }
                } else if(sender.hasPermission("bukkithttpd.user") && sender instanceof Player) {
                	if(!pw)
                		sendHelp(sender);
                	else {
                		String passwd;
                		// Words after the keyword are joined with single spaces and trimmed; with
                		// one word, the result is just that word trimmed.
                		if(args.length > 2) {
                			StringBuilder sb = new StringBuilder(args[1]);
                			for(int i = 2; i < args.length; i++) {
                				sb.append(" ");
                				sb.append(args[i]);
                			}
                			passwd = sb.toString().trim();
                		} else
                			passwd = args[1].trim();
                		try {
                			// Hashing happens before the lock is taken, so the lock is held only
                			// for the map update.
                			String hex = hash(passwd);
                			while(!plugin.ram.lock.compareAndSet(false, true));
                			// The web user key is the player's name, matching the top-level keys
                			// of the save file.
                			String sn = ((Player) sender).getName();
                			WebUser wu;
                			if(plugin.ram.users.containsKey(sn))
                				wu = plugin.ram.users.get(sn);
                			else {
                				wu = new WebUser();
                				plugin.ram.users.put(sn, wu);
                			}
                			wu.pwd = hex;
                			wu.isOnline = false;
                			// Released before saveConfig, which takes the lock itself.
                			plugin.ram.lock.set(false);
                			// This only saves; unlike admin changes, no server restart follows.
                			plugin.saveConfig();
                			sender.sendMessage(ChatColor.GREEN + "Password set.");
                		} catch (CharacterCodingException e) {
                			sender.sendMessage(ChatColor.RED + "Internal error!");
                			e.printStackTrace();
                		} catch (NoSuchAlgorithmException e) {
                			sender.sendMessage(ChatColor.RED + "Internal error!");
                			e.printStackTrace();
                		}
                	}
                }
                // Returning true stops Bukkit from printing the command's usage text, even for
                // senders who got no reply.
                return true;
        }

        /**
         * The hash of a web password, as BukkitHTTPD.sav keeps it
         */
        static String hash(String passwd) throws CharacterCodingException, NoSuchAlgorithmException {
                // Takes the "SHA" digest of the password's UTF-8 bytes and writes it as lowercase
                // hex.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(Charset.forName("UTF-8").newEncoder().encode(CharBuffer.wrap(passwd)));
                byte [] sha = md.digest();
                StringBuffer hex = new StringBuffer();
                for(int i = 0; i < sha.length; i++)
                        hex.append(Integer.toHexString(0xFF & sha[i]));
                return hex.toString();
        }

        /**
         * Admin lines go only to admins, the password line to users and to any non-player sender,
         * and the help line to everyone.
         */
        private void sendHelp(CommandSender sender) {
                if(sender.hasPermission("bukkithttpd.admin")) {
                        sender.sendMessage("/httpd name");
                        sender.sendMessage("    Show/set the server name.");
                        sender.sendMessage("/httpd port");
                        sender.sendMessage("    Show/set the server port.");
                        sender.sendMessage("/httpd port hide");
                        sender.sendMessage("    Toggle the port hiding switch.");
                        sender.sendMessage("/httpd color");
                        sender.sendMessage("    Show/set the banner color.");
                        sender.sendMessage("/httpd refresh");
                        sender.sendMessage("    set the banner refresh rate.");
                        sender.sendMessage("/httpd dir");
                        sender.sendMessage("    Show/set the www folder.");
                        sender.sendMessage("/httpd bans");
                        sender.sendMessage("    Toggle the minecraft bans feature.");
                        sender.sendMessage("/httpd reload");
                        sender.sendMessage("    Reload the configuration from disk.");
                }
                if(sender.hasPermission("bukkithttpd.user") || !(sender instanceof Player)) {
                	sender.sendMessage("/httpd password <password>");
                	sender.sendMessage("    Set your BukkitHTTPD password.");
                }
                sender.sendMessage("/httpd help");
                sender.sendMessage("    Show this help.");
        }
}
