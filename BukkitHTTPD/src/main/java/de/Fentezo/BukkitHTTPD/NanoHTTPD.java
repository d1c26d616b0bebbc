/*
 * Serves the plug-in's web site on top of SimpleWebServer. serve refuses banned client IPs, sends
 * /function/ paths to function, sends existing .php files to runPHP while PHP is enabled, and
 * leaves the rest to the library's static serving. function checks optional credentials through
 * login, answers status, chat, reboot and shutdown itself, and hands other names to a Function
 * from ram.functions. Every use of plugin.ram sits between lock() and ram.lock.set(false), and
 * each path out of such a section releases the lock first.
 */
package de.Fentezo.BukkitHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import fi.iki.elonen.SimpleWebServer;

/**
 * The web server: serves the files of the www folder, runs its PHP pages and answers /function/NAME/ARG1/ARG2...
 */
public class NanoHTTPD extends SimpleWebServer
{
	private final BukkitHTTPD plugin;
	private final File wwwDir;
	private final String php;

	public NanoHTTPD(BukkitHTTPD plugin, int port, File wwwDir, String php) throws IOException
	{
		super(null, port, wwwDir, true);
		this.plugin = plugin;
		this.wwwDir = wwwDir;
		this.php = php;
		// Binds the port before the constructor returns, so a port in use surfaces as an
		// IOException; the listener runs as a daemon thread.
		start(SOCKET_READ_TIMEOUT, true);
	}

	@Override
	public Response serve(IHTTPSession session)
	{
		RAM ram = plugin.ram;
		String ip = session.getRemoteIpAddress();
		String uri = session.getUri();
		lock();
		// IP bans count only while minecraftBans is on.
		boolean banned = ram.minecraftBans && ram.ipBans.contains(ip);
		ram.lock.set(false);

		if(banned)
			return getForbiddenResponse(ip + " is banned");

		// substring(10) drops "/function/": "/function/echo/a/b" gives [echo, a, b], while
		// "/function/" alone gives one empty name.
		if(uri.startsWith("/function/"))
			return function(session, uri.substring(10).split("/"), ip);

		File file = new File(wwwDir, uri);

		// A .php request that fails any of these tests, such as one made while PHP is off, falls
		// to super.serve like any other file.
		if(uri.endsWith(".php") && !uri.contains("../") && plugin.phpEnabled.get() && file.isFile())
			return runPHP(file);

		return super.serve(session);
	}

