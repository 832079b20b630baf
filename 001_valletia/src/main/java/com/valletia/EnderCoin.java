/*
 * Sells players coins for Vault money and buys them back at the current price. Each coin is an eye
 * of ender named with a random ID that is stored through EnderCoinDB. onEnable reads and checks
 * config.yml, hooks Vault, opens the database and starts a 30-second task that calls GrowCoin once
 * the growth interval has passed. onCommand then routes /endercoin and /ecoin to buy, sell, info
 * and help. A coin is accepted only if its display name rebuilds exactly from its ID and that ID
 * is found in the database. The timer and onEnable share lastGrowth and nextGrowth.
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

public class EnderCoin extends JavaPlugin {

    /**
     * Filled in onEnable from the server's Bukkit version string.
     */
    String spigotVersion = "";
    String spigotBaseVersion = "";
    EnderCoinDB db = null;
    /**
     * Set by ReadAndVerifyConfig. growthInterval is in minutes, and a totalLimit of 0 means no cap
     * on the number of coins.
     */
    double baseValue = 0.0;
    int growthInterval = 0;
    double growthFactor = 0.0;
    int totalLimit = 0;
    /**
     * Epoch milliseconds of the last growth, as stored in the database, and the time the next one
     * is due.
     */
    long lastGrowth = 0;
    long nextGrowth = 0;

    /**
     * Vault economy provider found by SetupEconomy; every balance read and change in this class
     * goes through it.
     */
    public static Economy econ = null;

    public void onEnable() {
        saveDefaultConfig(); //creates config.yml from internal default
        db = null;
        spigotVersion = GetSpigotVersion();
        spigotBaseVersion = GetSpigotBaseVersion();
        // Config and Vault are checked before the database is opened, so a disabled plugin leaves
        // db null and onDisable skips Disconnect.
        if (!ReadAndVerifyConfig()) {
            SendToConsole(ChatColor.RED + "Invalid config. Plugin has been disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        if(!SetupEconomy()) {
            SendToConsole(ChatColor.RED + "Vault was not found. Plugin has been disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        db = new EnderCoinDB();
        db.Connect(getDataFolder().toString());
        db.CreateTables();  
        db.InitTables(baseValue);
        lastGrowth = db.GetLastGrowth();
        // Converts minutes to milliseconds: a growth-interval of 60 puts the next growth 3,600,000
        // ms after the last one.
        nextGrowth = lastGrowth + (growthInterval * 60 * 1000L);
        new BukkitRunnable() {
            @Override
            public void run() {
                // A growth-factor of 0 passes the config check but turns growth off entirely.
                if (growthFactor > 0) {
                    try {
                        long now = new Date().getTime();
                        // Growth waits until at least one coin exists. Because the task runs only
                        // every 30 seconds, growth can fire up to that long after nextGrowth.
                        if (now >= nextGrowth && db.GetTotalCoinCount() > 0) {
                            db.GrowCoin(growthFactor);
                            // The next due time is based on the growth time read back from the
                            // database, not on now.
                            lastGrowth = db.GetLastGrowth();
                            nextGrowth = lastGrowth + (growthInterval * 60 * 1000L);
                        }
                    }
                    catch(Exception e) {
                        SendToConsole(e.getMessage());
                    }
                }
            }
          }.runTaskTimer(this, 0, 600); //no delay, then every 600 ticks (30 seconds)
    }

    public void onDisable() {
        if (db != null) {
            db.Disconnect();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String cmd = command.getName();
        int argCount = args.length;
        if (cmd.equalsIgnoreCase("endercoin") || cmd.equalsIgnoreCase("ecoin"))
        {
            // Console senders may use only info and help; any other arguments get no reply.
            if (!(sender instanceof Player)) {
                if (argCount == 1) {
                    if (args[0].equalsIgnoreCase("info")) {
                        SendReply(sender, GetCoinInfo());
                    }
                    else if (args[0].equalsIgnoreCase("help")) {
                        SendReply(sender, GetCoinHelp());
                    }
                } 
                else if (argCount == 0) {
                    SendReply(sender, GetCoinHelp());
                }
            } 
            else {
                Player p = (Player)sender;
                // The balance is read once here, and the buy checks below compare it with the
                // current price.
                double balance = econ.getBalance(p);
                if (argCount > 0) {
                    String firstArg = args[0];
                    if (firstArg.toLowerCase().equals("buy")) {
                        if (p.hasPermission("endercoin.buy")) {
                            // These checks run once, before any purchase, and cover the first
                            // coin; BuyEnderCoins rechecks after each coin it buys.
                            if (p.getInventory().firstEmpty() == -1) {
                                SendReply(sender, "&6You have no room for an EnderCoin!&r");
                            }
                            else if (balance < db.GetCurrentPrice()) {
                                SendReply(sender, "&6You don't have enough money!&r");
                            }
                            else if (totalLimit > 0 && db.GetTotalCoinCount() >= totalLimit) {
                                SendReply(sender, "&6All EnderCoins are sold out!&r");
                            }
                            else {
                                // More than two arguments pass the checks but buy nothing.
                                if (argCount == 1) {
                                    double currentPrice = db.GetCurrentPrice();
                                    BuyEnderCoin(p, currentPrice);
                                    SendReply(sender, "&2Bought &61 &2EnderCoin for: &6$" + String.format("%.2f", currentPrice) +"&r");
                                } else if (argCount == 2) {
                                    try {
                                        int amount = Integer.parseInt(args[1]);
                                        // Zero, negative and non-numeric amounts are ignored
                                        // without any reply.
                                        if (amount > 0) {
                                            double currentPrice = db.GetCurrentPrice();
                                            int bought = BuyEnderCoins(p, currentPrice, amount);
                                            // Every coin bought by one command costs the price
                                            // read before the loop.
                                            double total = currentPrice * bought;
                                            SendReply(sender, "&2Bought &6" + bought + " &2EnderCoins for: &6$" + String.format("%.2f", total) +"&r");
                                        }
                                    }
                                    catch(NumberFormatException e) {
                                        //Do nothing
                                    }
                                }
                            }
                        }
                        else {
                            NoPermission(sender);
                        }
                    }
                    else if (firstArg.toLowerCase().equals("sell")) {
                        if (p.hasPermission("endercoin.sell")) {
                            if (argCount == 1) {
                                ItemStack item = null;
                                // Servers whose base version is 1.8 use the older getItemInHand
                                // call; all others read the main hand.
                                if (spigotBaseVersion.equals("1.8")) {
                                    item = p.getInventory().getItemInHand();
                                }
                                else {
                                    item = p.getInventory().getItemInMainHand();
                                }
                                // Only eyes of ender are examined; any other item, or an empty
                                // hand, gets the holding message.
                                if (item != null && item.getType() == Material.EYE_OF_ENDER) {
                                    String coinID = GetCoinID(item);
                                    if (IsCoinValid(coinID)) {
                                        // The item is taken, the player is paid the current price,
                                        // and then the coin's ID is removed from the database.
                                        p.getInventory().remove(item);
                                        double currentPrice = db.GetCurrentPrice();
                                        econ.depositPlayer(p, currentPrice);
                                        db.RemoveCoin(coinID);
                                        SendReply(sender, "&2Sold &61 &2EnderCoin for: &6$" + String.format("%.2f", currentPrice) +"&r");
                                    }
                                    else {
                                        SendReply(sender, "&6Not a valid EnderCoin!&r");
                                    }
                                }
                                else {
                                    SendReply(sender, "&6You must be holding an EnderCoin!&r");
                                }
                            }
                            else if (argCount == 2 && args[1].equalsIgnoreCase("all")){
                                double currentPrice = db.GetCurrentPrice();
                                int sold = SellAllEnderCoins(p, currentPrice);
                                double total = currentPrice * sold;
                                if (sold > 0) {
                                    SendReply(sender, "&2Sold &6" + sold + " &2EnderCoins for: &6$" + String.format("%.2f", total) +"&r");
                                }
                                else {
                                    SendReply(sender, "&6You have no EnderCoins to sell!&r");
                                }
                            }
                        }
                        else {
                            NoPermission(sender);
                        }
                    }
                    else if (firstArg.toLowerCase().equals("info")) {
                        // Players need endercoin.info, while the console branch above shows info
                        // with no permission check; help needs no permission anywhere.
                        if (p.hasPermission("endercoin.info")) {
                            SendReply(sender, GetCoinInfo());
                        }
                        else {
                            NoPermission(sender);
                        }
                    }
                    else if (firstArg.toLowerCase().equals("help")) {
                        SendReply(sender, GetCoinHelp());
                    }
                } 
                else if (argCount == 0) {
                    SendReply(sender, GetCoinHelp());
                }
            }
            // Returns true for both command names even when the arguments match nothing, so Bukkit
            // does not print the command's usage text.
            return true;
        }
        return false;
    }

    private boolean SetupEconomy() {
        // Needs both the Vault plugin and a registered Economy provider; if either is missing,
        // onEnable disables the plugin.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    private boolean ReadAndVerifyConfig() {
        // Defaults of -1 make a missing base-value, growth-interval or growth-factor fail the
        // checks below. A missing total-limit defaults to 0, meaning no limit. Checking stops at
        // the first bad value.
        baseValue = getConfig().getDouble("base-value", -1);
        growthInterval = getConfig().getInt("growth-interval", -1);
        growthFactor = getConfig().getDouble("growth-factor", -1);
        totalLimit = getConfig().getInt("total-limit", 0);
        if (baseValue <= 0) {
            baseValue = 0;
            SendToConsole("Bad config value for base-value. Check config.yml");
            return false;
        }
        if (growthInterval < 1) {
            growthInterval = 0;
            SendToConsole("Bad config value for growth-interval. Check config.yml");
            return false;
        }
        if (growthFactor < 0) {
            growthFactor = 0;
            SendToConsole("Bad config value for growth-factor. Check config.yml");
            return false;
        }
        if (totalLimit < 0) {
            totalLimit = 0;
            SendToConsole("Bad config value for total-limit. Check config.yml");
            return false;
        }
        return true;
    }

    /**
     * Draws random IDs until it finds one that the database does not already hold.
     */
    private String GenerateUniqueID() {
        String id;
        do {
            id = GenerateID();
        }
        while (db.IDExists(id));
        return id;
    }
    
    private String GenerateID() {
        // Three random bytes give six uppercase hex characters, such as "0FA31C", out of
        // 16,777,216 possible IDs.
        byte[] id = new byte[3];
        new SecureRandom().nextBytes(id);
        return DBSUtils.BytesToHexString(id);
    }

    /**
     * The coin is marked only by its coloured display name; GetCoinID must rebuild this same name
     * from the ID for the coin to be accepted.
     */
    private ItemStack CreateCoinItem(String coinID) {
        ItemStack ecoin = new ItemStack(Material.EYE_OF_ENDER);
        ItemMeta meta = ecoin.getItemMeta();
        String name = DBSUtils.Colorize("&2EnderCoin&r &6"+coinID+"&r");
        meta.setDisplayName(name);
        ecoin.setItemMeta(meta);
        return ecoin;
    }

    private void BuyEnderCoin(Player p, double currentPrice) {
        String playerUUID = p.getUniqueId().toString();
        // Money is taken first; then an ID is drawn, stored against the buyer's UUID, and the item
        // is added. onCommand has already checked that a slot is free.
        econ.withdrawPlayer(p, currentPrice);
        String newCoinID = GenerateUniqueID();
        db.AddNewCoin(newCoinID, playerUUID);
        p.getInventory().addItem(CreateCoinItem(newCoinID));
    }

    private int BuyEnderCoins(Player p, double currentPrice, int amount) {
        boolean canBuy = true;
        int bought = 0;
        double balance = 0;
        // A do-while loop, so at least one coin is always bought, relying on onCommand's checks
        // for that first coin. Example: balance 250, price 100, amount 5. After one coin 150
        // remains; after two, 50 is below 100, so 2 are bought.
        do {
            BuyEnderCoin(p, currentPrice);
            balance = econ.getBalance(p);
            if (++bought == amount || p.getInventory().firstEmpty() == -1 || balance < currentPrice) {
                canBuy = false;
            }
            if (totalLimit > 0 && db.GetTotalCoinCount() >= totalLimit) {
                canBuy = false;
            }
        }
        while (canBuy);
        return bought;
    }

    private int SellAllEnderCoins(Player p, double currentPrice) {
        int sold = 0;
        // Each eye of ender with a valid coin name is removed, paid for at the same price and
        // dropped from the database; other items are skipped.
        ItemStack[] inv = p.getInventory().getContents(); 
        for(int i=0; i<inv.length; i++) {
            if (inv[i] != null && inv[i].getType() == Material.EYE_OF_ENDER) {
                String coinID = GetCoinID(inv[i]);
                if (IsCoinValid(coinID)) {
                    p.getInventory().remove(inv[i]);
                    econ.depositPlayer(p, currentPrice);
                    db.RemoveCoin(coinID);
                    sold++;
                }
            }
        }
        return sold;
    }

    private boolean IsCoinValid(String coinID) {
        boolean isValid = false;
        // The empty string that GetCoinID returns for a non-coin is rejected without a database
        // lookup.
        if (coinID.length() > 0) {
            if (db.IDExists(coinID)) {
                isValid = true;
            }
        }
        return isValid;
    }

    private String GetCoinID(ItemStack ecoin) {
        String name = ecoin.getItemMeta().getDisplayName();
        if (name != null && name.length() > 0) {
            // Example: "§2EnderCoin§r §6A1B2C3§r" loses its colour codes and becomes "EnderCoin
            // A1B2C3", which splits into the two parts checked below.
            name = name.replaceAll("§[0-9abcdefklmnor]", "");
            String[] parts = name.split(" ");
            // The whole name, colours included, must be the one the coin was made with: an anvil cannot write colours.
            if (parts.length == 2 && parts[0].equals("EnderCoin")
                    && ecoin.getItemMeta().getDisplayName().equals(CreateCoinItem(parts[1]).getItemMeta().getDisplayName())) {
                return parts[1];
            }
        }
        return "";
    }

    private void NoPermission(CommandSender sender) {
        SendReply(sender, "&4No permission&r");
    }

    private void SendReply(CommandSender sender, String message) {
        // Console replies drop the &-codes instead of colouring them, and start on a fresh line so
        // multi-line texts such as help line up.
        if (sender instanceof ConsoleCommandSender) {
            message = message.replaceAll("&[0-9abcdefklmnor]", "");
            message = "\n"+message;
        }
        sender.sendMessage(DBSUtils.Colorize(message));
    }

    public static void SendToConsole(String message) {
        // Static, so DatabaseLink can log through it too; the text is sent as given, without
        // Colorize.
        Bukkit.getConsoleSender().sendMessage("[EnderCoin] "+message);
    }

    private String GetCoinInfo() {
        double current = db.GetCurrentPrice();
        int total = db.GetTotalCoinCount();
        // Adds growthFactor once per existing coin, rounded to cents: price 10.00 with 5 coins and
        // a factor of 0.5 gives 12.50.
        double expected = DBSUtils.RoundDouble(current + (total * growthFactor), 2);
        String info = "&2Current price: &6$" + String.format("%.2f", current) +"\n";
        info += "&2Expected price: &6$" + String.format("%.2f", expected) +"\n";
        info += "&2EnderCoins: &6";
        // A totalLimit of 0 shows just the coin count; any other limit shows count / limit.
        if (totalLimit == 0) {
            info += total + "&r";
        }
        else {
            info += total + " / " + totalLimit + "&r";
        }
        return info;
    }

    private String GetCoinHelp() {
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

    private String GetSpigotVersion() {
        // Keeps the leading digits and dots of the Bukkit version, so "1.12.2-R0.1-SNAPSHOT"
        // becomes "1.12.2".
        String version = getServer().getBukkitVersion();
        return version.replaceFirst("^([0-9.]+).*?$", "$1");
    }

    private String GetSpigotBaseVersion() {
        String version = GetSpigotVersion();
        // Keeps the first two version numbers: "1.12.2" gives "1.12" and "1.8.8" gives "1.8",
        // which the sell command compares against "1.8".
        return version.replaceFirst("^([0-9]+.[0-9]+).*?$", "$1");
    }
}
