/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void updateInventory();
}
