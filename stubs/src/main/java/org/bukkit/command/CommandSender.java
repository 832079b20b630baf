/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
