/*
 * Each test starts a server and feeds it console lines such as "money alex 25" and player lines
 * such as "alex /ecoin buy", then checks the text they print. Player output carries an "[alex] "
 * prefix and console output does not. Two tests also set plugin.nextGrowth or read database.db
 * through SQLite JDBC.
 */
package com.valletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.Test;

/** The EnderCoin jobs, as the console and a player drive them; 002 runs this file too. */
public class EnderCoinTest extends EnderCoinHarness {

    @Test
    public void startWritesConfigAndDatabaseThenHelpIsShown() throws Exception {
        start(true);
        assertTrue(file("config.yml").isFile());
        assertTrue(file("database.db").isFile());
        assertTrue(server.getPluginManager().isPluginEnabled(plugin));
        String help = run("ecoin", "ecoin help", "alex /endercoin", "alex /ecoin help");
        // Four help listings put the text in the output four times, which splits it into five
        // pieces.
        assertEquals(5, help.split("Buy multiple EnderCoins").length);
        assertShows(help, "\n-- EnderCoin --", "[alex] -- EnderCoin --");
    }

    @Test
    public void badConfigOrNoVaultDisablesThePlugin() throws Exception {
        // The server restarts for each bad value, and the key before the colon is the one the
        // message must name.
        for (String bad : new String[] {"base-value: 0", "growth-interval: 0", "growth-factor: -1", "total-limit: -1"}) {
            String out = start(true, bad);
            assertShows(out, "Bad config value for " + bad.split(":")[0], "Invalid config. Plugin has been disabled.");
            assertFalse(server.getPluginManager().isPluginEnabled(plugin));
        }
        // Settings rebuild config.yml from the shipped file, so the last bad value is gone and the
        // missing Vault is what disables the plugin.
        assertShows(start(false, "total-limit: 0"), "Vault was not found. Plugin has been disabled.");
        assertFalse(server.getPluginManager().isPluginEnabled(plugin));
        assertShows(run("alex /ecoin info"), "the plugin is disabled");
    }

    @Test
    public void buyOneThenSellItFromTheHand() throws Exception {
        start(true);
        String out = run("money alex 25", "alex /ecoin buy", "inv alex");
        assertShows(out, "Bought 1 EnderCoin for: $10.00", "balance: 15.00");
        // One eye in slot 0, named EnderCoin plus six hex digits; (?s) lets .* run across lines.
        assertTrue(out, out.matches("(?s).*slot 0: EYE_OF_ENDER x1 \"EnderCoin [0-9A-F]{6}\"\n.*"));
        // An eye renamed on an anvil to the coin's name, which comes without its colours, is no coin.
        ItemStack renamed = new ItemStack(Material.EYE_OF_ENDER);
        ItemMeta meta = renamed.getItemMeta();
        // The $1 group keeps only the quoted name from the inventory listing.
        meta.setDisplayName(out.replaceAll("(?s).*\"(EnderCoin [0-9A-F]{6})\".*", "$1"));
        renamed.setItemMeta(meta);
        // It goes to a second player, so alex's real coin stays where it is.
        server.player("bo").getInventory().addItem(renamed);
        assertShows(run("bo /ecoin sell", "bo /ecoin sell all"), "Not a valid EnderCoin!", "You have no EnderCoins to sell!");
        out = run("alex /ecoin sell", "inv alex", "ecoin info");
        // Selling the coin for $10.00 brings the balance from 15 back to 25.
        assertShows(out, "Sold 1 EnderCoin for: $10.00", "balance: 25.00", "EnderCoins: 0");
        assertFalse(out.contains("slot 0"));
    }

    @Test
    public void buyManyStopsAtTheMoneyOrTheLimit() throws Exception {
        start(true, "total-limit: 3");
        // A non-number or zero prints nothing and spends nothing, since the 25 is still there for
        // the next buy.
        assertEquals("", run("money alex 25", "alex /ecoin buy x", "alex /ecoin buy 0"));
        // With $25 at $10 each, only 2 of the 5 asked for are bought, leaving $5.
        assertShows(run("alex /ecoin buy 5", "inv alex"), "Bought 2 EnderCoins for: $20.00", "balance: 5.00");
        // money sets the balance to 100, not adds to it. The limit of 3 leaves one coin, so buying
        // 5 gets 1 for $10 and a plain buy then finds them sold out.
        String out = run("money alex 100", "alex /ecoin buy 5", "alex /ecoin buy", "inv alex", "ecoin info");
        assertShows(out, "Bought 1 EnderCoins for: $10.00", "All EnderCoins are sold out!", "balance: 90.00",
                "EnderCoins: 3 / 3");
    }

