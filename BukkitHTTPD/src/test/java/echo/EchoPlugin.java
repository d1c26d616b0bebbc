package echo;

import java.util.Arrays;
import java.util.Properties;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import de.Fentezo.BukkitHTTPD.BukkitHTTPD_API;
import de.Fentezo.BukkitHTTPD.Function;

/**
 * Another plug-in, as the tests pack it: it offers the web function "echo", and the command
 * "echo replace" or "echo remove" swaps or removes it; "echo fail" adds a function "fail" whose refresh throws.
 */
public class EchoPlugin extends JavaPlugin implements CommandExecutor
{
	/**
	 * Written on the server thread by onBukkitExecute and read on web threads.
	 */
	private volatile String thread = "no thread";

	@Override
	public void onEnable()
	{
		// The function is offered only when BukkitHTTPD is set up.
		if(BukkitHTTPD_API.isInitialized())
			BukkitHTTPD_API.addFunction("echo", new Function()
			{
				@Override
				public void onBukkitExecute()
				{
					thread = Thread.currentThread().getName();
				}

				@Override
				public String onHTTPDExecute(Properties parms, String[] args, String ip)
				{
					return Arrays.toString(args) + " x=" + parms.getProperty("x") + " ip=" + ip + " on " + thread;
				}
			});
		getCommand("echo").setExecutor(this);
	}

	@Override
	public void onDisable()
	{
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		// Expects one argument. Any word other than replace or fail removes echo.
		if(args[0].equals("replace"))
			BukkitHTTPD_API.replaceFunction("echo", new Function()
			{
				@Override
				public String onHTTPDExecute(Properties parms, String[] args, String ip)
				{
					return "replaced";
				}
			});
		else if(args[0].equals("fail"))
			BukkitHTTPD_API.addFunction("fail", new Function()
			{
				@Override
				public void onBukkitExecute()
				{
					// RAMFiller catches this and leaves "fail" off the web.
					throw new IllegalStateException("fail");
				}
			});
		else
			BukkitHTTPD_API.removeFunction("echo");
		sender.sendMessage("echo " + args[0] + " done");
		return true;
	}
}
