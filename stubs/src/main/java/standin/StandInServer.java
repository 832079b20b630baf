/*
 * Stand-in for a Bukkit 1.12 server with Vault's economy, not a game: it loads plugin jars by their plugin.yml,
 * enables them, and plays the console and players from text lines (the README lists them).
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File folder;
    private final StringBuilder output = new StringBuilder();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
    private final Map<String, Boolean> permissionDefaults = new HashMap<String, Boolean>();
    private final Map<String, StandInPlayer> players = new HashMap<String, StandInPlayer>();
    private final Map<UUID, Double> balances = new HashMap<UUID, Double>();
    private final Economy economy = new Economy() {
        public double getBalance(OfflinePlayer player) {
            Double balance = balances.get(player.getUniqueId());
            return balance == null ? 0 : balance;
        }

        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (getBalance(player) < amount) {
                return new EconomyResponse(0, getBalance(player), "Insufficient funds");
            }
            return depositPlayer(player, -amount);
        }

        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            balances.put(player.getUniqueId(), getBalance(player) + amount);
            return new EconomyResponse(amount, getBalance(player), null);
        }
    };
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) {
            print(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };

    private static final class PluginCommand extends Command {
        final JavaPlugin plugin;

        PluginCommand(String name, JavaPlugin plugin) {
            super(name);
            this.plugin = plugin;
        }
    }

    /** A server run in this folder (plugins write to plugins/&lt;name&gt;/ in it), with or without Vault. */
    public StandInServer(File folder, boolean vault) {
        this.folder = folder;
        Bukkit.setServer(this);
        if (vault) {
            Plugin plugin = new Plugin() {
                public void onEnable() {
                }

                public void onDisable() {
                }
            };
            pluginManager.addPlugin("Vault", plugin);
            pluginManager.enablePlugin(plugin);
            servicesManager.register(Economy.class, economy, plugin);
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> jars = new ArrayList<String>(Arrays.asList(args));
        StandInServer server = new StandInServer(new File("."), !jars.remove("--no-vault"));
        for (String jar : jars) {
            server.load(new File(jar));
        }
        System.out.print(server.run());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
            try {
                System.out.print(server.run(line));
            } catch (RuntimeException e) {
                System.out.print(server.run());
                System.out.println("Error: " + e);
            }
        }
        System.out.print(server.run("stop"));
    }

    /** Loads a plugin jar (or class folder) by its plugin.yml, registers its commands and permissions, enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = JavaPluginLoader.load(this, loader, (String) description.get("main"),
                new File(folder, "plugins/" + name));
        pluginManager.addPlugin(name, plugin);
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        if (declared != null) {
            for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
                PluginCommand command = new PluginCommand(entry.getKey(), plugin);
                // A later plugin's command or alias replaces an earlier one of the same name, and
                // no prefixed plugin:label form is made, which Bukkit's command map adds.
                commands.put(entry.getKey().toLowerCase(), command);
                Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
                for (Object alias : aliases instanceof List ? (List<Object>) aliases : Collections.singletonList(aliases)) {
                    if (alias != null) {
                        commands.put(alias.toString().toLowerCase(), command);
                    }
                }
            }
        }
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        if (permissions != null) {
            for (Map.Entry<String, Map<String, Object>> entry : permissions.entrySet()) {
                String def = entry.getValue() == null ? "op" : String.valueOf(entry.getValue().get("default"));
                // Players here are never op, so only true and the spelling not op grant the node;
                // Bukkit's other non-op spellings such as !op or notop count as false here, and
                // child permissions are ignored.
                permissionDefaults.put(entry.getKey(), def.equals("true") || def.equals("not op"));
            }
        }
        print("Enabling " + name);
        // Each plugin is enabled as soon as it loads, in the order the jars are named; the depend
        // and softdepend entries that Bukkit uses to order plugins are not read.
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Plays these lines; returns all that was printed since the last call. */
    public String run(String... lines) throws InterruptedException {
        for (String line : lines) {
            execute(line.trim().split("\\s+"));
        }
        String text = output.toString();
        output.setLength(0);
        return text;
    }

    private void execute(String[] w) throws InterruptedException {
        String cmd = w[0];
        if (cmd.equals("stop")) {
            // Plugins are disabled in load order, Vault first when present; Bukkit disables them
            // in reverse.
            for (Plugin plugin : pluginManager.getPlugins()) {
                pluginManager.disablePlugin(plugin);
            }
        } else if (cmd.equals("wait")) {
            long ticks = Math.round(Double.parseDouble(w[1]) * 20);
            long start = System.currentTimeMillis();
            for (long tick = 1; tick <= ticks; tick++) {
                Thread.sleep(Math.max(0, start + tick * 50 - System.currentTimeMillis()));
                scheduler.tick();
            }
        } else if (w.length > 1 && w[1].startsWith("/")) {
            dispatch(player(w[0]), w[1].substring(1), Arrays.copyOfRange(w, 2, w.length));
        } else if (Arrays.asList("money", "give", "perm", "hold", "anvil", "take", "craft", "hit", "inv").contains(cmd)) {
            playerLine(cmd, (StandInPlayer) player(w[1]), w);
        } else if (!cmd.isEmpty()) {
            dispatch(console, cmd, Arrays.copyOfRange(w, 1, w.length));
        }
    }

    private void dispatch(CommandSender sender, String label, String[] args) {
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
        } else if (!pluginManager.isPluginEnabled(command.plugin)) {
            sender.sendMessage("Cannot execute command '" + label + "': the plugin is disabled");
        } else {
            // Any permission that plugin.yml sets for the command is not checked, and a false
            // return is ignored, where Bukkit refuses the command or sends the declared usage
            // message.
            command.plugin.onCommand(sender, command, label, args);
        }
    }

    private void playerLine(String cmd, StandInPlayer p, String[] w) {
        PlayerInventory inv = p.inventory;
        if (cmd.equals("money")) {
            balances.put(p.uuid, Double.parseDouble(w[2]));
        } else if (cmd.equals("give")) {
            ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1);
            for (ItemStack left : inv.addItem(item).values()) {
                p.sendMessage("no room for " + left);
            }
        } else if (cmd.equals("perm")) {
            p.permissions.put(w[2], Boolean.parseBoolean(w[3]));
        } else if (cmd.equals("hold")) {
            inv.setHeldItemSlot(Integer.parseInt(w[2]));
        } else if (cmd.equals("anvil")) {
            int a = Integer.parseInt(w[2]);
            int b = Integer.parseInt(w[3]);
            ItemStack first = inv.getItem(a);
            ItemStack second = inv.getItem(b);
            inv.setItem(a, null);
            inv.setItem(b, null);
            for (int slot = 0; slot < 2; slot++) {
                if (p.anvil.getItem(slot) != null) {
                    inv.addItem(p.anvil.getItem(slot));
                }
            }
            p.anvil.clear();
            p.anvil.setItem(0, first);
            p.anvil.setItem(1, second);
            // The event starts with no result, so slot 2 stays empty unless a handler sets one;
            // Bukkit passes the game's own repair or combine result.
            PrepareAnvilEvent event = new PrepareAnvilEvent(new InventoryView(p, p.anvil), null);
            pluginManager.callEvent(event);
            p.anvil.setItem(2, event.getResult());
            p.sendMessage("anvil result: " + describe(p.anvil.getItem(2)));
        } else if (cmd.equals("take")) {
            ClickType click = w.length > 2 && w[2].equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
            // Only the event fires: afterwards no item moves to the cursor or inventory, cancelled
            // or not, where a real server carries out an uncancelled click.
            pluginManager.callEvent(new InventoryClickEvent(new InventoryView(p, p.anvil), InventoryType.SlotType.RESULT, 2, click));
        } else if (cmd.equals("craft")) {
            CraftingInventory grid = new CraftingInventory();
            for (int i = 3; i < w.length; i++) {
                grid.setItem(i - 3, inv.getItem(Integer.parseInt(w[i])));
            }
            // The result is the material the line names, with no recipe matched against the grid
            // as a real server does.
            final ItemStack result = new ItemStack(Material.valueOf(w[2].toUpperCase()));
            grid.setResult(result);
            pluginManager.callEvent(new PrepareItemCraftEvent(new InventoryView(p, grid), () -> result));
            p.sendMessage("craft result: " + describe(grid.getResult()));
        } else if (cmd.equals("hit")) {
            Material block = Material.valueOf(w[2].toUpperCase());
            pluginManager.callEvent(new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, () -> block));
        } else {
            for (int slot = 0; slot < 36; slot++) {
                if (inv.getItem(slot) != null) {
                    p.sendMessage("slot " + slot + ": " + inv.getItem(slot));
                }
            }
            p.sendMessage("cursor: " + describe(p.cursor));
            p.sendMessage(String.format("balance: %.2f", economy.getBalance(p)));
        }
    }

    private static String describe(ItemStack item) {
        return item == null ? "nothing" : item.toString();
    }

    private void print(String message) {
        output.append(message.replaceAll("\u00a7[0-9a-fk-or]", "")).append('\n');
    }

    /** The player of this name, made with an empty inventory on first mention. */
    public Player player(String name) {
        StandInPlayer p = players.get(name);
        if (p == null) {
            p = new StandInPlayer(name);
            players.put(name, p);
        }
        return p;
    }

    public String getBukkitVersion() {
        return "1.12.2-R0.1-SNAPSHOT";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    private final class StandInPlayer implements Player {
        final String name;
        final UUID uuid;
        final PlayerInventory inventory = new PlayerInventory();
        final AnvilInventory anvil = new AnvilInventory();
        final Map<String, Boolean> permissions = new HashMap<String, Boolean>();
        ItemStack cursor;

        StandInPlayer(String name) {
            this.name = name;
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        }

        public void sendMessage(String message) {
            for (String line : message.split("\n")) {
                print("[" + name + "] " + line);
            }
        }

        /** Set for this player, else the default that plugin.yml declares; undeclared: false. */
        public boolean hasPermission(String node) {
            Boolean value = permissions.containsKey(node) ? permissions.get(node) : permissionDefaults.get(node);
            return value != null && value;
        }

        public UUID getUniqueId() {
            return uuid;
        }

        public PlayerInventory getInventory() {
            return inventory;
        }

        public ItemStack getItemOnCursor() {
            return cursor;
        }

        public void setItemOnCursor(ItemStack item) {
            cursor = item;
        }

        public Location getLocation() {
            return new Location();
        }

        public void playSound(Location location, Sound sound, float volume, float pitch) {
            // The sound is printed as a message line rather than played.
            sendMessage("sound " + sound);
        }

        /**
         * Does nothing, unlike Bukkit, which resends the inventory to the client.
         */
        public void updateInventory() {
        }
    }
}
