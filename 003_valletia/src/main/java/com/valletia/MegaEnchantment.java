package com.valletia;

import org.bukkit.enchantments.Enchantment;

/**
 * The enchantment that marks a MegaStack; its level is the stack's Mega level. Enchantments are
 * told apart by their number, so every new MegaEnchantment() is the same enchantment.
 */
public class MegaEnchantment extends Enchantment {

	/**
	 * The tests' new MegaEnchantment() equals the registered one by this id alone.
	 */
	static final int ID = 150;

	public MegaEnchantment() {
		super(ID);
	}

	public static void Register() {
		// Enabling the plugin again in the same server finds it registered already.
		if (Enchantment.getById(ID) == null) {
			Enchantment.registerEnchantment(new MegaEnchantment());
		}
	}

	@Override
	public String getName() {
		return "Mega";
	}

	@Override
	public int getMaxLevel() {
		// Read on each call, so it follows MegaStacks.maxMegaLevel as that changes.
		return MegaStacks.maxMegaLevel;
	}

	@Override
	public int getStartLevel() {
		return 1;
	}
}
