/*
 * Each test writes config.yml holding only max-mega-level if a level is given, starts a server and
 * loads MegaStacks. It then drives player alex through anvils, crafting and block hits. Packing
 * turns 64 of a stack plus a string into one stack a Mega level higher, and hitting a workbench
 * unpacks one.
 */
package com.valletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** The MegaStacks jobs, as a player drives them on the stand-in server. */
public class MegaStacksTest {

	/**
	 * The inventory listing of one level-1 MegaStack: a single stone with gold "Mega I" lore and
	 * the Mega enchantment at 1.
	 */
	static final String LEVEL_1 = "STONE x1 lore [Mega I] enchant Mega 1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	StandInServer server;
	MegaStacks plugin;
	PlayerInventory inventory;

	/** Starts a server, with config.yml set to this max-mega-level first if one is given. */
	String start(String... maxMegaLevel) throws Exception {
		File config = new File(folder.getRoot(), "plugins/MegaStacks/config.yml");
		if (maxMegaLevel.length > 0) {
			config.getParentFile().mkdirs();
			// The file holds only this line, so every other key is absent.
			Files.write(config.toPath(), ("max-mega-level: " + maxMegaLevel[0]).getBytes(StandardCharsets.UTF_8));
		}
		server = new StandInServer(folder.getRoot(), true);
		plugin = (MegaStacks) server.load(new File("target/classes"));
		// Even when no level was given, loading must have left a config.yml behind.
		assertTrue(config.isFile());
		inventory = server.player("alex").getInventory();
		return server.run();
	}

	/** Packs 64 stone in slot 0 with the string in slot 1, and shift-takes it into the inventory. */
	String packLevel1() throws Exception {
		// Shift-taking moves the anvil result straight into the inventory instead of onto the
		// cursor.
		return server.run("give alex STONE 64", "give alex STRING 3", "anvil alex 0 1", "take alex shift");
	}

	static void assertShows(String output, String... texts) {
		for (String text : texts) {
			assertTrue("expected \"" + text + "\" in:\n" + output, output.contains(text));
		}
	}

	@Test
	public void badMaxMegaLevelDisablesThePluginAndEnablingAgainWorks() throws Exception {
		// Both 0 and 11 are refused, while 10 and 2 are accepted in other tests.
		for (String bad : new String[] {"0", "11"}) {
			assertShows(start(bad), "Bad config value for max-mega-level", "Invalid config. Plugin has been disabled.");
			assertFalse(server.getPluginManager().isPluginEnabled(plugin));
		}
		start("10");
		server.getPluginManager().disablePlugin(plugin);
		// Enabling again in the same server must not fail on the Mega enchantment, which is
		// already registered.
		server.getPluginManager().enablePlugin(plugin);
		String out = packLevel1();
		// Exactly one message after enabling again means the take is handled once.
		assertEquals(1, out.split("MegaStacked!").length - 1);
	}

	@Test
	public void packOnTheAnvilAndTakeTheResult() throws Exception {
		start();
		String out = server.run("give alex STONE 64", "give alex STRING 3", "anvil alex 0 1");
		assertShows(out, "anvil result: " + LEVEL_1);
		// Shift-left with a full inventory, or a left click with an item on the cursor, is ignored; a left click
		// with an empty cursor puts the result there.
		server.player("alex").setItemOnCursor(new ItemStack(Material.DIAMOND));
		// Swords stack to one, so 36 of them fill every slot and the shift-take has nowhere to go.
		assertEquals("", server.run("give alex DIAMOND_SWORD 36", "take alex shift", "take alex"));
		server.player("alex").setItemOnCursor(null);
		out = server.run("take alex", "inv alex");
		assertShows(out, "[alex] MegaStacked!", "[alex] sound BLOCK_ANVIL_PLACE", "cursor: " + LEVEL_1);
		// The 64 stone went into the packed stack.
		assertFalse(out.contains("STONE x64"));
		inventory.clear();
		// Two of the three strings are left, so packing used up one.
		assertShows(server.run("anvil alex 0 1", "inv alex"), "slot 0: STRING x2");
	}

