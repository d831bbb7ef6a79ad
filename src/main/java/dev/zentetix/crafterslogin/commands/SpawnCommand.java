/*
 * Implements the spawn subcommand of /crafterslogin, with args[1] as the action and args[2] as the
 * spawn type. It can list every SpawnType with its configured status, or set, unset or teleport to
 * one type through the injected SpawnManager. It is a plain class driven through execute rather
 * than a Bukkit executor, and it receives the plugin and spawn manager by constructor injection.
 */
package dev.zentetix.crafterslogin.commands;

import com.google.inject.Inject;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.managers.SpawnManager;
import dev.zentetix.crafterslogin.models.SpawnType;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SpawnCommand {

    private final CraftersLogin plugin;
    private final SpawnManager spawnManager;

    @Inject
    public SpawnCommand(CraftersLogin plugin, SpawnManager spawnManager) {
        this.plugin = plugin;
        this.spawnManager = spawnManager;
    }

    public boolean execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin.player-only"));
            return true;
        }

        // The action is read from args[1]. list needs no type, so it is handled before the
        // three-argument check.
        if (args.length < 2) {
            sendHelp(player);
            return true;
        }

        String action = args[1].toLowerCase();
        if (action.equals("list")) {
            player.sendMessage(plugin.getMessageManager().getMessageNoPrefix("spawn.list-header"));
            for (SpawnType type : SpawnType.values()) {
                String status = spawnManager.hasSpawn(type) ? "§aCONFIGURED" : "§cNOT SET";
                String msg = plugin.getMessageManager().getMessageNoPrefix("spawn.list-format", 
                    "spawn_type", type.name(),
                    "description", type.getDescription(),
                    "status", status);
                player.sendMessage(msg);
            }
            return true;
        }

        if (args.length < 3) {
            sendHelp(player);
            return true;
        }

        SpawnType type;
        try {
            // Accept FIRSTJOIN as an alias for FIRST_JOIN
            String rawType = args[2].toUpperCase().replace("FIRSTJOIN", "FIRST_JOIN");
            type = SpawnType.valueOf(rawType);
        } catch (IllegalArgumentException e) {
            player.sendMessage(plugin.getMessageManager().getMessage("spawn.invalid-type"));
            return true;
        }

        // An unrecognised action still needs a valid type before it reaches the help fallback;
        // e.g. "foo JOIN" shows help, while "foo BAD" shows invalid-type.
        switch (action) {
            case "set" -> {
                // Stores the sender's current location for the chosen type.
                spawnManager.setSpawn(type, player.getLocation());
                player.sendMessage(plugin.getMessageManager().getMessage("spawn.set-success",
                        "spawn_type", type.name()));
            }
            case "unset" -> {
                spawnManager.unsetSpawn(type);
                player.sendMessage(plugin.getMessageManager().getMessage("spawn.unset-success",
                        "spawn_type", type.name()));
            }
            case "teleport" -> {
                if (!spawnManager.hasSpawn(type)) {
                    player.sendMessage(plugin.getMessageManager().getMessage("spawn.not-found",
                            "spawn_type", type.name()));
                    return true;
                }
                spawnManager.teleportToSpawn(player, type);
                player.sendMessage(plugin.getMessageManager().getMessage("spawn.teleport-success",
                        "spawn_type", type.name()));
            }
            default -> sendHelp(player);
        }

        return true;
    }

    private void sendHelp(Player player) {
        player.sendMessage(plugin.getMessageManager().colorize("&cUsage: /crafterslogin spawn <set|unset|teleport|list> <JOIN|FIRST_JOIN|AUTH|RESPAWN>"));
    }
}
