/*
 * Starts the login plugin by building every service in a fixed order: config defaults, the
 * database, a Guice injector, the managers, proxy detection, optional hooks into other plugins,
 * and then commands, listeners and a repeating cleanup task. The proxy mode read from the
 * validator decides whether plugin messaging channels and the Velocity handler are set up. It also
 * holds in memory each player's login state: authenticated flags, a pending second-factor set,
 * premium marks by UUID and by lowercased name, and saved locations. Commands, listeners and the
 * FastLogin hook read and write that state through the public methods at the bottom. onDisable
 * shuts down the network parts, the proxy listener, the encryption bridge and the database,
 * skipping any that were never created.
 */
package dev.zentetix.crafterslogin;

import dev.zentetix.crafterslogin.commands.AdminCommand;
import dev.zentetix.crafterslogin.commands.ChangePasswordCommand;
import dev.zentetix.crafterslogin.commands.CraftersLoginTabCompleter;
import dev.zentetix.crafterslogin.commands.EmptyTabCompleter;
import dev.zentetix.crafterslogin.commands.LoginCommand;
import dev.zentetix.crafterslogin.commands.OfflineCommand;
import dev.zentetix.crafterslogin.commands.PremiumCommand;
import dev.zentetix.crafterslogin.commands.RecoveryCommand;
import dev.zentetix.crafterslogin.commands.RegisterCommand;
import dev.zentetix.crafterslogin.commands.SecurityAnswerCommand;
import dev.zentetix.crafterslogin.commands.TwoFactorCommand;
import dev.zentetix.crafterslogin.commands.UnregisterCommand;
import dev.zentetix.crafterslogin.database.DatabaseFactory;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.encryption.EncryptionBridge;
import dev.zentetix.crafterslogin.gui.SignLoginManager;
import dev.zentetix.crafterslogin.hooks.CraftersStaffSynergyHook;
import dev.zentetix.crafterslogin.hooks.FloodgateHook;
import dev.zentetix.crafterslogin.hooks.SynergyStateStore;
import dev.zentetix.crafterslogin.listeners.AsyncPlayerChatListener;
import dev.zentetix.crafterslogin.listeners.DiscordEventListener;
import dev.zentetix.crafterslogin.listeners.InventoryListener;
import dev.zentetix.crafterslogin.listeners.PlayerCommandListener;
import dev.zentetix.crafterslogin.listeners.PlayerDropListener;
import dev.zentetix.crafterslogin.listeners.PlayerInteractListener;
import dev.zentetix.crafterslogin.listeners.PlayerJoinListener;
import dev.zentetix.crafterslogin.listeners.PlayerMoveListener;
import dev.zentetix.crafterslogin.listeners.PlayerPickupListener;
import dev.zentetix.crafterslogin.listeners.PlayerQuitListener;
import dev.zentetix.crafterslogin.listeners.PlayerRespawnListener;
import dev.zentetix.crafterslogin.listeners.ProxyMessageListener;
import dev.zentetix.crafterslogin.listeners.SecurityPreLoginListener;
import dev.zentetix.crafterslogin.listeners.SynergyRestoreListener;
import dev.zentetix.crafterslogin.listeners.VelocityForwardingHandler;
import dev.zentetix.crafterslogin.managers.AFKManager;
import dev.zentetix.crafterslogin.managers.BruteForceManager;
import dev.zentetix.crafterslogin.managers.CaptchaManager;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.managers.RecoveryManager;
import dev.zentetix.crafterslogin.managers.SessionManager;
import dev.zentetix.crafterslogin.managers.SpawnManager;
import dev.zentetix.crafterslogin.managers.StaffSecurityManager;
import dev.zentetix.crafterslogin.network.ProxyMessagingManager;
import dev.zentetix.crafterslogin.placeholders.CraftersLoginPlaceholderExpansion;
import dev.zentetix.crafterslogin.proxy.NetworkBridge;
import dev.zentetix.crafterslogin.proxy.ProxySecurityListener;
import dev.zentetix.crafterslogin.proxy.ProxyValidator;
import dev.zentetix.crafterslogin.services.DiscordWebhookService;
import dev.zentetix.crafterslogin.services.HIBPService;
import dev.zentetix.crafterslogin.services.IPSecurityService;
import dev.zentetix.crafterslogin.services.MailerService;
import dev.zentetix.crafterslogin.services.TwoFactorService;
import dev.zentetix.crafterslogin.updater.UpdateChecker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Main CraftersLogin plugin class.
 */