    @Test
    public void sellAllSellsEveryCoin() throws Exception {
        start(true);
        // The three coins sit in slots 0 to 2 rather than one stack, so the stone lands in slot 3
        // and stays there. Selling all three returns the $30.
        String out = run("money alex 100", "alex /ecoin buy 3", "give alex STONE", "alex /ecoin sell all", "inv alex");
        assertShows(out, "Sold 3 EnderCoins for: $30.00", "slot 3: STONE x1", "balance: 100.00");
        assertFalse(out.contains("EYE_OF_ENDER"));
        assertShows(run("alex /ecoin sell all"), "You have no EnderCoins to sell!");
    }

    @Test
    public void infoShowsPricesAndCoinsToPlayerAndConsole() throws Exception {
        start(true);
        String out = run("money alex 100", "alex /ecoin buy 2", "alex /ecoin info", "ecoin info");
        // With 2 coins held, the expected price is $10.20 while the current price stays at the
        // $10.00 base.
        assertShows(out, "[alex] Current price: $10.00\n[alex] Expected price: $10.20\n[alex] EnderCoins: 2",
                "\n\nCurrent price: $10.00\nExpected price: $10.20\nEnderCoins: 2\n");
    }

    @Test
    public void refusalsChangeNothing() throws Exception {
        start(true);
        String out = run("money alex 100", "perm alex endercoin.buy false", "perm alex endercoin.sell false",
                "perm alex endercoin.info false", "alex /ecoin buy", "alex /ecoin sell", "alex /ecoin info");
        // Each of the three denied commands prints the text once, so the split gives four pieces.
        assertEquals(3, out.split("No permission").length - 1);
        run("perm alex endercoin.buy true", "perm alex endercoin.sell true");
        // A balance of $5 is below the $10 price.
        assertShows(run("money alex 5", "alex /ecoin buy"), "You don't have enough money!");
        assertShows(run("alex /ecoin sell"), "You must be holding an EnderCoin!");
        assertShows(run("give alex EYE_OF_ENDER", "alex /ecoin sell"), "Not a valid EnderCoin!");
        // The eye in slot 0 and 34 stacks of stone leave one slot free.
        out = run("money alex 100", "give alex STONE 2176", "alex /ecoin buy 3", "alex /ecoin buy", "inv alex", "ecoin info");
        assertShows(out, "Bought 1 EnderCoins for: $10.00", "You have no room for an EnderCoin!", "balance: 90.00",
                "EnderCoins: 1\n");
    }

    @Test
    public void priceGrowsOnTheTimerAndGoesBackToBaseWhenTheLastCoinIsSold() throws Exception {
        start(true);
        // A next-growth time of 0 makes growth due at once, and the wait gives the timer a chance
        // to run it.
        plugin.nextGrowth = 0;
        run("money alex 100", "alex /ecoin buy 2", "wait 0.05");
        assertShows(run("ecoin info"), "Current price: $10.20", "Expected price: $10.40");
        // After growing, the next growth is set at least 59 minutes ahead.
        assertTrue(plugin.nextGrowth > System.currentTimeMillis() + 59 * 60 * 1000);
        // The newest growth_log row must hold the exact old and new values, 10.0 then 10.2.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file("database.db"));
                ResultSet log = db.createStatement().executeQuery(
                        "SELECT old_value, new_value FROM growth_log ORDER BY id DESC LIMIT 1")) {
            assertTrue(log.next());
            assertEquals(10.0, log.getDouble(1), 0);
            assertEquals(10.2, log.getDouble(2), 0);
        }
        // Two coins at $10.20 pay $20.40, and with none left the price is back at the base.
        assertShows(run("alex /ecoin sell all", "ecoin info"), "Sold 2 EnderCoins for: $20.40", "Current price: $10.00");
    }

    @Test
    public void restartKeepsCoinsAndPricesAndAppliesANewBaseValue() throws Exception {
        start(true);
        plugin.nextGrowth = 0;
        // One coin held through one growth gives $10.10, and stop ends the server before the
        // restart.
        run("money alex 100", "alex /ecoin buy", "wait 0.05", "stop");
        start(true);
        // Without settings, the config on disk is kept, and the coin count and price come back
        // from the database.
        assertShows(run("ecoin info", "stop"), "Current price: $10.10", "EnderCoins: 1");
        // A higher base raises the price even while a coin is held.
        start(true, "base-value: 12");
        assertShows(run("ecoin info", "stop"), "Current price: $12.00");
        // A lower base does not pull the price down while coins are held; with none held, the price is the base.
        start(true, "base-value: 5");
        assertShows(run("ecoin info", "stop"), "Current price: $12.00");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file("database.db"))) {
            // Emptying ender_coins leaves no coin held, so the next start sets the price to the
            // new base of 6.
            db.createStatement().execute("DELETE FROM ender_coins");
        }
        start(true, "base-value: 6");
        assertShows(run("ecoin info"), "Current price: $6.00", "EnderCoins: 0");
    }
}
