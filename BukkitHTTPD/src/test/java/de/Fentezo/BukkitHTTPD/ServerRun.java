package de.Fentezo.BukkitHTTPD;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * The stand-in server started in a folder of its own with the packaged plug-in jar, as a user starts it:
 * console lines in, output lines and web pages out.
 */
class ServerRun implements AutoCloseable
{
	/**
	 * A fresh temporary folder for each run.
	 */
	final File dir;
	/**
	 * Filled by the reader thread. Walk it only inside synchronized(output), as await does.
	 */
	final List<String> output = Collections.synchronizedList(new ArrayList<String>());
	private Process process;
	private PrintStream console;
	private int from; // output lines before this were there when the last console line was sent

	ServerRun() throws IOException
	{
		dir = Files.createTempDirectory("bukkithttpd").toFile();
		new File(dir, "plugins").mkdirs();
		// The system properties plugin.jar and standin.jar must be set. A missing plugin.jar fails
		// here with a NullPointerException from new File(null).
		Files.copy(new File(System.getProperty("plugin.jar")).toPath(), new File(dir, "plugins/BukkitHTTPD.jar").toPath());
	}

	void start() throws IOException
	{
		start("[BukkitHTTPD] v");
	}

	/** Starts the server and waits for the output line that contains {@code expected}. */
	void start(String expected) throws IOException
	{
		from = output.size();
		// Errors are merged into the output, so stack traces can match or show up in a failure
		// message.
		process = new ProcessBuilder("java", "-jar", System.getProperty("standin.jar")).directory(dir).redirectErrorStream(true).start();
		console = new PrintStream(process.getOutputStream(), true);
		final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		// Reads until the process ends. An IOException becomes an output line rather than being
		// lost.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					for(String line; (line = in.readLine()) != null;)
						output.add(line);
				}
				catch(IOException e)
				{
					output.add(e.toString());
				}
			}
		}).start();
		// Only lines after from count, so the start line of an earlier start cannot satisfy a
		// restart.
		await(expected);
	}

	/** Types a console line and returns the first output line after it that contains {@code expected}. */
	String send(String line, String expected)
	{
		// Marked before printing, so a fast reply cannot land before the mark and be missed.
		from = output.size();
		console.println(line);
		return await(expected);
	}

	String await(String expected)
	{
		// Polls every 200 ms for up to 20 s. On timeout the test fails with all output so far.
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end)
		{
			synchronized(output)
			{
				// subList is a view and must be walked under the list's lock.
				for(String line: output.subList(from, output.size()))
					if(line.contains(expected))
						return line;
			}
			sleep();
		}
		fail("no output line with \"" + expected + "\" in:\n" + String.join("\n", output));
		return null;
	}

	void stop() throws InterruptedException
	{
		console.println("stop");
		// Unlike stopped, a server that has not exited within 20 s fails the test.
		if(!process.waitFor(20, TimeUnit.SECONDS))
			fail("the server did not stop");
	}

	boolean stopped() throws InterruptedException
	{
		return process.waitFor(20, TimeUnit.SECONDS);
	}

	@Override
	public void close()
	{
		// Nothing to kill if start was never called.
		if(process != null)
			process.destroyForcibly();
	}

	String read(String file) throws IOException
	{
		return new String(Files.readAllBytes(new File(dir, file).toPath()), "UTF-8");
	}

	void write(String file, String text) throws IOException
	{
		new File(dir, file).getParentFile().mkdirs();
		Files.write(new File(dir, file).toPath(), text.getBytes("UTF-8"));
	}

	/** Status and body of a request to the web server; a POST where {@code form} is given. */
	static String[] http(String url, String form) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + url).openConnection();
		c.setReadTimeout(5000);
		if(form != null)
		{
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// HttpURLConnection throws from getInputStream at status 400 and up, so those bodies come
		// from the error stream. That stream may be null, which gives an empty body.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for(int n; in != null && (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		return new String[] {String.valueOf(c.getResponseCode()), body.toString("UTF-8")};
	}

	static String[] get(String path) throws IOException
	{
		// 8107 is the plug-in's default port, as StartIT checks.
		return http("8107" + path, null);
	}

	/** Asks again until the answer contains {@code expected}: the web sees the server's state about a second late. */
	static String[] await(String url, String form, String expected) throws IOException
	{
		String[] reply = null;
		// Connection errors are retried as well, since the web server may not be up yet or may be
		// moving to another port.
		for(long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep())
		{
			try
			{
				reply = http(url, form);
				if((reply[0] + " " + reply[1]).contains(expected))
					return reply;
			}
			catch(IOException e)
			{
				reply = new String[] {"", e.toString()};
			}
		}
		fail("no \"" + expected + "\" from " + url + ", last: " + reply[0] + " " + reply[1]);
		return null;
	}

	/** Packs the compiled classes of a package of the tests and a plugin.yml into a plug-in jar in plugins/. */
	void addPlugin(String pkg, String yml) throws IOException
	{
		OutputStream file = new FileOutputStream(new File(dir, "plugins/" + pkg + ".jar"));
		try(JarOutputStream jar = new JarOutputStream(file))
		{
			jar.putNextEntry(new JarEntry("plugin.yml"));
			jar.write(yml.getBytes("UTF-8"));
			// The test classes must lie in a folder on disk for listFiles to find them.
			File classes = new File(getClass().getResource("/" + pkg).getPath());
			for(File c: classes.listFiles())
			{
				jar.putNextEntry(new JarEntry(pkg + "/" + c.getName()));
				jar.write(Files.readAllBytes(c.toPath()));
			}
		}
	}

	private static void sleep()
	{
		try
		{
			// Turns an interrupt into an unchecked exception so callers need no throws clause.
			Thread.sleep(200);
		}
		catch(InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