public class CraftersLogin extends JavaPlugin {

  /**
   * Set at the start of onEnable, so getInstance returns null before the plugin has been enabled.
   */
  private static CraftersLogin instance;
  private DatabaseManager database;
  private MessageManager messageManager;
  private SessionManager sessionManager;
  private SpawnManager spawnManager;
  private SignLoginManager signLoginManager;
  private MailerService mailerService;
  private RecoveryManager recoveryManager;
  /**
   * Written fully qualified because java.lang.SecurityManager is imported implicitly and would
   * otherwise clash with this name.
   */
  private dev.zentetix.crafterslogin.managers.SecurityManager securityManager;
  private StaffSecurityManager staffSecurityManager;
  private ProxyValidator proxyValidator;
  private NetworkBridge networkBridge;
  private ProxySecurityListener proxySecurityListener;
  private VelocityForwardingHandler velocityHandler;
  private EncryptionBridge encryptionBridge;
  private UpdateChecker updateChecker;
  /**
   * Built only after the database connects, because the module receives both the plugin and the
   * database instance.
   */
  private com.google.inject.Injector injector;
  private ProxyMessagingManager proxyMessagingManager;
  private dev.zentetix.crafterslogin.network.NetworkSessionManager networkSessionManager;
  private DiscordWebhookService discordService;
  private HIBPService hibpService;
  private IPSecurityService ipSecurityService;
  private TwoFactorService twoFactorService;
  private AFKManager afkManager;
  private BruteForceManager bruteForceManager;
  private CaptchaManager captchaManager;
  private CraftersStaffSynergyHook synergyHook;
  /**
   * Created with the plugin object rather than in onEnable, so getSynergyStateStore never returns
   * null, even when CraftersStaff is absent.
   */
  private final SynergyStateStore synergyStateStore = new SynergyStateStore();
  private FloodgateHook floodgateHook;
  
  /**
   * Plain map keyed by UUID; the cleanup task removes an entry only when the same UUID is also in
   * authenticatedPlayers and that player is offline.
   */
  private final Map<UUID, Boolean> premiumAuthenticated = new HashMap<>();
  /**
   * A missing key and a stored false both read as not authenticated through isAuthenticated.
   */
  private final Map<UUID, Boolean> authenticatedPlayers = new HashMap<>();
  /**
   * Concurrent key set that the cleanup task never touches, so an entry stays until
   * setPending2FA(uuid, false) removes it.
   */
  private final java.util.Set<UUID> pending2FA = java.util.concurrent.ConcurrentHashMap.newKeySet();
  /**
   * Written by savePlayerOriginalLocation and read once by getAndRemovePlayerOriginalLocation,
   * which also deletes it; the cleanup task drops entries for players who went offline while
   * authenticated.
   */
  private final Map<UUID, Location> playerLocations = new HashMap<>();

  /**
   * Holds lowercased usernames so that "Steve" and "steve" match the same entry; the cleanup task
   * does not prune this set.
   */
  private final java.util.Set<String> premiumAuthenticatedByName =
      java.util.concurrent.ConcurrentHashMap.newKeySet();

