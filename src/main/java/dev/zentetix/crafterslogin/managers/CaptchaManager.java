/*
 * Gates players behind a click test: one emerald block hidden among red glass panes in a 27-slot
 * inventory. requiresCaptcha decides from config and from BruteForceManager's state for the IP
 * whether a player needs the test, and openCaptcha shows it. The two event handlers grade clicks
 * and reopen the test whenever it is closed without a pass. inCaptcha marks players with the test
 * open and captchaPassed remembers passes, both keyed by player UUID.
 */
package dev.zentetix.crafterslogin.managers;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CaptchaManager implements Listener {

    private final CraftersLogin plugin;
    /**
     * A pass stays recorded until clear is called, so requiresCaptcha stops asking for it until
     * then.
     */
    private final Map<UUID, Boolean> captchaPassed = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> inCaptcha = new ConcurrentHashMap<>();
    private final Random random = new Random();

    public CaptchaManager(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * A recorded pass skips the test. Otherwise the test is required for everyone when the
     * require-for-all option is on, or else only when the IP has a positive number of ban minutes
     * left or at least one failure. A permanent ban reports -1 minutes, so it counts only through
     * its failures.
     */
    public boolean requiresCaptcha(Player player, String ip, BruteForceManager bruteForceManager) {
        if (!plugin.getConfig().getBoolean("security.captcha.enabled", false)) return false;
        if (captchaPassed.getOrDefault(player.getUniqueId(), false)) return false;

        if (plugin.getConfig().getBoolean("security.captcha.require-for-all-unauthenticated", false)) {
            return true;
        }

        // Check if IP currently has failed attempts or is banned
        return bruteForceManager.getRemainingMinutes(ip) > 0 || bruteForceManager.hasFailedAttempts(ip);
    }

    public void openCaptcha(Player player) {
        String title = plugin.getMessageManager().getMessageNoPrefix("security.captcha-title");
        Inventory inv = Bukkit.createInventory(null, 27, title);

        // Fill with wrong items: "X"
        ItemStack wrongItem = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta wrongMeta = wrongItem.getItemMeta();
        wrongMeta.setDisplayName(ChatColor.RED + "X");
        wrongItem.setItemMeta(wrongMeta);

        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, wrongItem);
        }

        // Insert correct item to be clicked
        int correctSlot = random.nextInt(27);
        ItemStack correctItem = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta correctMeta = correctItem.getItemMeta();
        correctMeta.setDisplayName(plugin.getMessageManager().getMessageNoPrefix("security.captcha-item-name"));
        correctItem.setItemMeta(correctMeta);

        // nextInt(27) yields 0 to 26, so the emerald replaces exactly one of the panes just
        // placed.
        inv.setItem(correctSlot, correctItem);

        // The player is marked before the inventory opens, so the click and close handlers already
        // treat it as the captcha.
        inCaptcha.put(player.getUniqueId(), true);
        player.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!inCaptcha.containsKey(player.getUniqueId())) return;

        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        if (clicked.getType() == Material.EMERALD_BLOCK) {
            // Removing the mark before closeInventory keeps onInventoryClose from reopening the
            // test.
            inCaptcha.remove(player.getUniqueId());
            captchaPassed.put(player.getUniqueId(), true);
            player.closeInventory();
            player.sendMessage(plugin.getMessageManager().getMessageNoPrefix("security.captcha-passed"));
        } else if (clicked.getType() == Material.RED_STAINED_GLASS_PANE) {
            // Failed captcha: closing it makes onInventoryClose open a fresh one
            player.sendMessage(plugin.getMessageManager().getMessageNoPrefix("security.captcha-failed"));
            player.closeInventory();
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        if (inCaptcha.containsKey(player.getUniqueId())) {
            // If they didn't pass it, reopen it
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The reopen is deferred to a scheduled task on the main thread instead of
                // happening inside the close event. The check is repeated because the player may
                // have logged off or been cleared in between.
                if (player.isOnline() && inCaptcha.containsKey(player.getUniqueId())) {
                    openCaptcha(player);
                }
            });
        }
    }

    public boolean isInCaptcha(UUID uuid) {
        return inCaptcha.containsKey(uuid);
    }

    public void clear(UUID uuid) {
        captchaPassed.remove(uuid);
        inCaptcha.remove(uuid);
    }
}
