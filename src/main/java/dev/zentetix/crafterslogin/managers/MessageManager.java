package dev.zentetix.crafterslogin.managers;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Texts from messages.yml in the data folder, copied there from the jar on first start. Keys the
 * file lacks are read from the jar's copy. Placeholders are written %name% and passed as
 * name/value pairs.
 */
public class MessageManager {

    private final CraftersLogin plugin;
    private volatile YamlConfiguration messages;
    private volatile YamlConfiguration defaults;

    public MessageManager(CraftersLogin plugin) {
        this.plugin = plugin;
        loadMessages();
    }

    /**
     * (Re)reads messages.yml, writing the jar's copy first if the file is missing.
     */
    public void loadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);

        YamlConfiguration jarMessages = new YamlConfiguration();
        try (InputStream in = plugin.getResource("messages.yml")) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    jarMessages = YamlConfiguration.loadConfiguration(reader);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not read the default messages.yml", e);
        }
        defaults = jarMessages;
    }

    /**
     * A message with the prefix, coloured and with its placeholders filled in.
     *
     * @param key The message key, e.g. "login.success"
     * @param placeholders Name/value pairs, e.g. "player", "Steve"; an unpaired last element is
     *                     the text used when the key is missing
     */
    public String getMessage(String key, String... placeholders) {
        return colorize(raw("prefix", "")) + getMessageNoPrefix(key, placeholders);
    }

    /**
     * Like {@link #getMessage(String, String...)}, without the prefix.
     */
    public String getMessageNoPrefix(String key, String... placeholders) {
        String fallback = placeholders.length % 2 == 1 ? placeholders[placeholders.length - 1] : null;
        String text = colorize(raw(key, fallback));
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String value = placeholders[i + 1] != null ? placeholders[i + 1] : "";
            text = text.replace("%" + placeholders[i] + "%", value);
        }
        return text;
    }

    /**
     * The text of a key as written in the file, without colours or prefix.
     */
    public String get(String key) {
        return raw(key, null);
    }

    /**
     * Turns &amp; colour codes into section-sign codes.
     */
    public String colorize(String text) {
        if (text == null) {
            return "";
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * A missing key still gives a readable line naming the key.
     */
    private String raw(String key, String fallback) {
        String text = messages != null ? messages.getString(key) : null;
        if (text == null && defaults != null) {
            text = defaults.getString(key);
        }
        if (text == null) {
            text = fallback != null ? fallback : "&cMissing message: " + key;
        }
        return text;
    }
}