  @Override
  public void onEnable() {
    instance = this;
    dev.zentetix.crafterslogin.api.CraftersLoginAPI.init(this);
    getLogger().info("CraftersLogin v" + this.getDescription().getVersion() + " [SPIGOT MODE] - Enabling...");

    // saveDefaultConfig writes the bundled config only when none exists; addMissingConfigKeys then
    // adds any newer keys to an older file before any service is built.
    saveDefaultConfig();
    addMissingConfigKeys();

    // On failure the method returns at once, so no manager, listener or command exists; onDisable
    // checks each field for null and handles the fields that were never set.
    if (!initDatabase()) {
      getLogger().severe("Failed to initialize database. Disabling plugin...");
      Bukkit.getPluginManager().disablePlugin(this);
      return;
    }

    // Needs the connected database, so it must come after initDatabase; SpawnManager,
    // StaffSecurityManager and the network managers are taken from this injector, while the others
    // are built directly.
    this.injector = com.google.inject.Guice.createInjector(
        new dev.zentetix.crafterslogin.inject.CraftersLoginModule(this, this.database)
    );

    this.messageManager = new MessageManager(this);
    this.sessionManager = new SessionManager(this);
    this.spawnManager = injector.getInstance(SpawnManager.class);
    this.signLoginManager = new SignLoginManager(this);
    this.mailerService = new MailerService(this);
    this.recoveryManager = new RecoveryManager(this);
    this.securityManager = new dev.zentetix.crafterslogin.managers.SecurityManager(this);
    this.staffSecurityManager = injector.getInstance(StaffSecurityManager.class);

    // Must run before the first proxyValidator.getProxyMode() call just below; otherwise the
    // validator field is still null.
    initializeProxyDetection();

    this.networkSessionManager = injector.getInstance(dev.zentetix.crafterslogin.network.NetworkSessionManager.class);
    this.proxyMessagingManager = injector.getInstance(ProxyMessagingManager.class);
    // Messaging channels are registered only when the detected mode needs a proxy; in standalone
    // mode they are skipped and only logged.
    if (proxyValidator.getProxyMode().requiresProxy()) {
      this.proxyMessagingManager.registerChannels();
      getLogger().info("[Network] Proxy channels registered for " + proxyValidator.getProxyMode().name());
    } else {
      getLogger().info("[Network] Standalone mode: Proxy messaging channels disabled.");
    }
    
    this.discordService = new DiscordWebhookService(this);
    this.hibpService = new HIBPService(this);
    this.ipSecurityService = new IPSecurityService(this);
    this.twoFactorService = new TwoFactorService(this);
    this.afkManager = new AFKManager(this);
    this.bruteForceManager = new BruteForceManager(this);
    this.captchaManager = new CaptchaManager(this);

    getLogger().info("FastLogin will be used for standalone premium authentication.");
    
    // The FastLogin hook is tried only in standalone mode with FastLogin enabled. Every class and
    // method is reached by reflection, so nothing from FastLogin is needed at compile time. Any
    // Throwable, such as a missing method or class, is caught and logged as a warning, and
    // enabling goes on without the hook.
    if (!proxyValidator.getProxyMode().requiresProxy() && Bukkit.getPluginManager().isPluginEnabled("FastLogin")) {
      getLogger().info("FastLogin detected! Hooking CraftersLogin...");
      try {
        org.bukkit.plugin.Plugin fastLoginPlugin = Bukkit.getPluginManager().getPlugin("FastLogin");
        if (fastLoginPlugin != null) {
          // getCore is called on the FastLogin plugin instance; setAuthPluginHook is then called
          // on the object it returns.
          Object core = fastLoginPlugin.getClass().getMethod("getCore").invoke(fastLoginPlugin);
          
          Class<?> authPluginClass = Class.forName("com.github.games647.fastlogin.core.hooks.AuthPlugin");
          
          // Implements FastLogin's AuthPlugin interface reflectively
          Object hookProxy = java.lang.reflect.Proxy.newProxyInstance(
              fastLoginPlugin.getClass().getClassLoader(),
              new Class[] { authPluginClass },
              (proxy, method, args) -> {
                // forceLogin and forceRegister are handled the same way: create a session with the
                // player's IP, mark the UUID authenticated and send the auto-login message.
                // runTask moves this work onto the main server thread for a later tick, so true is
                // returned before the session exists.
                if (method.getName().equals("forceLogin") || method.getName().equals("forceRegister")) {
                  org.bukkit.entity.Player player = (org.bukkit.entity.Player) args[0];
                  Bukkit.getScheduler().runTask(this, () -> {
                      getSessionManager().createSession(player.getUniqueId(), player.getAddress().getAddress().getHostAddress());
                      setAuthenticated(player.getUniqueId(), true);
                      player.sendMessage(getMessageManager().getMessageNoPrefix("premium.auto-login"));
                  });
                  return true;
                } else if (method.getName().equals("isRegistered")) {
                  // isRegistered checks the database by username; any lookup exception is reported
                  // as "not registered" instead of reaching FastLogin.
                  String playerName = (String) args[0];
                  try {
                    return getDatabase().getAccountByUsername(playerName).isPresent();
                  } catch (Exception ex) {
                    return false;
                  }
                }
                // Every other method called on the proxy returns false.
                return false;
              }
          );
          
          // Installs the proxy as FastLogin's auth hook; "Successfully hooked" is logged only if
          // this reflective call did not throw.
          core.getClass().getMethod("setAuthPluginHook", authPluginClass).invoke(core, hookProxy);
          getLogger().info("Successfully hooked into FastLogin!");
        }
      } catch (Throwable e) {
          getLogger().warning("Failed to hook into FastLogin: " + e.getClass().getSimpleName() + " - " + e.getMessage());
      }
    }

    // Runs before the listeners are registered, so the Synergy check below already sees whether
    // synergyHook was created.
    initializeSynergy();
    this.floodgateHook = new FloodgateHook(this);
    this.floodgateHook.initialize();
    
    // Only the VELOCITY mode gets the forwarding handler; other modes that need a proxy still get
    // the messaging channels but not this handler.
    if (proxyValidator.getProxyMode() == dev.zentetix.crafterslogin.proxy.ProxyMode.VELOCITY) {
      this.velocityHandler = new VelocityForwardingHandler(this);
      this.velocityHandler.initialize();
      this.velocityHandler.register();
      getLogger().info("[Network] Velocity Forwarding Handler active.");
    }

    registerCommands();
    registerListeners();
    
    // synergyHook stays null when CraftersStaff is not enabled, so the null check comes before
    // isAvailable; the restore listener is added only when the bridge is usable.
    if (synergyHook != null && synergyHook.isAvailable()) {
      Bukkit.getPluginManager().registerEvents(new SynergyRestoreListener(this), this);
    }
    
    // AFKManager and CaptchaManager are themselves event listeners, so they are registered
    // directly rather than through registerListeners.
    Bukkit.getPluginManager().registerEvents(afkManager, this);
    Bukkit.getPluginManager().registerEvents(captchaManager, this);

    // The premium channel is registered for both incoming and outgoing messages, and only in proxy
    // modes.
    if (proxyValidator.getProxyMode().requiresProxy()) {
      getServer().getMessenger().registerIncomingPluginChannel(
          this,
          "crafterslogin:premium",
          new ProxyMessageListener(this));
      getServer().getMessenger().registerOutgoingPluginChannel(
          this,
          "crafterslogin:premium");
    }

    // Started after the listeners so that authentication state is already being filled in when the
    // first pass runs.
    startCleanupTask();

    // Checks only that PlaceholderAPI is installed (getPlugin), not that it is enabled; any
    // failure to register the expansion is logged with its stack trace and does not stop enabling.
    if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
      try {
        new CraftersLoginPlaceholderExpansion(this).register();
        getLogger().info("PlaceholderAPI expansion registered.");
      } catch (Exception e) {
        getLogger().log(java.util.logging.Level.WARNING, "Failed to register PlaceholderAPI expansion", e);
      }
    }


