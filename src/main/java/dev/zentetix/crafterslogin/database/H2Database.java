package dev.zentetix.crafterslogin.database;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.libs.hikari.HikariConfig;
import dev.zentetix.crafterslogin.libs.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Local H2 database in MySQL compatibility mode. Only the connection setup differs from
 * MySQLDatabase; every query and the schema are the ones MySQLDatabase runs.
 */
public class H2Database extends MySQLDatabase {

    private static final String DRIVER = "dev.zentetix.crafterslogin.libs.h2.Driver";

    private HikariDataSource dataSource;
    private final String file;

    /**
     * Creates the H2 database stored as crafterslogin.mv.db in the plugin data folder.
     *
     * @param plugin The plugin instance
     */
    public H2Database(CraftersLogin plugin) {
        this(plugin, "crafterslogin");
    }

    /**
     * Creates an H2 database at a custom location.
     *
     * @param plugin The plugin instance
     * @param file The database file, relative to the plugin data folder and without the .mv.db
     *             suffix
     */
    public H2Database(CraftersLogin plugin, String file) {
        super(plugin);
        this.file = file;
    }

    @Override
    public void connect() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), file).getAbsoluteFile();
        File parent = dbFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new SQLException("Cannot create folder " + parent);
        }

        HikariConfig config = new HikariConfig();
        config.setDriverClassName(DRIVER);
        // The database closes when the pool closes its last connection, which releases the file.
        config.setJdbcUrl("jdbc:h2:" + dbFile.getPath() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE");
        config.setUsername("sa");
        config.setPassword("");
        config.setMaximumPoolSize(5);
        config.setMinimumIdle(1);
        config.setPoolName("CraftersLogin-H2");

        this.dataSource = new HikariDataSource(config);
        plugin.getLogger().info("Connected to H2 database (" + dbFile.getName() + ".mv.db)");
    }

    @Override
    public void disconnect() throws SQLException {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("Disconnected from H2 database");
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Reopened on demand like the MySQL pool, so a query after disconnect() reconnects.
        if (dataSource == null || dataSource.isClosed()) {
            connect();
        }
        return dataSource.getConnection();
    }
}
