/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit;

/** Where a player stands; the stand-in has no world, so it holds nothing. */
public class Location {
}
