/*
 * Runs a server plugin that sells and buys back numbered coin items for Vault money, with the
 * price kept in EnderCoinDB. onEnable validates the config, binds the economy, opens the database
 * and starts a timer that grows the price once per configured interval. The command handler then
 * routes buy, sell, info and help. Each coin carries a random ID in its display name and is
 * recorded in the database. A sale is honoured only when the name parses back to a stored ID, and
 * the sale deletes that ID.
 */
package com.valletia;

import java.security.SecureRandom;
import java.util.Date;

import net.md_5.bungee.api.ChatColor;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class EnderCoin extends JavaPlugin
{
	String spigotVersion = "";
	/**
	 * Major.minor server version; the sell-from-hand path reads it to choose between the 1.8 and
	 * later held-item calls.
	 */
	String spigotBaseVersion = "";
	EnderCoinDB db = null;
	
	// Config values
	String itemID = "";
	double baseValue = 0.0;
	int growthInterval = 0;
	double growthFactor = 0.0;
	int totalLimit = 0;
	/**
	 * Millisecond timestamps; nextGrowth is always lastGrowth plus growthInterval minutes and is
	 * recomputed only after a growth is stored.
	 */
	long lastGrowth = 0;
	long nextGrowth = 0;
	
	Material coinType = null;
	
	/**
	 * Static, so it is shared by every instance and set only by SetupEconomy.
	 */
	public static Economy econ = null;
	
	@Override
	public void onEnable()
	{
		// The steps run in order: config, then economy, then database, so any failure disables the
		// plugin before a connection is opened.
		this.saveDefaultConfig();
		this.db = null;
		
		spigotVersion = GetSpigotVersion();
		spigotBaseVersion = GetSpigotBaseVersion();
		
		if(!ReadAndVerifyConfig())
		{
			SendToConsole(ChatColor.RED + "Invalid config. Plugin has been disabled.");
			this.getServer().getPluginManager().disablePlugin(this);
			return;
		}
		
		//Setup economy
		if(!SetupEconomy())
		{
			SendToConsole(ChatColor.RED + "Vault was not found. Plugin has been disabled.");
			this.getServer().getPluginManager().disablePlugin(this);
			return;
		}
		
		// Create and setup the DB
		db = new EnderCoinDB();
		db.Connect(getDataFolder().toString());
		db.CreateTables();
		db.InitTables(baseValue);
		
		lastGrowth = db.GetLastGrowth();
		// Interval minutes become milliseconds, e.g. 60 gives 60 * 60 * 1000 = 3,600,000 ms after
		// the stored last growth.
		nextGrowth = lastGrowth + growthInterval * 60 * 1000L;
		
		// A value like "minecraft:ender_eye" becomes "ENDER_EYE" before the lookup; when no
		// Material matches, the fallback below is used.
		coinType = Material.getMaterial(itemID.toUpperCase().replaceFirst("^MINECRAFT:", ""));
		
		if(coinType == null)
		{
			// Set default if config is bad
			coinType = Material.EYE_OF_ENDER;
		}
		
		// Schedule the task
		new BukkitRunnable()
			{
				@Override
			    public void run()
			    {
					// A growth-factor of 0 passes config validation but switches growth off here.
					if(growthFactor > 0.0)
					{
				    	try
				    	{
				    		long now = new Date().getTime();
				    		
				    		if(now >= nextGrowth)
				    		{
					    		// With no coins outstanding no growth happens, and nextGrowth
					    		// stays in the past, so growth fires on the first check after a
					    		// coin exists.
					    		if(db.GetTotalCoinCount() > 0)
								{
					    	    	db.GrowCoin(growthFactor);
					    	    	lastGrowth = db.GetLastGrowth();
					    	    	nextGrowth = lastGrowth + growthInterval * 60 * 1000L;
								}
				    		}
				    	}
				    	catch(Exception e)
				    	{
				    		// Errors are only logged, so the timer keeps running and retries on
				    		// its next tick.
				    		SendToConsole(e.getMessage());
				    	}
					}
				}
			}.runTaskTimer(this, 0L, 600L); //30 seconds
	}
	
	@Override
	public void onDisable()
	{
		if(db != null)
		{
			db.Disconnect();
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		String cmd = command.getName();
		int argCount = args.length;
		
		if(!(cmd.equalsIgnoreCase("endercoin") || cmd.equalsIgnoreCase("ecoin")))
		{
			// Command does not match
			return false;
		}
		
		// Check for console (or any other sender that is not a player)
		if(!(sender instanceof Player))
		{
			// Non-players can only use info and help; any other argument gets no reply, yet true
			// is still returned so no usage text appears.
			if(argCount == 1)
			{
				if(args[0].equalsIgnoreCase("info"))
				{
					// /ecoin info
					SendReply(sender, GetCoinInfo());
				}
				else if(args[0].equalsIgnoreCase("help"))
				{
					// /ecoin help
					SendReply(sender, GetCoinHelp());
				}
			}
			else if(argCount == 0)
			{
				// /ecoin (help)
				SendReply(sender, GetCoinHelp());
			}
			
			return true;
		}
		
		// Command must have been sent by a player
		Player p = (Player)sender;
		
		// Read once here for the single-coin affordability check; BuyEnderCoins re-reads it after
		// each purchase.
		double balance = econ.getBalance(p);
		
		if(argCount > 0)
		{
			String firstArg = args[0];
			
			if(firstArg.toLowerCase().equals("buy"))
			{
				if(p.hasPermission("endercoin.buy"))
				{
					// Can buy
					if(p.getInventory().firstEmpty() == -1)
					{
						// Inventory full
						SendReply(sender, "&6You have no room for an EnderCoin!&r");
					}
					else if(balance < db.GetCurrentPrice())
					{
						// Can't afford
						SendReply(sender, "&6You don't have enough money!&r");
					}
					else if((totalLimit > 0) && (db.GetTotalCoinCount() >= totalLimit))
					{
						// Sold out
						SendReply(sender, "&6All EnderCoins are sold out!&r");
					}
					else if(argCount == 1)
					{
						// Purchase one
						double currentPrice = db.GetCurrentPrice();

						BuyEnderCoin(p, currentPrice);
						
						SendReply(sender, "&2Bought &61 &2EnderCoin for: &6$" + String.format("%.2f", currentPrice) + "&r");
					}
					else if(argCount == 2)
					{
						// Purchase muliple
						try
						{
							int amount = Integer.parseInt(args[1]);
							int bought;
							
							// Zero, negative or non-numeric amounts are ignored without a reply.
							if(amount > 0)
							{
								double currentPrice = db.GetCurrentPrice();
								
								bought = BuyEnderCoins(p, currentPrice, amount);
								
								// All coins in a batch cost the price read once before the loop,
								// e.g. 3 coins at 12.50 total 37.50.
								double total = currentPrice * bought;
								
								SendReply(sender, "&2Bought &6" + bought + " &2EnderCoins for: &6$" + String.format("%.2f", total) + "&r");
							}
						}
						catch(NumberFormatException e)
						{
							// Not an integer
						}
					}
				}
				else
				{
					// No permission
					NoPermission(sender);
				}
			}
			else if(firstArg.toLowerCase().equals("sell"))
			{
				if(p.hasPermission("endercoin.sell"))
				{
					// Can sell
					if(argCount == 1)
					{
						// Sell one from hand
						ItemStack item = null;
						
						if(spigotBaseVersion.equals("1.8"))
						{
							item = p.getInventory().getItemInHand();
						}
						else
						{
							item = p.getInventory().getItemInMainHand();
						}
						
						if((item == null) || (item.getType() == Material.AIR))
						{
							// Not holding an item
							SendReply(sender, "&6You must be holding an EnderCoin!&r");
						}
						else
						{
							String coinID = GetCoinID(item);
							
							if(IsCoinValid(coinID))
							{
								// Valid coin
								p.getInventory().remove(item);
								
								double currentPrice = db.GetCurrentPrice();
								
								econ.depositPlayer(p, currentPrice);
								
								db.RemoveCoin(coinID);
								
								SendReply(sender, "&2Sold &61 &2EnderCoin for: &6$" + String.format("%.2f", currentPrice) + "&r");
							}
							else
							{
								// Coin invalid
								SendReply(sender, "&6Not a valid EnderCoin!&r");
							}
						}
					}
					else if((argCount == 2) && (args[1].equalsIgnoreCase("all")))
					{
						// Sell multiple from inventory
						double currentPrice = db.GetCurrentPrice();
						
						// Every coin is paid at the single price read above.
						int sold = SellAllEnderCoins(p, currentPrice);
						
						double total = currentPrice * sold;
						
						if(sold > 0)
						{
							SendReply(sender, "&2Sold &6" + sold + " &2EnderCoins for: &6$" + String.format("%.2f", total) + "&r");
						}
						else
						{
							SendReply(sender, "&6You have no EnderCoins to sell!&r");
						}
					}
				}
				else
				{
					// No permission
					NoPermission(sender);
				}
			}
			else if(firstArg.toLowerCase().equals("info"))
			{
				// /endercoin info
				if(p.hasPermission("endercoin.info"))
				{
					SendReply(sender, GetCoinInfo());
				}
				else
				{
					// No permission
					NoPermission(sender);
				}
			}
			else if(firstArg.toLowerCase().equals("help"))
			{
				// /endercoin help
				SendReply(sender, GetCoinHelp());
			}
		}
		else if(argCount == 0)
		{
			// /endercoin (help)
			SendReply(sender, GetCoinHelp());
		}
		
		return true;
	}
	
	/**
	 * Returns false if Vault is not loaded or no Economy provider is registered, and onEnable
	 * disables the plugin on either case.
	 */
	private boolean SetupEconomy()
	{
		if (getServer().getPluginManager().getPlugin("Vault") == null)
		{
			return false;
		}
		
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		
		if (rsp == null)
		{
		    return false;
		}
		
		econ = rsp.getProvider();
		
		return econ != null;
	}

	private boolean ReadAndVerifyConfig()
	{
		// Missing numeric keys default to -1, which the checks below reject; total-limit defaults
		// to 0, which means no limit.
		itemID = this.getConfig().getString("coin-type", "minecraft:ender_eye");
		baseValue = this.getConfig().getDouble("base-value", -1.0);
		growthInterval = this.getConfig().getInt("growth-interval", -1);
		growthFactor = this.getConfig().getDouble("growth-factor", -1.0);
		totalLimit = this.getConfig().getInt("total-limit", 0);
		
		if(itemID.length() == 0)
		{
			itemID = "";
			SendToConsole("Bad config value for coin-type. Check config.yml");
			return false;
		}
		
		// Validation stops at the first bad value and resets only that field.
		if(baseValue <= 0.0)
		{
			baseValue = 0.0;
			SendToConsole("Bad config value for base-value. Check config.yml");
			return false;
		}
		
		if(growthInterval < 1)
		{
			growthInterval = 0;
			SendToConsole("Bad config value for growth-interval. Check config.yml");
			return false;
		}
		
		if(growthFactor < 0.0)
		{
			growthFactor = 0.0;
			SendToConsole("Bad config value for growth-factor. Check config.yml");
			return false;
		}
		
		if(totalLimit < 0)
		{
			totalLimit = 0;
			SendToConsole("Bad config value for total-limit. Check config.yml");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Draws until the database reports the ID unused, so two coins never share an ID in the
	 * database.
	 */
	private String GenerateUniqueID()
	{
		String id = "";
		
		do
		{
			id = GenerateID();
		}
		while(db.IDExists(id));
		
		return id;
	}
	
	private String GenerateID()
	{
		// Three random bytes give 16,777,216 possible IDs.
		byte[] id = new byte[3]; // 6 characters long
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(id);
		
		return DBSUtils.BytesToHexString(id);
	}
	
	/**
	 * GetCoinID rebuilds this same name to check a coin, so a change to this format must be
	 * matched there.
	 */
	private ItemStack CreateCoinItem(String coinID)
	{
		// Let the buyer know of this ID with a nice item in their inventory
		ItemStack ecoin = new ItemStack(coinType);
		ItemMeta meta = ecoin.getItemMeta();
		String name = DBSUtils.Colorize("&2EnderCoin&r &6" + coinID + "&r");
		meta.setDisplayName(name); //&2EnderCoin&r &6ID&r
		ecoin.setItemMeta(meta);
		
		return ecoin;
	}
	
	private void BuyEnderCoin(Player p, double currentPrice)
	{
		String playerUUID = p.getUniqueId().toString();
		
		// Money is withdrawn before the ID is generated and stored.
		econ.withdrawPlayer(p, currentPrice);
		
		// Generate random ID
		String newCoinID = GenerateUniqueID();
		
		db.AddNewCoin(newCoinID, playerUUID);
		
		p.getInventory().addItem(CreateCoinItem(newCoinID));
	}

	/**
	 * Precondition: the caller has already checked room, funds and the limit for the first coin.
	 * Each pass buys one coin and then stops on the requested amount, a full inventory, a balance
	 * below the price or a reached limit. E.g. amount 5 with money for 3 returns 3.
	 */
	private int BuyEnderCoins(Player p, double currentPrice, int amount)
	{
		boolean canBuy = true;
		int bought = 0;
		double balance = 0.0;
		
		do
		{
			BuyEnderCoin(p, currentPrice);
			
			balance = econ.getBalance(p);
			
			if(++bought == amount)
		    {
		    	// Reached the amount specified
		    	canBuy = false;
		    }
		    else if(p.getInventory().firstEmpty() == -1)
		    {
		    	// Full inventory
		    	canBuy = false;
		    }
		    else if(balance < currentPrice)
		    {
		    	// Not enough money
		    	canBuy = false;
		    }
		    
		    // Checked apart from the else-if chain so that selling out ends the loop even when
		    // another condition was also met.
		    if((totalLimit > 0) && (db.GetTotalCoinCount() >= totalLimit))
		    {
		    	// Sold out
		    	canBuy = false;
		    }
		    
		}while(canBuy);
		
		return bought;
	}
	
	private int SellAllEnderCoins(Player p, double currentPrice)
	{
		int sold = 0;
		// Iterates over the contents array read at the start; removals go through the live
		// inventory.
		ItemStack[] inv = p.getInventory().getContents();
		ItemStack item;
		String coinID;
		
		for(int i = 0; i < inv.length; i++)
		{
			item = inv[i];
			
			if((item != null) && (item.getType() != Material.AIR))
			{
				// Has item
				coinID = GetCoinID(item);
				
				if(IsCoinValid(coinID))
				{
					// Valid coin
					p.getInventory().remove(item);
					
					econ.depositPlayer(p, currentPrice);
					
					db.RemoveCoin(coinID);
					sold++;
				}
			}
		}
		
		return sold;
	}

	/**
	 * An empty ID means the name did not parse, and it skips the database lookup.
	 */
	private boolean IsCoinValid(String coinID)
	{
		boolean isValid = false; //Default invalid
		
		if((coinID.length() > 0) && (db.IDExists(coinID)))
		{
			isValid = true;
		}
		
		return isValid;
	}
	
	/**
	 * Callers pass only non-air items. A name like "§2EnderCoin§r §6a1b2c3§r" strips to "EnderCoin
	 * a1b2c3", which splits into exactly two parts and yields "a1b2c3".
	 */
	private String GetCoinID(ItemStack ecoin)
	{
		String name = ecoin.getItemMeta().getDisplayName(); // &2EnderCoin&r &6ID&r
		
		if((name != null) && (name.length() > 0) && (name.contains("EnderCoin")))
		{
			String[] parts;
			
			name = name.replaceAll("§[0-9abcdefklmnor]", "");
			
			parts = name.split(" ");
			
			// The whole name, colours included, must be the one the coin was made with: an anvil cannot write colours
			if((parts.length == 2) && (parts[0].equals("EnderCoin"))
				&& (ecoin.getItemMeta().getDisplayName().equals(CreateCoinItem(parts[1]).getItemMeta().getDisplayName())))
			{
				// EnderCoin coin
				return parts[1];
			}
		}
		
		return "";
	}
	
	private void NoPermission(CommandSender sender)
	{
		SendReply(sender, "&4No permission&r");
	}
		
	/**
	 * Console replies lose their & colour codes and start on a new line, so multi-line text does
	 * not begin after the console's log prefix.
	 */
	private void SendReply(CommandSender sender, String message)
	{	
		if(sender instanceof ConsoleCommandSender)
		{
			// Console
			message = message.replaceAll("&[0-9abcdefklmnor]", ""); // Remove color formatting
			
			message = "\n" + message;
		}
		
		sender.sendMessage(DBSUtils.Colorize(message));
	}
	
	public static void SendToConsole(String message)
	{
		Bukkit.getConsoleSender().sendMessage("[EnderCoin] " + message);
	}

	/**
	 * Expected price adds growthFactor once per outstanding coin, e.g. current 10.00 with 5 coins
	 * and factor 0.5 gives 12.50.
	 */
	private String GetCoinInfo()
	{
		double current = db.GetCurrentPrice();
		int total = db.GetTotalCoinCount();
		
		double expected = DBSUtils.RoundDouble(current + (total * growthFactor), 2);
		
		String info = "&2Current price: &6$" + String.format("%.2f", current) + "\n";
		info += "&2Expected price: &6$" + String.format("%.2f", expected) + "\n";
		info += "&2EnderCoins: &6";
		
		// A limit of 0 shows only the count; otherwise the count is shown against the limit.
		if(totalLimit == 0)
		{
			info += total + "&r";
		}
		else
		{
			info += total + " / " + totalLimit + "&r";
		}
		 
		return info;
	}
	
	private String GetCoinHelp()
	{
		String help = "&6-- &2EnderCoin &6--\n";
		help += "&6/ecoin\n";
		help += "&6/endercoin help&r - &2Show available commands\n";
		help += "&6/endercoin buy&r - &2Buy one EnderCoin\n";
		help += "&6/endercoin buy [num]&r - &2Buy multiple EnderCoins\n";
		help += "&6/endercoin sell&r - &2Sell from hand\n";
		help += "&6/endercoin sell all&r - &2Sell all from inventory\n";
		help += "&6/endercoin info&r - &2View information";
		
		return help;
	}
	
	/**
	 * Keeps the leading digits and dots, e.g. "1.7.9-R0.1-SNAPSHOT" gives "1.7.9".
	 */
	private String GetSpigotVersion() //e.g. 1.7.9-R0.1-SNAPSHOT
	{
		String version = this.getServer().getBukkitVersion();
		
		return version.replaceFirst("^([0-9.]+).*?$", "$1");
	}
	
	/**
	 * Keeps the first two numbers, e.g. "1.7.9" gives "1.7" and "1.12.2" gives "1.12".
	 */
	private String GetSpigotBaseVersion() //e.g. 1.7.9
	{
		String version = GetSpigotVersion();
		
		return version.replaceFirst("^([0-9]+.[0-9]+).*?$", "$1");
	}
}
