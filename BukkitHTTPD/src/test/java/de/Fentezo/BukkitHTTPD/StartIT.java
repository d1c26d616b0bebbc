/*
 * Integration tests of a first start without settings. They check that the default configuration
 * is written and its site served, that the configuration is saved again at stop, and that the
 * banner is drawn. banner and pixels are also used by SettingsIT.
 */
package de.Fentezo.BukkitHTTPD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class StartIT
{
	private ServerRun run;

	@After
	public void close()
	{
		run.close();
	}

	@Test
	public void startWritesDefaultsServesTheSiteAndSavesAtStop() throws Exception
	{
		run = new ServerRun();
		run.start();
		String yml = run.read("plugins/BukkitHTTPD.yml");
		assertTrue(yml, yml.contains("Port: 8107") && yml.contains("Directory: plugins/BukkitHTTPD"));
		assertTrue(new File(run.dir, "plugins/BukkitHTTPD.sav").isFile());
		assertArrayEquals(new String[] {"200", run.read("plugins/BukkitHTTPD/index.html")}, ServerRun.get("/"));
		assertArrayEquals(new String[] {"404", run.read("plugins/BukkitHTTPD/error/404.html")}, ServerRun.get("/missing.html"));
		run.send("join Steve", "Steve joined the game.");
		run.send("chat Steve hi", "<Steve> hi");
		// Deleted before stop, so finding it afterwards shows that stopping writes it again.
		new File(run.dir, "plugins/BukkitHTTPD.yml").delete();
		run.stop();
		assertTrue(run.read("plugins/BukkitHTTPD.yml").contains("Port: 8107"));
	}

	@Test
	public void bannerIsDrawnOnTheBackground() throws Exception
	{
		run = new ServerRun();
		run.start();
		BufferedImage banner = banner(run, "plugins/BukkitHTTPD/image.png");
		assertTrue(banner.getWidth() == 560 && banner.getHeight() == 80);
		assertTrue("name, players and IP", pixels(banner, 0, 280, 0x000000) > 100);
		// Columns 300 to 559, the right part of the 560-pixel-wide banner.
		assertTrue("plug-ins", pixels(banner, 300, 560, 0x000000) > 50);
	}

	static BufferedImage banner(ServerRun run, String file) throws Exception
	{
		File png = new File(run.dir, file);
		// Polls up to 100 times at 200 ms for the file, then waits 500 ms more before reading it.
		for(int i = 0; i < 100 && !png.exists(); i++)
			Thread.sleep(200);
		Thread.sleep(500);
		return ImageIO.read(png);
	}

	/** How many pixels between the columns x0 and x1 are of about the colour rgb. */
	static int pixels(BufferedImage image, int x0, int x1, int rgb) throws IOException
	{
		int n = 0;
		for(int x = x0; x < x1; x++)
			for(int y = 0; y < image.getHeight(); y++)
			{
				// Distance is the sum of the absolute differences of the blue, green and red
				// bytes, with alpha ignored: 0xFF8000 against 0xFF8800 gives 8, which is under 60,
				// so it counts.
				int p = image.getRGB(x, y), d = 0;
				for(int shift = 0; shift < 24; shift += 8)
					d += Math.abs((p >> shift & 0xFF) - (rgb >> shift & 0xFF));
				if(d < 60)
					n++;
			}
		return n;
	}
}
