/*
 * Checks that coin-type sets the item coins are made of: with diamond, bought coins are diamonds.
 * A sell only takes a coin from the held slot. An empty coin-type disables the plugin.
 */
package com.valletia;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** What 002's EnderCoin does unlike 001's: the coin item type from coin-type. */
public class EnderCoinTypeTest extends EnderCoinHarness
{
	@Test
	public void coinTypeSetsTheCoinItemAndAHeldNonCoinIsRefused() throws Exception
	{
		start(true, "coin-type: diamond");
		String out = run("money alex 100", "alex /ecoin buy", "give alex STONE", "inv alex");
		assertShows(out, "slot 0: DIAMOND x1 \"EnderCoin ");
		// Slot 1 holds the stone given after the coin, and slot 0 the diamond coin.
		assertShows(run("hold alex 1", "alex /ecoin sell"), "Not a valid EnderCoin!");
		assertShows(run("hold alex 0", "alex /ecoin sell"), "Sold 1 EnderCoin for: $10.00");
	}

	@Test
	public void emptyCoinTypeDisablesThePlugin() throws Exception
	{
		// In YAML, '' is the empty string.
		assertShows(start(true, "coin-type: ''"), "Bad config value for coin-type. Check config.yml");
		assertFalse(server.getPluginManager().isPluginEnabled(plugin));
	}
}
