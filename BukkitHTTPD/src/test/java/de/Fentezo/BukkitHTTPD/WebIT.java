/*
 * Integration tests of the web side: another packed plug-in's functions, status, chat, logins,
 * web-admin reboot and shutdown, bans, PHP pages and the configured error pages. Most checks poll
 * with ServerRun.await, since web answers follow the server's state with a delay.
 */
package de.Fentezo.BukkitHTTPD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class WebIT
{
	private final ServerRun run;

	public WebIT() throws Exception
	{
		run = new ServerRun();
	}

	@After
	public void close()
	{
		run.close();
	}

	/** Starts the server with a player NAME online whose web password is "pw". */
	private void startWithWebUser(String name) throws Exception
	{
		run.start();
		run.send("join " + name, "joined");
		run.send("as " + name + " httpd password pw", "Password set.");
	}

	@Test
	public void otherPluginsFunctionsAnswerFromTheWeb() throws Exception
	{
		run.addPlugin("echo", "name: Echo\nmain: echo.EchoPlugin\nversion: 1\ncommands:\n  echo:\n");
		run.start();
		// Path parts after the name arrive as args and the query as parms; "on Server thread"
		// shows that onBukkitExecute ran on the server thread first.
		ServerRun.await("8107/function/echo/a/b?x=1", null, "200 [a, b] x=1 ip=127.0.0.1 on Server thread");
		run.send("echo replace", "echo replace done");
		ServerRun.await("8107/function/echo", null, "200 replaced");
		run.send("echo fail", "echo fail done");
		// Removal still reaches the web after a function whose onBukkitExecute throws was added.
		run.send("echo remove", "echo remove done");
		ServerRun.await("8107/function/echo", null, "404");
	}

	@Test
	public void statusShowsTheServer() throws Exception
	{
		run.start();
		run.send("join Steve", "joined");
		String[] status = ServerRun.await("8107/function/status", null, "Players: 1/20");
		// Only the world time may vary, and no web user is online yet.
		assertTrue(status[1], status[1].matches("Server: A Minecraft Server\nHost: localhost\nGame mode: SURVIVAL\nPlayers: 1/20\n"
				+ "  Steve\nWorld world: time \\d+\nWeb users online:"));
	}

	@Test
	public void chatGoesBothWays() throws Exception
	{
		startWithWebUser("alice");
		run.send("chat alice hello", "<alice> hello");
		String[] chat = ServerRun.await("8107/function/chat", null, "|alice: hello");
		// Each chat line comes back as digits, a bar and the text, in order.
		assertTrue(chat[1], chat[1].matches("\\d+\\|alice joined the game.\n\\d+\\|alice: hello\n"));
		ServerRun.http("8107/function/chat", "user=alice&password=pw&msg=hi+from+the+web");
		// The posted message reaches player alice, tagged [Web] and carrying the sender's name.
		run.await("[alice] [Web] alice: hi from the web");
	}

	@Test
	public void goodCredentialsMarkTheWebUserOnline() throws Exception
	{
		startWithWebUser("alice");
		assertTrue(ServerRun.get("/function/status")[1].endsWith("Web users online:"));
		// Good credentials on any call mark the user online, here a chat read without msg.
		ServerRun.get("/function/chat?user=alice&password=pw");
		assertTrue(ServerRun.get("/function/status")[1].endsWith("Web users online: alice"));
	}

	@Test
	public void webAdminRebootsAndShutsDown() throws Exception
	{
		startWithWebUser("admin");
		run.send("httpd admin admin", "admin is web admin now.");
		assertArrayEquals(new String[] {"200", "reboot requested"}, ServerRun.http("8107/function/reboot", "user=admin&password=pw"));
		run.await("Reload complete.");
		// After the reboot the web server has to come back, so the shutdown request is polled.
		ServerRun.await("8107/function/shutdown", "user=admin&password=pw", "200 shutdown requested");
		assertTrue(run.stopped());
	}

	@Test
	public void bansRefuseBannedPlayersAndIPs() throws Exception
	{
		startWithWebUser("carol");
		run.send("httpd bans", "Using minecraft bans.");
		run.send("ban carol", "Banned player carol");
		// With the bans switch on, a banned player's right password is refused.
		ServerRun.await("8107/function/chat?user=carol&password=pw&msg=x", null, "403");
		run.send("ban-ip 127.0.0.1", "Banned IP address");
		// A banned IP gets the configured 403 page even for /.
		ServerRun.await("8107/", null, "403 " + run.read("plugins/BukkitHTTPD/error/403.html"));
	}

	@Test
	public void phpPagesRunWhileEnabled() throws Exception
	{
		// Needs a php executable on the PATH.
		run.write("plugins/BukkitHTTPD.yml", "PHP:\n  exe: php\n  Enabled: true\n");
		run.start();
		run.write("plugins/BukkitHTTPD/my pages/test.php", "<?php echo 'sum=' . (2 + 3);");
		assertArrayEquals(new String[] {"200", "sum=5"}, ServerRun.get("/my%20pages/test.php"));
		run.write("plugins/BukkitHTTPD.yml", run.read("plugins/BukkitHTTPD.yml").replace("Enabled: true", "Enabled: false"));
		run.send("httpd reload", "Config reloaded!");
		// With PHP off, the .php file goes to static serving, so sum=5 no longer appears.
		assertFalse(ServerRun.await("8107/my%20pages/test.php", null, "200")[1].contains("sum=5"));
	}

	@Test
	public void refusedCallsGetTheConfiguredPages() throws Exception
	{
		startWithWebUser("alice");
		String[] forbidden = {"403", run.read("plugins/BukkitHTTPD/error/403.html")};
		// A wrong password, a non-admin and missing credentials all get the configured 403 page.
		assertArrayEquals("wrong password", forbidden, ServerRun.get("/function/chat?user=alice&password=wrong&msg=x"));
		assertArrayEquals("not an admin", forbidden, ServerRun.http("8107/function/reboot", "user=alice&password=pw"));
		assertArrayEquals("no credentials", forbidden, ServerRun.get("/function/shutdown"));
		assertArrayEquals("unknown function", new String[] {"404", run.read("plugins/BukkitHTTPD/error/404.html")},
				ServerRun.get("/function/nothing"));
	}
}
