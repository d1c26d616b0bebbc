/*
 * Integration tests of the settings. Accepted httpd commands are saved to plugins/BukkitHTTPD.yml
 * and act at once, while refused ones change nothing. Passwords and the bans switch outlast a
 * restart, old server.properties keys are migrated, and a YAML file that cannot be parsed disables
 * the plug-in.
 */
package de.Fentezo.BukkitHTTPD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class SettingsIT
{
	private final ServerRun run;

	public SettingsIT() throws Exception
	{
		run = new ServerRun();
	}

	@After
	public void close()
	{
		run.close();
	}

	@Test
	public void settingsTakeEffect() throws Exception
	{
		// A game port other than the default, so the Host line shows it until port hide.
		run.write("server.properties", "server-port=25566\n");
		run.start();
		run.send("httpd name My Server", "Config saved!");
		run.send("httpd color ff8800", "Config saved!");
		run.send("httpd refresh 1", "Config saved!");
		// Port and folder change without a restart, as the next requests to 8108 and web2 show.
		run.send("httpd port 8108", "Config saved!");
		run.send("httpd dir web2", "Config saved!");
		run.write("web2/marker.txt", "served from web2");
		ServerRun.await("8108/marker.txt", null, "200 served from web2");
		ServerRun.await("8108/function/status", null, "Server: My Server\nHost: localhost:25566\n");
		run.send("httpd port hide", "Config saved!");
		ServerRun.await("8108/function/status", null, "Host: localhost\n");
		assertTrue("drawn in FF8800", StartIT.pixels(StartIT.banner(run, "web2/image.png"), 0, 280, 0xFF8800) > 100);
		run.send("httpd admin Nobody", "Nobody not found!");
		run.send("httpd", "/httpd password <password>");
		String yml = run.read("plugins/BukkitHTTPD.yml");
		for(String saved: new String[] {"ServerName: My Server", "Color: ff8800", "BannerRefresh: 1", "Port: 8108", "Directory: web2", "HidePort: true"})
			assertTrue(yml, yml.contains(saved));

		// A hand edit plus httpd reload: the new name shows, and /missing answers 404 with the
		// text of marker.txt.
		run.write("plugins/BukkitHTTPD.yml", yml.replace("My Server", "Edited").replace("'404': error/404.html", "'404': marker.txt"));
		run.send("httpd reload", "Config reloaded!");
		ServerRun.await("8108/function/status", null, "Server: Edited");
		ServerRun.await("8108/missing", null, "404 served from web2");

		// This toggle turns Minecraft bans on; after the restart the same command turns them off,
		// which shows the setting was kept.
		run.send("httpd bans", "Using minecraft bans.");
		run.stop();
		run.start();
		run.send("httpd bans", "Ignoring minecraft bans.");
	}

	@Test
	public void refusedInputsAnswerRedAndSaveNothing() throws Exception
	{
		run.start();
		String yml = run.read("plugins/BukkitHTTPD.yml");
		for(String input: new String[] {"port abc", "color 12345", "color GGGGGG", "refresh 0"})
			assertTrue(run.send("httpd " + input, "Invalid").startsWith(org.bukkit.ChatColor.RED.toString()));
		// Refused inputs leave the file unchanged and never print Config saved!.
		assertEquals(yml, run.read("plugins/BukkitHTTPD.yml"));
		assertEquals(-1, String.join("\n", run.output).indexOf("Config saved!"));
	}

	@Test
	public void playersPasswordSurvivesARestart() throws Exception
	{
		run.start();
		run.send("join alice", "joined");
		run.send("as alice httpd password secret word", "[alice] " + org.bukkit.ChatColor.GREEN + "Password set.");
		// The password containing a space is hashed as one string, and that hash is written to the
		// .sav file.
		assertTrue(run.read("plugins/BukkitHTTPD.sav").contains("hash: " + BukkitHTTPDCommandParser.hash("secret word")));
		run.stop();
		run.start();
		// alice is still a known web user after the restart, unlike Nobody above.
		run.send("httpd admin alice", "alice is web admin now.");
	}

	@Test
	public void oldSettingsAreTakenFromServerProperties() throws Exception
	{
		run.write("server.properties", "http-daemon-port=8111\nhttp-dir=old\nserver-name=Old Name\ntext-color=00FF00\nhide-port=true\n");
		run.start();
		String yml = run.read("plugins/BukkitHTTPD.yml");
		for(String migrated: new String[] {"Port: 8111", "Directory: old", "ServerName: Old Name", "Color: 00FF00", "HidePort: true"})
			assertTrue(yml, yml.contains(migrated));
		assertEquals("200", ServerRun.http("8111/", null)[0]);
		assertTrue(new File(run.dir, "old/index.html").isFile());
	}

	@Test
	public void aMalformedConfigDisablesThePlugin() throws Exception
	{
		// An unclosed flow sequence, so parsing fails and the plug-in disables itself while the
		// server runs on.
		run.write("plugins/BukkitHTTPD.yml", "Port: [8107\n");
		run.start("Disabling BukkitHTTPD");
		run.send("join Steve", "Steve joined the game.");
		assertEquals(-1, String.join("\n", run.output).indexOf("Error disabling"));
		// A good file and a server reload enable the plug-in again; a broken file then makes httpd
		// reload disable it.
		run.write("plugins/BukkitHTTPD.yml", "Port: 8107\n");
		run.send("reload", "[BukkitHTTPD] v");
		run.write("plugins/BukkitHTTPD.yml", "Port: [8107\n");
		run.send("httpd reload", "Disabling BukkitHTTPD");
		run.send("join Alex", "Alex joined the game.");
		try
		{
			ServerRun.get("/");
			fail("the web server runs on: " + String.join("\n", run.output));
		}
		catch(IOException e)
		{
		}
		assertEquals(-1, String.join("\n", run.output).indexOf("Config reloaded!"));
	}
}