	@Test
	public void packedStacksLevelUpToMaxMegaLevel() throws Exception {
		start("2");
		assertShows(packLevel1() + server.run("inv alex"), "slot 0: " + LEVEL_1);
		// Sixty-four level-1 stacks are the input for level II, just as 64 plain stone were for
		// level I.
		inventory.getItem(0).setAmount(64);
		String out = server.run("give alex STRING", "anvil alex 0 1", "take alex shift", "inv alex");
		assertShows(out, "anvil result: STONE x1 lore [Mega II] enchant Mega 2", "slot 1: STONE x1 lore [Mega II] enchant Mega 2");
		inventory.getItem(1).setAmount(64);
		// At max-mega-level 2, 64 level-II stacks give no result.
		assertShows(server.run("anvil alex 1 0"), "anvil result: nothing");
	}

	@Test
	public void nothingIsPackedFromAWrongStackOrWithoutPermission() throws Exception {
		start();
		// The inputs are 63 stone, one short; ender pearls, which stack only to 16; and a diamond
		// in place of the string.
		for (String[] slots : new String[][] {{"STONE 63", "STRING"}, {"ENDER_PEARL 16", "STRING"}, {"STONE 64", "DIAMOND"}}) {
			inventory.clear();
			String out = server.run("give alex " + slots[0], "give alex " + slots[1], "anvil alex 0 1");
			assertShows(out, "anvil result: nothing");
		}
		inventory.clear();
		assertShows(server.run("perm alex megastacks.create false", "give alex STONE 64", "give alex STRING", "anvil alex 0 1"),
				"anvil result: nothing");
		inventory.clear();
		// The enchantment alone, without the lore, is not taken as a MegaStack to pack.
		inventory.setItem(0, mega(1, null, 64));
		assertShows(server.run("perm alex megastacks.create true", "give alex STRING", "anvil alex 0 1"), "anvil result: nothing");
	}

	@Test
	public void noCraftingWithMegaStacks() throws Exception {
		start();
		packLevel1();
		String out = server.run("give alex STONE", "craft alex WORKBENCH 0", "craft alex WORKBENCH 1");
		// Crafting from the MegaStack in slot 0 gives nothing, while the plain stone in slot 1
		// makes a workbench.
		assertShows(out, "craft result: nothing\n[alex] craft result: WORKBENCH x1");
	}

	@Test
	public void unpackOnAWorkbench() throws Exception {
		start();
		inventory.setItem(0, mega(1, "I", 1));
		// Hitting any block other than a workbench does nothing.
		assertEquals("", server.run("hit alex STONE"));
		String out = server.run("hit alex WORKBENCH", "inv alex");
		assertShows(out, "[alex] Unstacked!", "[alex] sound BLOCK_METAL_BREAK", "slot 0: STONE x64\n");
		inventory.setItem(0, mega(2, "II", 2));
		out = server.run("hit alex WORKBENCH", "inv alex");
		// One level-II stack unpacks into 64 level-I stacks in slot 1, and the other level-II
		// stack stays in slot 0.
		assertShows(out, "slot 0: STONE x1 lore [Mega II] enchant Mega 2", "slot 1: STONE x64 lore [Mega I] enchant Mega 1");
		server.run("give alex DIAMOND_SWORD 34");
		inventory.getItem(0).setAmount(2);
		// The 34 swords fill slots 2 to 35, so the unpacked stack has no free slot.
		assertShows(server.run("hit alex WORKBENCH"), "No room to unstack");
		inventory.setItem(0, mega(1, null, 64));
		assertShows(server.run("hit alex WORKBENCH"), "Not a valid MegaStack");
	}

	/** Stone with the MegaEnchantment at this level and the lore "Mega " + roman (none if null). */
	private static ItemStack mega(int level, String roman, int amount) {
		ItemStack stack = new ItemStack(Material.STONE, amount);
		ItemMeta meta = stack.getItemMeta();
		// The new instance counts as the registered enchantment, because enchantments are equal by
		// id.
		meta.addEnchant(new MegaEnchantment(), level, false);
		if (roman != null) {
			meta.setLore(Collections.singletonList("\u00a76Mega " + roman));
		}
		// The meta is edited on its own and only reaches the stack once it is set back.
		stack.setItemMeta(meta);
		return stack;
	}
}
