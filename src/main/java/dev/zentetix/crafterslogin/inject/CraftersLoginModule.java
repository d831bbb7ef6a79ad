package dev.zentetix.crafterslogin.inject;

import com.google.inject.AbstractModule;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.database.DatabaseManager;

/**
 * Guice bindings for the server plugin: the running plugin and its connected database. The
 * managers built through the injector take these in their constructors.
 */
public class CraftersLoginModule extends AbstractModule {

    private final CraftersLogin plugin;
    private final DatabaseManager database;

    public CraftersLoginModule(CraftersLogin plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.database = database;
    }

    @Override
    protected void configure() {
        bind(CraftersLogin.class).toInstance(plugin);
        bind(DatabaseManager.class).toInstance(database);
    }
}