    // Started last, after every other service is up.
    this.updateChecker = new UpdateChecker(this);
    this.updateChecker.start();

    getLogger().info("CraftersLogin [SPIGOT] enabled successfully!");
  }

  /**
   * Leaves synergyHook null when CraftersStaff is not enabled, so any caller of getSynergyHook
   * must check for null.
   */
  private void initializeSynergy() {
    if (!Bukkit.getPluginManager().isPluginEnabled("CraftersStaff")) {
      getLogger().info("[Crafters Synergy] CraftersStaff not detected — bridge DISABLED.");
      return;
    }

    final String secret = "SYNERGY_SECRET_PLACEHOLDER";

    // The hook is built with the secret and then asked isAvailable; an installed CraftersStaff
    // whose API is not reachable only produces a warning.
    synergyHook = new CraftersStaffSynergyHook(secret);
    if (synergyHook.isAvailable()) {
      getLogger().info("[Crafters Synergy] CraftersStaff detected — StaffMode/Vanish bridge ACTIVE.");
    } else {
      getLogger().warning("[Crafters Synergy] CraftersStaff is installed but its Synergy API is not available. "
          + "Ensure the secret-key in CraftersStaff config.yml matches.");
    }
  }

  /**
   * Order matters: the validator is initialized before the bridge that takes it, and the security
   * listener takes both. The listener is not registered here, but onDisable still unregisters it.
   */
  private void initializeProxyDetection() {
    this.proxyValidator = new ProxyValidator(this);
    this.proxyValidator.initialize();

    this.networkBridge = new NetworkBridge(this, this.proxyValidator);
    this.networkBridge.initialize();

    this.proxySecurityListener = new ProxySecurityListener(this, this.proxyValidator, this.networkBridge);
  }

  /**
   * Each shutdown step is null-checked because onEnable may have stopped early after a database
   * failure. The database is disconnected last.
   */
  @Override
  public void onDisable() {
    if (networkSessionManager != null) {
      networkSessionManager.shutdown();
    }

    if (networkBridge != null) {
      networkBridge.shutdown();
    }

    if (proxySecurityListener != null) {
      proxySecurityListener.unregister();
    }

    // Exceptions are ignored here so that a failing bridge still lets the database disconnect run.
    if (encryptionBridge != null) {
      try {
        encryptionBridge.disable();
      } catch (Exception ignored) {
      }
    }

    if (database != null) {
      try {
        database.disconnect();
      } catch (Exception ignored) {
      }
    }

    getLogger().info("CraftersLogin disabled.");
  }

  public ProxyValidator getProxyValidator() {
    return proxyValidator;
  }

  public NetworkBridge getNetworkBridge() {
    return networkBridge;
  }

  public FloodgateHook getFloodgateHook() {
    return floodgateHook;
  }

  /**
   * Assigns database before connecting, so the field can be non-null even when connect or
   * createTables throws; onDisable then still tries to disconnect it. Any exception yields false
   * after logging the message and stack trace.
   */
  private boolean initDatabase() {
    try {
      database = DatabaseFactory.createDatabase(this);
      database.connect();
      database.createTables();
      getLogger().info("Database initialized successfully");
      return true;
    } catch (Exception e) {
      getLogger().severe("Failed to initialize database: " + e.getMessage());
      e.printStackTrace();
      return false;
    }
  }

  /**
   * One EmptyTabCompleter is shared by the commands that take no completions. 2fa and recovery act
   * as their own completers, and securityanswer and setsecurityanswer share a single
   * SecurityAnswerCommand instance.
   */
  private void registerCommands() {
    EmptyTabCompleter emptyTabCompleter = new EmptyTabCompleter();

    getCommand("crafterslogin").setExecutor(new AdminCommand(this));
    getCommand("crafterslogin").setTabCompleter(new CraftersLoginTabCompleter(this));
    
    getCommand("register").setExecutor(new RegisterCommand(this));
    getCommand("register").setTabCompleter(emptyTabCompleter);

    getCommand("login").setExecutor(new LoginCommand(this));
    getCommand("login").setTabCompleter(emptyTabCompleter);
    
    getCommand("changepassword").setExecutor(new ChangePasswordCommand(this));
    getCommand("changepassword").setTabCompleter(emptyTabCompleter);

    getCommand("unregister").setExecutor(new UnregisterCommand(this));
    getCommand("unregister").setTabCompleter(emptyTabCompleter);

    TwoFactorCommand twoFactorCmd = new TwoFactorCommand(this);
    getCommand("2fa").setExecutor(twoFactorCmd);
    getCommand("2fa").setTabCompleter(twoFactorCmd);

    RecoveryCommand recoveryCmd = new RecoveryCommand(this);
    getCommand("recovery").setExecutor(recoveryCmd);
    getCommand("recovery").setTabCompleter(recoveryCmd);

    SecurityAnswerCommand securityAnswerCommand = new SecurityAnswerCommand(this);
    getCommand("securityanswer").setExecutor(securityAnswerCommand);
    getCommand("securityanswer").setTabCompleter(emptyTabCompleter);
    getCommand("setsecurityanswer").setExecutor(securityAnswerCommand);
    getCommand("setsecurityanswer").setTabCompleter(emptyTabCompleter);

    getCommand("premium").setExecutor(new PremiumCommand(this));
    getCommand("premium").setTabCompleter(emptyTabCompleter);
    
    getCommand("offline").setExecutor(new OfflineCommand(this));
    getCommand("offline").setTabCompleter(emptyTabCompleter);

    getLogger().info("Registered all commands");
  }

  private void registerListeners() {
    // Registers the player event listeners; the AFK, captcha and Synergy restore listeners are
    // registered separately in onEnable.
    getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
    getServer().getPluginManager().registerEvents(new PlayerQuitListener(this), this);
    getServer().getPluginManager().registerEvents(new PlayerCommandListener(this), this);
    getServer().getPluginManager().registerEvents(new AsyncPlayerChatListener(this), this);
    getServer().getPluginManager().registerEvents(new PlayerMoveListener(this), this);
    getServer().getPluginManager().registerEvents(new PlayerInteractListener(this), this);
    getServer().getPluginManager().registerEvents(new PlayerDropListener(this), this);
    getServer().getPluginManager().registerEvents(new PlayerPickupListener(this), this);
    getServer().getPluginManager().registerEvents(new InventoryListener(this), this);
    // Receives the same DiscordWebhookService instance that getDiscordService returns.
    getServer().getPluginManager().registerEvents(new DiscordEventListener(this, discordService), this);
    // Receives the same IPSecurityService instance that getIpSecurityService returns.
    getServer().getPluginManager().registerEvents(new SecurityPreLoginListener(this, ipSecurityService), this);
    getServer().getPluginManager().registerEvents(new PlayerRespawnListener(this), this);

    getLogger().info("Registered all event listeners");
  }

  private void startCleanupTask() {
    // In server ticks: at the normal 20 ticks per second, 6000 ticks is 300 seconds, or 5 minutes,
    // which matches the log line. It is used both as the first delay and as the period.
    long interval = 6000L;
    new BukkitRunnable() {
      @Override
      public void run() {
        try {
          if (sessionManager != null) {
            // Expired sessions are cleared first, then the in-memory maps are pruned.
            sessionManager.cleanupExpiredSessions();
          }

          // Iterates over a copy because removing keys from authenticatedPlayers while looping
          // over it directly would throw ConcurrentModificationException.
          Map<UUID, Boolean> copy = new HashMap<>(authenticatedPlayers);
          for (UUID uuid : copy.keySet()) {
            org.bukkit.entity.Player player = getServer().getPlayer(uuid);
            // Only UUIDs present in authenticatedPlayers are checked. A player who saved a
            // location or premium mark but never got an authenticated entry keeps those entries
            // after quitting, and pending2FA and the name set are not touched here.
            if (player == null || !player.isOnline()) {
              authenticatedPlayers.remove(uuid);
              premiumAuthenticated.remove(uuid);
              playerLocations.remove(uuid);
            }
          }
          getLogger().fine("Cleanup task completed");
        } catch (Exception e) {
          getLogger().warning("Error during cleanup task: " + e.getMessage());
        }
      }
    }.runTaskTimer(this, interval, interval);
    getLogger().info("Cleanup task started (runs every 5 minutes)");
  }

  /**
   * Each key is written only when absent, so values the admin already set are kept; saveConfig
   * runs only when at least one key was added.
   */
  private void addMissingConfigKeys() {
    boolean modified = false;

    if (!getConfig().contains("database.migration-target.type")) {
      getConfig().set("database.migration-target.type", "mysql");
      modified = true;
    }

    if (!getConfig().contains("database.migration-target.h2.file")) {
      getConfig().set("database.migration-target.h2.file", "migration/crafterslogin");
      modified = true;
    }
    if (!getConfig().contains("database.migration-target.mysql.host")) {
      getConfig().set("database.migration-target.mysql.host", "localhost");
      modified = true;
    }
    if (!getConfig().contains("database.migration-target.mysql.port")) {
      getConfig().set("database.migration-target.mysql.port", 3306);
      modified = true;
    }
    if (!getConfig().contains("database.migration-target.mysql.name")) {
      getConfig().set("database.migration-target.mysql.name", "crafterslogin");
      modified = true;
    }
    if (!getConfig().contains("database.migration-target.mysql.username")) {
      getConfig().set("database.migration-target.mysql.username", "root");
      modified = true;
    }
    if (!getConfig().contains("database.migration-target.mysql.password")) {
      getConfig().set("database.migration-target.mysql.password", "");
      modified = true;
    }
    if (!getConfig().contains("database.migration-target.mysql.useSSL")) {
      getConfig().set("database.migration-target.mysql.useSSL", false);
      modified = true;
    }
    if (!getConfig().contains("database.migration-target.mysql.pool.maximum-pool-size")) {
      getConfig().set("database.migration-target.mysql.pool.maximum-pool-size", 10);
      modified = true;
    }
    if (!getConfig().contains("database.migration-target.mysql.pool.minimum-idle")) {
      getConfig().set("database.migration-target.mysql.pool.minimum-idle", 5);
      modified = true;
    }
    if (!getConfig().contains("database.migration-target.mysql.pool.maximum-lifetime")) {
      getConfig().set("database.migration-target.mysql.pool.maximum-lifetime", 1800000);
      modified = true;
    }
    if (!getConfig().contains("database.migration-target.mysql.pool.connection-timeout")) {
      getConfig().set("database.migration-target.mysql.pool.connection-timeout", 5000);
      modified = true;
    }

    if (!getConfig().contains("security.enable-login-timeout")) {
      getConfig().set("security.enable-login-timeout", true);
      modified = true;
    }
    if (!getConfig().contains("security.max-concurrent-per-ip")) {
      getConfig().set("security.max-concurrent-per-ip", 0);
      modified = true;
    }
    if (!getConfig().contains("security.block-pwned-passwords")) {
      getConfig().set("security.block-pwned-passwords", true);
      modified = true;
    }

    // The whole discord group depends on the single discord.enabled key. If it is absent, all five
    // keys are written, replacing any sibling values already in the file. If it is present,
    // missing siblings such as discord.webhook-url are not added.
    if (!getConfig().contains("discord.enabled")) {
      getConfig().set("discord.enabled", false);
      getConfig().set("discord.webhook-url", "");
      getConfig().set("discord.events.register", true);
      getConfig().set("discord.events.login", false);
      getConfig().set("discord.events.failed-login", true);
      modified = true;
    }

    // The same all-or-nothing rule applies here and to the geo-ip block below: each group is keyed
    // only on its enabled flag.
    if (!getConfig().contains("security.anti-vpn.enabled")) {
      getConfig().set("security.anti-vpn.enabled", false);
      getConfig().set("security.anti-vpn.api-key", "");
      getConfig().set("security.anti-vpn.kick-message", "&cVPNs and Proxies are not allowed on this server.\n&ePlease disable your VPN and try again.");
      modified = true;
    }
    if (!getConfig().contains("security.geo-ip.enabled")) {
      getConfig().set("security.geo-ip.enabled", false);
      getConfig().set("security.geo-ip.blocked-countries", Arrays.asList("RU", "CN"));
      getConfig().set("security.geo-ip.kick-message", "&cConnections from your country are currently restricted for security reasons.");
      modified = true;
    }

    // Each update key is checked on its own, unlike the grouped blocks above.
    if (!getConfig().contains("updates.enable")) {
      getConfig().set("updates.enable", true);
      modified = true;
    }
    if (!getConfig().contains("updates.notify-staff")) {
      getConfig().set("updates.notify-staff", true);
      modified = true;
    }
    if (!getConfig().contains("updates.check-interval")) {
      getConfig().set("updates.check-interval", 60);
      modified = true;
    }
    if (!getConfig().contains("updates.modrinth-project")) {
      getConfig().set("updates.modrinth-project", "1ttKrKwS");
      modified = true;
    }

    // Saving writes the in-memory config, defaults included, back to the config file.
    if (modified) {
      saveConfig();
    }
  }

  /**
   * Returns null until onEnable has run.
   */
  public static CraftersLogin getInstance() {
    return instance;
  }

  public DatabaseManager getDatabase() {
    return database;
  }

  public MessageManager getMessageManager() {
    return messageManager;
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  public SpawnManager getSpawnManager() {
    return spawnManager;
  }

  public SignLoginManager getSignLoginManager() {
    return signLoginManager;
  }

  public MailerService getMailerService() {
    return mailerService;
  }

  public RecoveryManager getRecoveryManager() {
    return recoveryManager;
  }

  public dev.zentetix.crafterslogin.managers.SecurityManager getSecurityManager() {
    return securityManager;
  }

  public StaffSecurityManager getStaffSecurityManager() {
    return staffSecurityManager;
  }

  public UpdateChecker getUpdateChecker() {
    return updateChecker;
  }

  public CraftersStaffSynergyHook getSynergyHook() {
    return synergyHook;
  }

  public SynergyStateStore getSynergyStateStore() {
    return synergyStateStore;
  }

  /**
   * Null if onEnable returned after a database failure, as are all other injector-built or
   * later-built services.
   */
  public dev.zentetix.crafterslogin.network.NetworkSessionManager getNetworkSessionManager() {
    return networkSessionManager;
  }

  public ProxyMessagingManager getProxyMessagingManager() {
    return proxyMessagingManager;
  }

  public DiscordWebhookService getDiscordService() {
    return discordService;
  }

  public HIBPService getHibpService() {
    return hibpService;
  }

  public IPSecurityService getIpSecurityService() {
    return ipSecurityService;
  }

  public TwoFactorService getTwoFactorService() {
    return twoFactorService;
  }

  public AFKManager getAfkManager() {
    return afkManager;
  }

  public BruteForceManager getBruteForceManager() {
    return bruteForceManager;
  }

  public CaptchaManager getCaptchaManager() {
    return captchaManager;
  }

  /**
   * Stores false instead of removing the key; isAuthenticated treats both the same, but a stored
   * false keeps the UUID in the cleanup task's scan.
   */
  public void setAuthenticated(UUID uuid, boolean authenticated) {
    authenticatedPlayers.put(uuid, authenticated);
  }

  public void removeAuthenticated(UUID uuid) {
    authenticatedPlayers.remove(uuid);
  }

  /**
   * getOrDefault makes unknown UUIDs read as not authenticated.
   */
  public boolean isAuthenticated(UUID uuid) {
    return authenticatedPlayers.getOrDefault(uuid, false);
  }
  /**
   * true adds the UUID and false removes it; adding an existing UUID or removing a missing one
   * changes nothing.
   */
  public void setPending2FA(UUID uuid, boolean pending) {
    if (pending) {
      pending2FA.add(uuid);
    } else {
      pending2FA.remove(uuid);
    }
  }

  public boolean isPending2FA(UUID uuid) {
    return pending2FA.contains(uuid);
  }
  

  
  /**
   * The bypass permission makes this return true without touching the map, whereas
   * isAuthenticated(uuid) ignores permissions, so the two checks can disagree for bypass holders.
   */
  public boolean isPlayerAuthenticated(org.bukkit.entity.Player player) {
    if (player.hasPermission("crafterslogin.bypass")) {
      return true;
    }
    return isAuthenticated(player.getUniqueId());
  }

  /**
   * A second save for the same UUID replaces the earlier location.
   */
  public void savePlayerOriginalLocation(UUID uuid, Location location) {
    playerLocations.put(uuid, location);
  }

  /**
   * Returns the saved location only once; a second call, or a call after the cleanup task pruned
   * the entry, returns null.
   */
  public Location getAndRemovePlayerOriginalLocation(UUID uuid) {
    return playerLocations.remove(uuid);
  }

  /**
   * Only ever stores true; clearPremiumAuthentication is the way to unset it.
   */
  public void markPremiumAuthenticated(UUID uuid) {
    premiumAuthenticated.put(uuid, true);
  }

  /**
   * Unknown UUIDs read as false through getOrDefault.
   */
  public boolean isPremiumAuthenticated(UUID uuid) {
    return premiumAuthenticated.getOrDefault(uuid, false);
  }

  public void clearPremiumAuthentication(UUID uuid) {
    premiumAuthenticated.remove(uuid);
  }

  /**
   * Lowercases the name before storing it, so lookups ignore case; a null username throws
   * NullPointerException from toLowerCase.
   */
  public void markPremiumAuthenticatedByName(String username) {
    premiumAuthenticatedByName.add(username.toLowerCase());
  }

  /**
   * Lowercases the same way as markPremiumAuthenticatedByName, so a name marked as "Steve" is
   * found as "STEVE".
   */
  public boolean isPremiumAuthenticatedByName(String username) {
    return premiumAuthenticatedByName.contains(username.toLowerCase());
  }

  /**
   * Removing a name that was never marked changes nothing.
   */
  public void clearPremiumAuthenticationByName(String username) {
    premiumAuthenticatedByName.remove(username.toLowerCase());
  }
}
