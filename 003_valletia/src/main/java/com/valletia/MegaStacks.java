/*
 * Lets players compress a full 64-item stack into one "mega" item on an anvil by adding string,
 * and unpack it one level at a time by left-clicking a crafting table. The level is stored twice
 * on the item, as a MegaEnchantment level and as a first lore line starting with "Mega", and
 * verifyMegaLevel, setMegaEnchant and setMegaLore keep the two in step. prepareMegaStack fills the
 * anvil preview, craftMegaStack hands that result over and consumes the inputs, unpackMegaStack
 * reverses one level, and disableCraftingWithMegaStacks blanks any crafting result that uses a
 * mega item. The shared maxMegaLevel is read from config in onEnable before any listener is
 * registered.
 */
package com.valletia;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class MegaStacks extends JavaPlugin implements Listener {

	/**
	 * Only items whose max stack size and current amount both equal this can be packed, and
	 * unpacking hands back this many items.
	 */
	static final public int maxStackSize = 64;
	/**
	 * Overwritten from config at enable; it is reset to 0 when the config value is rejected.
	 */
	static public int maxMegaLevel = 10;

	@Override
	public void onEnable() {

		saveDefaultConfig();

		// Config is checked first so that on failure the plugin returns before the enchantment is
		// registered and before any handler can run.
		if (!ReadAndVerifyConfig()) {
			SendToConsole(ChatColor.RED
					+ "Invalid config. Plugin has been disabled.");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		MegaEnchantment.Register();

		getServer().getPluginManager().registerEvents(this, this);
	}

	@Override
	public void onDisable() {
	}

	@EventHandler
	public void prepareMegaStack(PrepareAnvilEvent e) {

		Player p = (Player) e.getView().getPlayer();

		if (!p.hasPermission("megastacks.create")) {
			return;
		}

		AnvilInventory anvil = e.getInventory();

		// A non-empty result means a normal anvil recipe already matched, so mega stacking only
		// fills an empty result slot.
		ItemStack result = e.getResult();

		// If the result items slot isn't empty, we can't stack.
		if (result != null && result.getType() != Material.AIR) {
			return;
		}

		ItemStack firstSlot = anvil.getItem(0);
		ItemStack secondSlot = anvil.getItem(1);

		// If the first slot is empty, bail.
		if (firstSlot == null || firstSlot.getType() == Material.AIR) {
			return;
		}

		// If second slot is empty, bail.
		if (secondSlot == null || secondSlot.getType() == Material.AIR) {
			return;
		}

		// Example: 64 cobblestone passes both checks, but 16 ender pearls (max 16) or 63
		// cobblestone do not.
		if (firstSlot.getMaxStackSize() != maxStackSize) {
			return;
		}

		if (firstSlot.getAmount() != maxStackSize) {
			return;
		}

		if (secondSlot.getType() != Material.STRING) {
			return;
		}

		// A plain item gives 0 here, so its first packing produces level 1.
		int megaLevel = verifyMegaLevel(firstSlot);

		if (megaLevel == -1) {
			return;
		}

		// At the cap no result is set and the preview stays empty; with maxMegaLevel 10, a level
		// 10 item cannot be packed further.
		if (megaLevel < maxMegaLevel) {
			megaLevel++;
			// The copy leaves the anvil input untouched, and the amount becomes 1 because one
			// packed item stands for the whole 64.
			ItemStack newStack = new ItemStack(firstSlot);
			newStack = setMegaEnchant(newStack, megaLevel);
			newStack = setMegaLore(newStack, megaLevel);
			newStack.setAmount(1);
			e.setResult(newStack);
		}

	}

	@EventHandler
	public void craftMegaStack(InventoryClickEvent e) {

		final ClickType click = e.getClick();

		if (e.isCancelled()) {
			return;
		}

		if (e.getClickedInventory() == null) {
			return;
		}

		if (e.getClickedInventory().getType() != InventoryType.ANVIL) {
			return;
		}

		if (e.getSlotType() != InventoryType.SlotType.RESULT) {
			return;
		}

		if (click != ClickType.LEFT && click != ClickType.SHIFT_LEFT) {
			return;
		}

		if (e.getCurrentItem() == null) {
			return;
		}

		if (e.getCurrentItem().getType() == Material.AIR) {
			return;
		}

		// Only enchanted results go on, which excludes the empty result slot and plain anvil
		// outputs.
		if (e.getCurrentItem().getItemMeta().hasEnchants() == false) {
			return;
		}

		AnvilInventory anvil = (AnvilInventory) e.getClickedInventory();
		Player p = (Player) e.getWhoClicked();

		ItemStack secondSlot = anvil.getItem(1);

		if (secondSlot == null || secondSlot.getType() != Material.STRING) {
			return;
		}

		// Shift-click needs a free inventory slot, or the result would have nowhere to go once the
		// anvil is cleared.
		if (click == ClickType.SHIFT_LEFT
				&& p.getInventory().firstEmpty() == -1) {
			return;
		}

		// A left click with an item already on the cursor is ignored so that item is not replaced.
		if (click == ClickType.LEFT && p.getItemOnCursor() != null
				&& p.getItemOnCursor().getType() != Material.AIR) {
			return;
		}

		// The result is read before clear(), which empties all three anvil slots, including the
		// 64-item input.
		ItemStack result = anvil.getItem(2);

		anvil.clear();

		if (click == ClickType.LEFT) {
			p.setItemOnCursor(result);
		} else if (click == ClickType.SHIFT_LEFT) {
			p.getInventory().addItem(result);
		}

		// The string reference was taken before clearing, so it is put back one lower; example: 5
		// string leaves 4, while a single string is simply used up.
		if (secondSlot.getAmount() > 1) {
			secondSlot.setAmount(secondSlot.getAmount() - 1);
			anvil.setItem(1, secondSlot);
		}

		SendToPlayer(p, "&6Mega&bStacked!&r");
		p.playSound(p.getLocation(),
				Sound.BLOCK_ANVIL_PLACE, 0.3f, 1.5f);
	}

	@EventHandler
	public void disableCraftingWithMegaStacks(PrepareItemCraftEvent e) {

		// Bail if the recipe is null
		if (e.getRecipe() == null)
			return;

		CraftingInventory inv = e.getInventory();
		ItemStack[] slots = inv.getMatrix();

		// Bail if we don't have a mega-stack
		if (!findMegaStack(slots))
			return;

		// Have the recipe return nothing
		inv.setResult(null);

		Player p = (Player) e.getView().getPlayer();

		// Update the players inventory window to reflect this change
		p.updateInventory();
	}

	@EventHandler
	public void unpackMegaStack(PlayerInteractEvent e) {

		if (e.isCancelled())
			return;

		if (e.getAction() != Action.LEFT_CLICK_BLOCK)
			return;

		// For LEFT_CLICK_BLOCK a clicked block is present, so getClickedBlock is not null here.
		if (e.getClickedBlock().getType() != Material.WORKBENCH)
			return;

		final Player p = e.getPlayer();
		ItemStack stack = p.getInventory().getItemInMainHand();

		// Bail if item in hand is air or null.
		if (stack == null || stack.getType() == Material.AIR)
			return;

		if (stack.getItemMeta().hasEnchant(new MegaEnchantment()) == false)
			return;

		// Returns -1 when the enchantment is present but the lore does not match, which is
		// reported as an invalid stack.
		int megaLevel = verifyMegaLevel(stack);
		int count = stack.getAmount();

		if (megaLevel == -1) {
			SendToPlayer(p, "&4Not a valid MegaStack&r");
			return;
		}

		// If player does not have room in their inventory, they can't unpack.
		if (p.getInventory().firstEmpty() == -1 && count > 1) {
			SendToPlayer(p, "&4No room to unstack&r");
			return;
		}

		// Going from level 1 to 0 makes setMegaEnchant and setMegaLore strip both markers, giving
		// back 64 plain items; a level 2 item unpacks to 64 level 1 items.
		megaLevel--;

		ItemStack result = new ItemStack(stack);
		result = setMegaEnchant(result, megaLevel);
		result = setMegaLore(result, megaLevel);
		result.setAmount(maxStackSize);

		// Example: holding 3 leaves 2 in hand and the 64 go elsewhere; holding 1 empties the hand
		// first so addItem can reuse that slot.
		if (count == 1) {
			p.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
			p.getInventory().addItem(result);
		} else {
			stack.setAmount(count - 1);
			p.getInventory().setItemInMainHand(stack);
			p.getInventory().addItem(result);
		}

		SendToPlayer(p, "&bUnstacked!&r");
		p.playSound(p.getLocation(), Sound.BLOCK_METAL_BREAK, 1f, 1f);
	}

	/**
	 * Returns 0 without the enchantment, the enchantment level when the first lore line contains
	 * "Mega", and -1 otherwise.
	 */
	private int verifyMegaLevel(ItemStack item) {

		int megaLevel = 0;
		ItemMeta meta = item.getItemMeta();

		if (meta.hasEnchant(new MegaEnchantment())== false) {
			megaLevel = 0;
		}
		else if (meta.hasLore() == true
				&& meta.getLore().get(0).contains("Mega")) {
			megaLevel = meta.getEnchantLevel(new MegaEnchantment());
		} else {
			megaLevel = -1;
		}

		return megaLevel;
	}

	/**
	 * Old lore is dropped entirely, so at level 0 the item ends with no lore and otherwise with
	 * the single Roman-level line.
	 */
	private ItemStack setMegaLore(ItemStack stack, int targetMegaLevel) {

		ItemMeta meta = stack.getItemMeta();

		if (meta.hasLore())
			meta.setLore(null);

		if (targetMegaLevel > 0) {
			meta.setLore(Arrays.asList(getRomanLevel(targetMegaLevel)));
		}

		stack.setItemMeta(meta);

		return stack;
	}

	/**
	 * Removes the enchantment and re-adds it at the target level; the false flag keeps the
	 * enchantment's own level limit in force.
	 */
	private ItemStack setMegaEnchant(ItemStack stack, int targetMegaLevel) {

		ItemMeta meta = stack.getItemMeta();

		if (meta.hasEnchant(new MegaEnchantment()))
			meta.removeEnchant(new MegaEnchantment());

		if (targetMegaLevel > 0) {
			meta.addEnchant(new MegaEnchantment(), targetMegaLevel, false);
		}

		stack.setItemMeta(meta);

		return stack;
	}

	/**
	 * Stops at the first non-empty slot carrying the enchantment; an all-empty grid returns false.
	 */
	private boolean findMegaStack(ItemStack[] slots) {

		boolean found = false;

		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null || slots[i].getType() == Material.AIR)
				continue;

			if (slots[i].getItemMeta().hasEnchant(new MegaEnchantment())) {
				found = true;
				break;
			}
		}

		return found;
	}

	private String getRomanLevel(int megaLevel) {
		// The colour code is converted by Colorize, so the line still contains "Mega" for
		// verifyMegaLevel.
		String roman = "&6Mega ";

		switch (megaLevel) {
		case 1:
			roman += "I";
			break;
		case 2:
			roman += "II";
			break;
		case 3:
			roman += "III";
			break;
		case 4:
			roman += "IV";
			break;
		case 5:
			roman += "V";
			break;
		case 6:
			roman += "VI";
			break;
		case 7:
			roman += "VII";
			break;
		case 8:
			roman += "VIII";
			break;
		case 9:
			roman += "IX";
			break;
		case 10:
			roman += "X";
			break;
		// Levels outside 1 to 10 produce an empty line rather than a Roman numeral.
		default:
			roman = "";
			break;
		}

		return Colorize(roman);
	}

	private void SendToPlayer(Player p, String msg) {
		p.sendMessage(Colorize(msg));
	}

	/**
	 * Only lowercase codes are converted, so "&A" stays as literal text.
	 */
	private static String Colorize(String s) {
		return s.replace("&0", ChatColor.BLACK + "")
				.replace("&1", ChatColor.DARK_BLUE + "")
				.replace("&2", ChatColor.DARK_GREEN + "")
				.replace("&3", ChatColor.DARK_AQUA + "")
				.replace("&4", ChatColor.DARK_RED + "")
				.replace("&5", ChatColor.DARK_PURPLE + "")
				.replace("&6", ChatColor.GOLD + "")
				.replace("&7", ChatColor.GRAY + "")
				.replace("&8", ChatColor.DARK_GRAY + "")
				.replace("&9", ChatColor.BLUE + "")
				.replace("&a", ChatColor.GREEN + "")
				.replace("&b", ChatColor.AQUA + "")
				.replace("&c", ChatColor.RED + "")
				.replace("&d", ChatColor.LIGHT_PURPLE + "")
				.replace("&e", ChatColor.YELLOW + "")
				.replace("&f", ChatColor.WHITE + "")
				.replace("&k", ChatColor.MAGIC + "")
				.replace("&l", ChatColor.BOLD + "")
				.replace("&m", ChatColor.STRIKETHROUGH + "")
				.replace("&n", ChatColor.UNDERLINE + "")
				.replace("&o", ChatColor.ITALIC + "")
				.replace("&r", ChatColor.RESET + "");
	}

	private boolean ReadAndVerifyConfig() {

		// A missing key defaults to 0, which the range check below rejects.
		maxMegaLevel = getConfig().getInt("max-mega-level", 0);

		if (maxMegaLevel <= 0 || maxMegaLevel > 10) {
			maxMegaLevel = 0;
			SendToConsole("Bad config value for "
					+ "max-mega-level. Check config.yml");
			return false;
		}

		return true;
	}

	public static void SendToConsole(String message) {
		Bukkit.getConsoleSender().sendMessage("[MegaStacks] " + message);
	}
}
