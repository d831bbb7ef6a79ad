/*
 * Completions depend on how many words are typed. The first word offers only the subcommands the
 * sender may run. The second offers online player names, spawn actions, "status" or import
 * sources, depending on the subcommand. The third offers spawn type names after spawn set, unset
 * or teleport. A subcommand that is unknown or not permitted gets nothing past the first word. All
 * filtering goes through matching(), which compares prefixes and ignores case.
 */
package dev.zentetix.crafterslogin.commands;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.models.SpawnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Completion for /crafterslogin: the subcommands the sender may run (the same permission rules as
 * AdminCommand), then what each one takes.
 */
public class CraftersLoginTabCompleter implements TabCompleter {

    /**
     * The order here is the order offered for the first word. It also gates later words, because a
     * subcommand missing from this list gets no completion for its arguments.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "help", "reload", "version", "info", "accounts", "forcelogin", "forcelogout",
            "changepass", "unregister", "delete", "dupeip", "purge", "spawn", "migratedb", "import");
    /**
     * These subcommands take a player as their second word. Only names of players online now are
     * offered, so accounts of offline players are never suggested.
     */
    private static final List<String> PLAYER_ARGUMENT = Arrays.asList(
            "info", "forcelogin", "forcelogout", "changepass", "unregister", "delete", "dupeip");
    /**
     * "list" takes no spawn type, so the third-word check excludes it.
     */
    private static final List<String> SPAWN_ACTIONS = Arrays.asList("set", "unset", "teleport", "list");
    private static final List<String> IMPORT_SOURCES = Arrays.asList("authme", "nlogin");

    private final CraftersLogin plugin;

    public CraftersLoginTabCompleter(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For example, typing "f" with only crafterslogin.admin.forcelogin gives ["forcelogin"].
        // forcelogout also starts with "f", but canUse drops it.
        if (args.length == 1) {
            List<String> allowed = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (canUse(sender, sub)) {
                    allowed.add(sub);
                }
            }
            return matching(allowed, args[0]);
        }

        // Lower-casing lets "Spawn" or "SPAWN" reach the same branches as "spawn".
        String sub = args[0].toLowerCase();
        // Permission is checked again here, so writing out a forbidden subcommand in full still
        // gives no argument completions.
        if (!SUBCOMMANDS.contains(sub) || !canUse(sender, sub)) {
            return Collections.emptyList();
        }

        if (args.length == 2) {
            if (PLAYER_ARGUMENT.contains(sub)) {
                List<String> names = plugin.getServer().getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.toList());
                return matching(names, args[1]);
            }
            switch (sub) {
                case "spawn":
                    return matching(SPAWN_ACTIONS, args[1]);
                case "migratedb":
                    return matching(Collections.singletonList("status"), args[1]);
                case "import":
                    return matching(IMPORT_SOURCES, args[1]);
                default:
                    return Collections.emptyList();
            }
        }

        // For example, "spawn set " or "spawn TELEPORT " gives every SpawnType name. "spawn list "
        // and "spawn foo " fall through to the empty list.
        if (args.length == 3 && sub.equals("spawn") && !args[1].equalsIgnoreCase("list")
                && SPAWN_ACTIONS.contains(args[1].toLowerCase())) {
            // The enum constant names are offered as they are, and matching() ignores case, so a
            // prefix typed in any case still finds them.
            List<String> types = Arrays.stream(SpawnType.values())
                    .map(Enum::name)
                    .collect(Collectors.toList());
            return matching(types, args[2]);
        }

        // Any fourth or later word, or a third word outside spawn, gets nothing.
        return Collections.emptyList();
    }

    /**
     * help needs its own node or the master one; every other subcommand its
     * crafterslogin.admin.&lt;name&gt; node or the master one.
     */
    private boolean canUse(CommandSender sender, String sub) {
        // The master node is checked first, so its holder sees every subcommand, including help.
        if (sender.hasPermission("crafterslogin.admin")) {
            return true;
        }
        if (sub.equals("help")) {
            return sender.hasPermission("crafterslogin.help");
        }
        return sender.hasPermission("crafterslogin.admin." + sub);
    }

    /** The options starting with what was typed, ignoring case. */
    private List<String> matching(List<String> options, String typed) {
        // An empty typed word gives the prefix "", which every option starts with, so the whole
        // list is returned.
        String prefix = typed.toLowerCase();
        return options.stream()
                .filter(option -> option.toLowerCase().startsWith(prefix))
                .collect(Collectors.toList());
    }
}