	private Response function(IHTTPSession session, String[] path, String ip)
	{
		Properties parms = new Properties();

		try
		{
			if(Method.POST.equals(session.getMethod()))
				session.parseBody(new HashMap<String, String>());
		}
		catch(Exception e)
		{
			return getInternalErrorResponse(e.toString());
		}

		parms.putAll(session.getParms());
		WebUser user = login(parms);

		// Credentials are optional: only a pair that is given but fails is refused, and a call
		// without them goes on with user null.
		if(user == null && (parms.containsKey("user") || parms.containsKey("password")))
			return getForbiddenResponse("Wrong user or password");

		String name = path[0];
		RAM ram = plugin.ram;
		StringBuilder sb = new StringBuilder();

		if(name.equals("status"))
		{
			lock();
			sb.append("Server: ").append(ram.serverName).append("\nHost: ").append(ram.serverHost);
			sb.append("\nGame mode: ").append(ram.gameMode);
			sb.append("\nPlayers: ").append(ram.players.size()).append('/').append(ram.maxPlayers).append('\n');

			for(String p: ram.players)
				sb.append("  ").append(p).append('\n');

			for(String w: ram.worlds)
				sb.append("World ").append(w).append(": time ").append(ram.worldTimes.get(w)).append('\n');

			sb.append("Web users online:");

			for(Map.Entry<String, WebUser> e: ram.users.entrySet())
				if(e.getValue().isOnline)
					sb.append(' ').append(e.getKey());

			ram.lock.set(false);
		}
		else if(name.equals("chat"))
		{
			String msg = parms.getProperty("msg");

			if(msg != null)
			{
				if(user == null)
					return getForbiddenResponse("No user or password");

				lock();
				ram.chatHtP.add("[Web] " + parms.getProperty("user") + ": " + msg);
				ram.lock.set(false);
			}

			lock();

			for(String line: ram.chatPtH)
				if(line != null)
					sb.append(line).append('\n');

			ram.lock.set(false);
		}
		else if(name.equals("reboot") || name.equals("shutdown"))
		{
			lock();

			if(user == null || !user.isAdmin)
			{
				// Released before returning, since lock() spins until the lock is free and would
				// stall every later request.
				ram.lock.set(false);
				return getForbiddenResponse("Not a web admin");
			}


			// Only sets the flag and answers at once; the reboot or shutdown itself happens later
			// on the server side.
			if(name.equals("reboot"))
				ram.reboot = true;
			else
				ram.shutdown = true;

			ram.lock.set(false);
			sb.append(name).append(" requested");
		}
		else
		{
			lock();
			Function f = ram.functions.get(name);
			// Released before calling the other plug-in's code; "/function/echo/a/b?x=1" passes
			// args [a, b] with x=1 in parms, and a null answer gives an empty body.
			ram.lock.set(false);

			if(f == null)
				return getNotFoundResponse();

			String answer = f.onHTTPDExecute(parms, Arrays.copyOfRange(path, 1, path.length), ip);
			return newFixedLengthResponse(Response.Status.OK, MIME_HTML, answer == null ? "" : answer);
		}

		return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, sb.toString());
	}

	/**
	 * Checks the credentials user and password, and marks a good pair's user online
	 *
	 * @return the web user, or null when the pair is missing, wrong or of a banned player
	 */
	private WebUser login(Properties parms)
	{
		String user = parms.getProperty("user");
		String password = parms.getProperty("password");

		if(user == null || password == null)
			return null;

		String hash;

		try
		{
			// A hashing failure counts as a failed login, which function answers with 403 because
			// credentials were given.
			hash = BukkitHTTPDCommandParser.hash(password);
		}
		catch(IOException | GeneralSecurityException e)
		{
			e.printStackTrace();
			return null;
		}

		RAM ram = plugin.ram;
		lock();
		WebUser u = ram.users.get(user);
		boolean ok = u != null && hash.equals(u.pwd) && !(ram.minecraftBans && ram.bannedPlayers.contains(user));

		if(ok)
		{
			u.isOnline = true;
			u.lastUsed = System.currentTimeMillis();
		}

		ram.lock.set(false);
		return ok ? u : null;
	}

	private Response runPHP(File file)
	{
		try
		{
			// Runs php, then the phpCode words split at single spaces, then the file: phpCode "-n
			// -q" gives [php, -n, -q, path].
			ArrayList<String> command = new ArrayList<String>(Arrays.asList(plugin.phpCode.trim().split(" ")));
			command.add(0, php);
			command.add(file.getPath());
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			InputStream is = p.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;

			// All output, stderr included, is read before waitFor, and it is sent with 200
			// whatever the exit code.
			while((len = is.read(buf)) > 0)
				os.write(buf, 0, len);

			p.waitFor();
			return newFixedLengthResponse(Response.Status.OK, MIME_HTML, os.toString("UTF-8"));
		}
		catch(IOException | InterruptedException e)
		{
			return getInternalErrorResponse(e.toString());
		}
	}

	@Override
	protected Response getNotFoundResponse()
	{
		return errorPage(Response.Status.NOT_FOUND, 0, super.getNotFoundResponse());
	}

	@Override
	protected Response getForbiddenResponse(String s)
	{
		return errorPage(Response.Status.FORBIDDEN, 1, super.getForbiddenResponse(s));
	}

	/**
	 * The configured page ram.error[i] under the status, or the fallback where it can't be read
	 */
	private Response errorPage(Response.Status status, int i, Response fallback)
	{
		lock();
		String page = plugin.ram.error[i];
		plugin.ram.lock.set(false);

		try
		{
			return newFixedLengthResponse(status, MIME_HTML, new String(Files.readAllBytes(new File(wwwDir, page).toPath()), "UTF-8"));
		}
		catch(IOException e)
		{
			return fallback;
		}
	}

	private void lock()
	{
		// Not reentrant: calling lock() again on the same thread before ram.lock.set(false) never
		// returns.
		while(!plugin.ram.lock.compareAndSet(false, true))
			continue;
	}
}
