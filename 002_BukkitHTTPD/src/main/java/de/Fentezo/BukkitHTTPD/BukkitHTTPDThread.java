package de.Fentezo.BukkitHTTPD;

import java.util.ArrayList;
import java.util.Collections;

public class BukkitHTTPDThread implements Runnable
{
	private final RAM ram;
	
	public BukkitHTTPDThread(RAM ram)
	{
		this.ram = ram;
	}

	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				Thread.sleep(5000);
			}
			catch(InterruptedException ex)
			{
				return;
			}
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
			while(pl.size() > i)
				pl.remove(i);
			String[] equil = new String[]{String.valueOf(ram.players.size()), String.valueOf(ram.maxPlayers), ram.serverName, ram.serverHost, ram.color};
			ram.lock.set(false);
			ImageCreator.main(equil, pl);
		}
	}
}
