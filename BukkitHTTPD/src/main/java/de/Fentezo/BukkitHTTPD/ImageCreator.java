/*
 * Renders the status banner: run copies the player count, maximum players, server name, host,
 * colour and up to ten shuffled plugin names from RAM under ram.lock, then draw paints them onto
 * BukkitHTTPD.jpg from wwwDir and writes image.png there.
 */
package de.Fentezo.BukkitHTTPD;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * Draws the banner image.png; the plugin schedules it to run every BannerRefresh seconds
 */
public class ImageCreator implements Runnable {
	public static BukkitHTTPD bukkithttpd;

	public ImageCreator(BukkitHTTPD plugin) {
		bukkithttpd = plugin;
	}

	@Override
	public void run() {
		RAM ram = bukkithttpd.ram;
		while(!ram.lock.compareAndSet(false, true));
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayList<String> pl = (ArrayList)ram.plugins.clone();
		Collections.shuffle(pl);
		int pnumber = pl.size();
		if(pnumber > 10)
			pnumber = 10;
		int i;
		for(i=0;i<pnumber;i++)
		{
			String plugin = pl.get(i);
			if(plugin.length() > 15)
				pl.set(i, plugin.substring(0, 15));
		}
		// Drops every name past the first ten, with names already cut to 15 characters.
		while(pl.size() > i)
			pl.remove(i);
		String[] texts = new String[]{String.valueOf(ram.players.size()), String.valueOf(ram.maxPlayers), ram.serverName, ram.serverHost, ram.color};
		// Released before drawing, so image file I/O happens outside the lock.
		ram.lock.set(false);
		ImageCreator.draw(texts, pl);
	}
	
	public static int[] getRGB(String rgb) {
		int[] ret = new int[3];
		rgb = rgb.toUpperCase();
		for (int i = 0; i < 3; i++) {
			ret[i] = hexToInt(rgb.charAt(i * 2), rgb.charAt(i * 2 + 1));
		}
		return ret;
	}
	
	/**
	 * Digits map by subtracting 48 and upper-case letters by subtracting 55, so 'F','F' gives
	 * 15*16+15 = 255; getRGB upper-cases first, so "ff8800" yields 255,136,0.
	 */
	public static int hexToInt(char high, char low) {
		int x = (high < 'A') ? high - 48 : (high - 55);
		int y = (low < 'A') ? low - 48 : (low - 55);
		return x * 16 + y;
	}

	public static void draw(String[] texts, ArrayList<String> plugins) {
		BufferedImage bi = null;
		try {
			bi = ImageIO.read(new File(BukkitHTTPD.wwwDir, "BukkitHTTPD.jpg"));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		String s = "Players: " + texts[0] + "/" + texts[1];
		String h1 = texts[2];
		String s2 = "IP: " + texts[3];
		String color = texts[4];

		int[] colors = getRGB(color);

		Graphics g = bi.createGraphics();

		Font pnt = new Font("Arial", Font.PLAIN, 12);

		Font fnt = new Font("Arial", Font.BOLD, 15);

		Font hnt = new Font("Arial", Font.BOLD, 20);

		g.setColor(new Color(colors[0], colors[1], colors[2]));
		g.setFont(hnt);
		g.drawString(h1, 20, 25);
		g.setFont(fnt);
		g.drawString(s, 20, 45);
		g.drawString(s2, 20, 65);
		//Now Plugins
		g.setFont(pnt);
		Integer Y = 20;
		Integer X = 300;
		Integer drawn = 0;
		for(String writeout:plugins){
			// Names 1–5 go in a column at x 300 and names 6–10 in one at x 430, each starting at y
			// 20 and stepping 12 pixels.
			if(drawn == 5){
				X = 430;
				Y = 20;
			}
			g.drawString(writeout, X, Y);
			drawn++;
			Y = Y + 12;
		}
		try (FileOutputStream out = new FileOutputStream(new File(BukkitHTTPD.wwwDir, "image.png"))) {
			ImageIO.write(bi, "png", out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
