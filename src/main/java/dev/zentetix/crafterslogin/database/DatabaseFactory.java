/*
 * Chooses the database backend from the database.type setting, and falls back to H2 when the
 * setting is missing or unrecognised.
 */
package dev.zentetix.crafterslogin.database;

import dev.zentetix.crafterslogin.CraftersLogin;

public class DatabaseFactory {

    public static DatabaseManager createDatabase(CraftersLogin plugin) throws Exception {
        String type = plugin.getConfig().getString("database.type", "h2").toLowerCase().trim();
        // The value is lowercased and trimmed, so " MySQL " selects MySQL, and any other text
        // falls through to H2.
        switch (type) {
            case "mysql":
                plugin.getLogger().info("[Database] Using MySQL (external/shared mode)");
                return new MySQLDatabase(plugin);
            case "h2":
            default:
                plugin.getLogger().info("[Database] Using H2 (local mode)");
                return new H2Database(plugin);
        }
    }

    public static boolean isMySQL(CraftersLogin plugin) {
        // Matches the choice made by createDatabase: anything other than mysql (ignoring case and
        // outer spaces) counts as H2, and isH2 relies on that.
        return "mysql".equalsIgnoreCase(plugin.getConfig().getString("database.type", "h2").trim());
    }

    public static boolean isH2(CraftersLogin plugin) {
        return !isMySQL(plugin);
    }
}
