// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.zip.ZipEntry;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * A plain Spigot stand-in: loads the plug-ins of plugins/ (and those on the class path), runs
 * a main thread at 20 ticks a second, and records, per player, every line his client would
 * show. Tests drive it through the public methods; ServerMain drives it from standard input.
 */
public class StandInServer implements Server {
  private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

  private final Path dir;
  private final Options options;
  private final Logger logger = Logger.getLogger("Minecraft");
  private final StandInScheduler scheduler = new StandInScheduler(this);
  private final StandInPluginManager pluginManager = new StandInPluginManager(this);
  private final StandInMessenger messenger = new StandInMessenger(this);
  private final StandInConsole console = new StandInConsole(this);
  private final StandInWorld world = new StandInWorld("world");
  private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
  private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
  private final Map<UUID, String> known = new ConcurrentHashMap<>();
  private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
  private final Map<String, Map<String, Boolean>> explicitPermissions = new ConcurrentHashMap<>();
  private final Map<UUID, Location> lastLocation = new ConcurrentHashMap<>();
  private final Map<UUID, ItemStack[]> lastInventory = new ConcurrentHashMap<>();
  private final Map<String, List<String>> received = new ConcurrentHashMap<>();
  private final List<URLClassLoader> loaders = new ArrayList<>();
  private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
  private final Object tickLock = new Object();
  private final PrintStream out = System.out;
  private volatile Thread mainThread;
  private volatile boolean running;
  private volatile long currentTick;
  private int nextPort = 50000;

  private StandInServer(Path dir, Options options) {
    this.dir = dir;
    this.options = options;
  }

  /**
   * The UUID an offline-mode server gives a name.
   */
  public static UUID offlineUuid(String name) {
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Starts a server in dir: the main thread, then ProtocolLib and the optional plug-ins the
   * options name, then the plug-ins of dir/plugins/*.jar and of the class path, each loaded and
   * enabled in dependency order.
   */
  public static StandInServer start(Path dir, Options options) {
    setUpLogging();
    StandInServer server = new StandInServer(dir.toAbsolutePath(), options);
    Bukkit.setServer(server);
    server.running = true;
    Thread main = new Thread(server::loop, "Server thread");
    server.mainThread = main;
    main.start();
    server.callOnMain(() -> {
      server.loadAndEnablePlugins();
      return null;
    });
    return server;
  }

  private static void setUpLogging() {
    Logger root = Logger.getLogger("");
    for (java.util.logging.Handler h : root.getHandlers()) {
      root.removeHandler(h);
    }
    StreamHandler handler = new StreamHandler(System.err, new Formatter() {
      private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");

      @Override
      public String format(LogRecord r) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(time.format(new Date(r.getMillis()))).append(' ').append(r.getLevel())
            .append("]: ").append(formatMessage(r)).append(System.lineSeparator());
        if (r.getThrown() != null) {
          java.io.StringWriter sw = new java.io.StringWriter();
          r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
          sb.append(sw);
        }
        return sb.toString();
      }
    }) {
      @Override
      public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
      }
    };
    handler.setLevel(Level.INFO);
    root.addHandler(handler);
    root.setLevel(Level.INFO);
  }

  // ---- main thread ----

  private void loop() {
    long next = System.nanoTime();
    while (running) {
      currentTick++;
      scheduler.heartbeat(currentTick);
      synchronized (tickLock) {
        tickLock.notifyAll();
      }
      next += TICK_NANOS;
      long now = System.nanoTime();
      if (now - next > 40 * TICK_NANOS) {
        next = now;
      }
      while (running) {
        long wait = next - System.nanoTime();
        if (wait <= 0) {
          break;
        }
        try {
          Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
          if (job != null) {
            job.run();
          }
        } catch (InterruptedException e) {
          running = false;
        }
      }
    }
    Runnable job;
    while ((job = jobs.poll()) != null) {
      job.run();
    }
  }

  /**
   * Runs the work on the main thread and waits for its result (directly when already on it).
   */
  public <T> T callOnMain(Callable<T> work) {
    if (isPrimaryThread()) {
      try {
        return work.call();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    if (!running) {
      throw new IllegalStateException("The server is stopped");
    }
    FutureTask<T> task = new FutureTask<>(work);
    jobs.add(task);
    try {
      return task.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    } catch (ExecutionException e) {
      if (e.getCause() instanceof RuntimeException r) {
        throw r;
      }
      throw new IllegalStateException(e.getCause());
    }
  }

  /**
   * Queues the work for the main thread without waiting.
   */
  public void runOnMain(Runnable work) {
    jobs.add(work);
  }

  public long getCurrentTick() {
    return currentTick;
  }

  /**
   * Waits until n more ticks have passed (a tick is 50 ms).
   */
  public void tick(long n) {
    long target = currentTick + n;
    synchronized (tickLock) {
      while (running && currentTick < target) {
        try {
          tickLock.wait(100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  /**
   * Ticks until the player (or CONSOLE) has received a line containing the text, at most
   * maxTicks; returns that line, or null.
   */
  public String awaitLine(String name, String text, long maxTicks) {
    long end = currentTick + maxTicks;
    int seen = 0;
    while (true) {
      List<String> lines = received(name);
      for (int i = seen; i < lines.size(); i++) {
        if (lines.get(i).contains(text)) {
          return lines.get(i);
        }
      }
      seen = lines.size();
      if (currentTick >= end || !running) {
        return null;
      }
      tick(1);
    }
  }

  // ---- what players and the console receive ----

  /**
   * Records one line for a player or CONSOLE, colour codes removed, and prints it when asked.
   */
  void emit(String who, String kind, String text) {
    String clean = ChatColor.stripColor(text == null ? "" : text).replace("\r", "").replace("\n", " / ");
    String line = "[" + who + "] " + kind + (clean.isEmpty() ? "" : " " + clean);
    received.computeIfAbsent(who.toLowerCase(), k -> Collections.synchronizedList(new ArrayList<>())).add(line);
    if (options.print && !(kind.equals("MSG") && clean.isBlank())) {
      synchronized (out) {
        out.println(line);
        out.flush();
      }
    }
  }

  /**
   * Every line the player (or "CONSOLE") has received so far.
   */
  public List<String> received(String name) {
    List<String> lines = received.get(name.toLowerCase());
    if (lines == null) {
      return new ArrayList<>();
    }
    synchronized (lines) {
      return new ArrayList<>(lines);
    }
  }

  /**
   * Forgets the lines received so far by the player (or "CONSOLE").
   */
  public void clearReceived(String name) {
    received.remove(name.toLowerCase());
  }

  void recordPluginMessage(StandInPlayer player, String channel, byte[] message) {
    logger.fine("Plugin message to " + player.getName() + " on " + channel + ": " + message.length + " bytes");
  }

  // ---- plug-ins ----

  /**
   * A plug-in found but not loaded yet: its plugin.yml, class loader and where it came from.
   */
  record Candidate(PluginDescriptionFile description, ClassLoader loader, String source) {
  }

  /**
   * A jar plug-in's class loader; resources are looked up in its own jar only. A class that is
   * neither the server's nor in its jar is looked up in the other plug-ins' jars, as on Spigot.
   */
  private final class JarLoader extends URLClassLoader implements JavaPlugin.ResourceSource {
    JarLoader(URL jar, ClassLoader parent) {
      super(new URL[] {jar}, parent);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      try {
        return findOwnClass(name);
      } catch (ClassNotFoundException e) {
        for (URLClassLoader other : loaders) {
          if (other != this && other instanceof JarLoader jar) {
            try {
              return jar.findOwnClass(name);
            } catch (ClassNotFoundException notThere) {
              // try the next plug-in
            }
          }
        }
        throw e;
      }
    }

    private Class<?> findOwnClass(String name) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        Class<?> loaded = findLoadedClass(name);
        return loaded != null ? loaded : super.findClass(name);
      }
    }

    @Override
    public URL findOwnResource(String name) {
      return findResource(name);
    }
  }

  private void loadAndEnablePlugins() throws IOException {
    Map<String, Candidate> candidates = new LinkedHashMap<>();
    for (Candidate c : BuiltinPlugins.candidates(options)) {
      candidates.put(c.description().getName().toLowerCase(), c);
    }
    Path pluginsDir = dir.resolve("plugins");
    Files.createDirectories(pluginsDir);
    try (var stream = Files.list(pluginsDir)) {
      for (Path jar : stream.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
        try (JarFile jf = new JarFile(jar.toFile())) {
          ZipEntry entry = jf.getEntry("plugin.yml");
          if (entry == null) {
            logger.severe("Could not load '" + jar + "': jar does not contain plugin.yml");
            continue;
          }
          try (InputStream in = jf.getInputStream(entry)) {
            PluginDescriptionFile d = new PluginDescriptionFile(in);
            JarLoader loader = new JarLoader(jar.toUri().toURL(), getClass().getClassLoader());
            loaders.add(loader);
            addCandidate(candidates, new Candidate(d, loader, jar.toString()));
          }
        } catch (InvalidDescriptionException e) {
          logger.log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + pluginsDir + "'", e);
        }
      }
    }
    if (options.classpathPlugins) {
      ClassLoader cl = getClass().getClassLoader();
      Enumeration<URL> ymls = cl.getResources("plugin.yml");
      while (ymls.hasMoreElements()) {
        URL url = ymls.nextElement();
        try (InputStream in = url.openStream()) {
          addCandidate(candidates, new Candidate(new PluginDescriptionFile(in), cl, url.toString()));
        } catch (InvalidDescriptionException e) {
          logger.log(Level.SEVERE, "Could not load plugin.yml at " + url, e);
        }
      }
    }
    List<Plugin> loaded = new ArrayList<>();
    Set<String> done = new HashSet<>();
    boolean progress = true;
    while (progress) {
      progress = false;
      // The loadbefore lists of plugin.yml are not read here. Two candidates that soft-depend on
      // each other wait for each other, never become ready and are reported below as having an
      // unknown dependency. Bukkit instead loads one of them, ignoring its soft dependencies.
      for (Candidate c : new ArrayList<>(candidates.values())) {
        PluginDescriptionFile d = c.description();
        boolean ready = d.getDepend().stream().allMatch(n -> done.contains(n.toLowerCase()))
            && d.getSoftDepend().stream().allMatch(n -> done.contains(n.toLowerCase())
            || !candidates.containsKey(n.toLowerCase()));
        if (!ready) {
          continue;
        }
        candidates.remove(d.getName().toLowerCase());
        done.add(d.getName().toLowerCase());
        progress = true;
        try {
          File dataFolder = dir.resolve("plugins").resolve(d.getName()).toFile();
          JavaPlugin plugin = JavaPluginLoader.load(this, d, dataFolder, c.loader());
          pluginManager.add(plugin);
          logger.info("[" + d.getName() + "] Loading " + d.getFullName());
          plugin.onLoad();
          loaded.add(plugin);
        } catch (Throwable e) {
          logger.log(Level.SEVERE, "Could not load '" + c.source() + "'", e);
        }
      }
    }
    for (Candidate c : candidates.values()) {
      List<String> missing = new ArrayList<>();
      for (String n : c.description().getDepend()) {
        if (!done.contains(n.toLowerCase())) {
          missing.add(n);
        }
      }
      logger.severe("Could not load '" + c.source() + "': Unknown dependency " + String.join(", ", missing)
          + ". Please download and install these plugins to run '" + c.description().getName() + "'.");
    }
    // Here every loaded plug-in is enabled in one pass after all have loaded, and the load setting
    // of plugin.yml is not read. Bukkit enables STARTUP plug-ins before the worlds load and the
    // others after.
    for (Plugin p : loaded) {
      pluginManager.enablePlugin(p);
    }
    logger.info("Done! " + pluginManager.enabledPlugins().size() + " plugins enabled. Type \"help\" for help.");
  }

  private void addCandidate(Map<String, Candidate> candidates, Candidate c) {
    String key = c.description().getName().toLowerCase();
    // Here the first candidate under a name is kept: built-ins, then jars in sorted path order,
    // then the class path. Bukkit's loader keeps the later file and logs the clash at severe
    // level.
    if (candidates.containsKey(key)) {
      logger.warning("Ambiguous plugin name '" + c.description().getName() + "': using "
          + candidates.get(key).source() + ", not " + c.source());
      return;
    }
    candidates.put(key, c);
  }

  void registerCommand(Plugin plugin, String name, Map<String, Object> props) {
    PluginCommand command = new PluginCommand(name, plugin);
    if (props.get("usage") != null) {
      command.setUsage(String.valueOf(props.get("usage")));
    }
    if (props.get("permission") != null) {
      command.setPermission(String.valueOf(props.get("permission")));
    }
    if (props.get("permission-message") != null) {
      command.setPermissionMessage(String.valueOf(props.get("permission-message")));
    }
    List<String> aliases = new ArrayList<>();
    Object a = props.get("aliases");
    if (a instanceof List<?> list) {
      for (Object o : list) {
        aliases.add(String.valueOf(o).toLowerCase());
      }
    } else if (a != null) {
      aliases.add(String.valueOf(a).toLowerCase());
    }
    String prefix = plugin.getName().toLowerCase() + ":";
    commands.put(prefix + name.toLowerCase(), command);
    commands.putIfAbsent(name.toLowerCase(), command);
    for (String alias : aliases) {
      commands.put(prefix + alias, command);
      commands.putIfAbsent(alias, command);
    }
  }

  void unregisterCommands(Plugin plugin) {
    commands.values().removeIf(c -> c.getPlugin() == plugin);
  }

  // ---- Server ----

  @Override
  public String getVersion() {
    return options.version;
  }

  public Options getOptions() {
    return options;
  }

  public Path getDirectory() {
    return dir;
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public StandInScheduler getScheduler() {
    return scheduler;
  }

  @Override
  public StandInPluginManager getPluginManager() {
    return pluginManager;
  }

  @Override
  public StandInMessenger getMessenger() {
    return messenger;
  }

  @Override
  public Collection<? extends Player> getOnlinePlayers() {
    synchronized (online) {
      // This is a snapshot copy, so players who join or quit later do not show in it. CraftBukkit
      // returns a read-only live view of its player list.
      return Collections.unmodifiableList(new ArrayList<>(online.values()));
    }
  }

  @Override
  public StandInPlayer getPlayer(UUID uuid) {
    return online.get(uuid);
  }

  @Override
  public StandInPlayer getPlayer(String name) {
    StandInPlayer exact = getPlayerExact(name);
    if (exact != null) {
      return exact;
    }
    String lower = name.toLowerCase();
    StandInPlayer found = null;
    int delta = Integer.MAX_VALUE;
    for (Player p : getOnlinePlayers()) {
      if (p.getName().toLowerCase().startsWith(lower) && p.getName().length() - lower.length() < delta) {
        found = (StandInPlayer) p;
        delta = p.getName().length() - lower.length();
      }
    }
    return found;
  }

  @Override
  public StandInPlayer getPlayerExact(String name) {
    for (Player p : getOnlinePlayers()) {
      if (p.getName().equalsIgnoreCase(name)) {
        return (StandInPlayer) p;
      }
    }
    return null;
  }

  public OfflinePlayer getOfflinePlayer(UUID uuid) {
    Player p = getPlayer(uuid);
    return p != null ? p : new StandInOfflinePlayer(this, known.get(uuid), uuid);
  }

  public OfflinePlayer getOfflinePlayer(String name) {
    Player p = getPlayerExact(name);
    // This always gives the offline-mode UUID of the name, as a Spigot server with online-mode off
    // does. An online-mode server looks the profile up instead.
    return p != null ? p : new StandInOfflinePlayer(this, name, offlineUuid(name));
  }

  @Override
  public World getWorld(String name) {
    // Only the one world named "world" exists; any other name gives null.
    return world.getName().equals(name) ? world : null;
  }

  @Override
  public ConsoleCommandSender getConsoleSender() {
    return console;
  }

  @Override
  public Inventory createInventory(InventoryHolder owner, int size, String title) {
    // The owner argument is not passed on to the inventory. Bukkit's inventory returns that owner
    // from getHolder.
    return new StandInInventory(size, title);
  }

  public boolean isPrimaryThread() {
    return Thread.currentThread() == mainThread;
  }

  @Override
  public PluginCommand getPluginCommand(String name) {
    return commands.get(name.toLowerCase());
  }

  /**
   * Runs a command line (without '/') as the sender; false when no plug-in has that command.
   */
  @Override
  public boolean dispatchCommand(CommandSender sender, String commandLine) {
    if (!isPrimaryThread()) {
      return callOnMain(() -> dispatchCommand(sender, commandLine));
    }
    String[] parts = commandLine.split(" ");
    if (parts.length == 0 || parts[0].isEmpty()) {
      return false;
    }
    PluginCommand command = commands.get(parts[0].toLowerCase());
    // An unknown command returns false here without a message to the sender; command and console
    // send their own. CraftBukkit's dispatchCommand sends its unknown-command message itself.
    if (command == null) {
      return false;
    }
    String[] args = new String[parts.length - 1];
    System.arraycopy(parts, 1, args, 0, args.length);
    try {
      command.execute(sender, parts[0], args);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
          + command.getPlugin().getDescription().getFullName(), e);
      sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
    }
    return true;
  }

  /**
   * The completions the sender's client would get for the (partial) command line.
   */
  public List<String> tabComplete(CommandSender sender, String line) {
    return callOnMain(() -> {
      String[] parts = line.split(" ", -1);
      List<String> out = new ArrayList<>();
      if (parts.length == 1) {
        for (Map.Entry<String, PluginCommand> e : commands.entrySet()) {
          String perm = e.getValue().getPermission();
          if (e.getKey().startsWith(parts[0].toLowerCase()) && (perm == null || sender.hasPermission(perm))) {
            out.add(e.getKey());
          }
        }
        Collections.sort(out);
        return out;
      }
      PluginCommand command = commands.get(parts[0].toLowerCase());
      if (command == null) {
        return out;
      }
      String[] args = new String[parts.length - 1];
      System.arraycopy(parts, 1, args, 0, args.length);
      return command.tabComplete(sender, parts[0], args);
    });
  }

  // ---- permissions ----

  boolean isOp(UUID uuid) {
    return ops.contains(uuid);
  }

  /**
   * Makes the named player an operator or not (he need not be online).
   */
  public void setOp(String name, boolean op) {
    UUID uuid = getOfflinePlayer(name).getUniqueId();
    if (op) {
      ops.add(uuid);
      console.sendMessage("Made " + name + " a server operator");
    } else {
      ops.remove(uuid);
      console.sendMessage("Made " + name + " no longer a server operator");
    }
  }

  /**
   * Sets (true/false) or clears (null) a permission for the named player.
   */
  public void setPermission(String name, String permission, Boolean value) {
    Map<String, Boolean> perms = explicitPermissions.computeIfAbsent(name.toLowerCase(), k -> new ConcurrentHashMap<>());
    if (value == null) {
      perms.remove(permission.toLowerCase());
    } else {
      perms.put(permission.toLowerCase(), value);
    }
  }

  /**
   * Permissions set for the player win; then the defaults of the declared permissions (op,
   * true, false, not op, with their children); a permission nobody declared is an op's.
   */
  boolean hasPermission(StandInPlayer player, String permission) {
    String perm = permission.toLowerCase();
    boolean op = player.isOp();
    Map<String, Boolean> effective = new LinkedHashMap<>();
    for (Permission p : pluginManager.permissions().values()) {
      if (p.getDefault().getValue(op)) {
        grant(effective, p.getName().toLowerCase(), true, new HashSet<>());
      }
    }
    Map<String, Boolean> set = explicitPermissions.get(player.getName().toLowerCase());
    if (set != null) {
      for (Map.Entry<String, Boolean> e : set.entrySet()) {
        grant(effective, e.getKey(), e.getValue(), new HashSet<>());
      }
    }
    Boolean value = effective.get(perm);
    if (value != null) {
      return value;
    }
    return pluginManager.getPermission(perm) == null && op;
  }

  private void grant(Map<String, Boolean> effective, String name, boolean value, Set<String> seen) {
    if (!seen.add(name)) {
      return;
    }
    effective.put(name, value);
    Permission p = pluginManager.getPermission(name);
    if (p != null) {
      for (Map.Entry<String, Boolean> child : p.getChildren().entrySet()) {
        grant(effective, child.getKey().toLowerCase(), child.getValue() == value, seen);
      }
    }
  }

  // ---- what players do ----

  /**
   * A player connects from the address: pre-login (off the main thread), login and join; each
   * may refuse him. Returns the player, or null when refused.
   */
  public StandInPlayer join(String name, String ip) {
    if (isPrimaryThread()) {
      throw new IllegalStateException("join must not be called on the main thread");
    }
    InetAddress address;
    try {
      address = InetAddress.getByName(ip);
    } catch (IOException e) {
      throw new IllegalArgumentException("Bad address " + ip, e);
    }
    UUID uuid = offlineUuid(name);
    AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, address, uuid);
    pluginManager.callEvent(pre);
    if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
      emit(name, "KICK", pre.getKickMessage());
      return null;
    }
    return callOnMain(() -> {
      StandInPlayer old = getPlayerExact(name);
      if (old != null) {
        old.kickPlayer("You logged in from another location");
      }
      Location at = lastLocation.getOrDefault(uuid, world.getSpawnLocation());
      StandInPlayer player = new StandInPlayer(this, name, uuid, new InetSocketAddress(address, nextPort++), at);
      ItemStack[] items = lastInventory.get(uuid);
      if (items != null) {
        player.getInventory().setContents(items);
      }
      // The hostname is always localhost here, whatever the address. The real event carries the
      // host name the client used to connect.
      PlayerLoginEvent login = new PlayerLoginEvent(player, "localhost", address);
      pluginManager.callEvent(login);
      if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
        player.setOnline(false);
        emit(name, "KICK", login.getKickMessage());
        return null;
      }
      online.put(uuid, player);
      known.put(uuid, name);
      emit(name, "JOIN", ip + " " + uuid);
      PlayerJoinEvent join = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
      pluginManager.callEvent(join);
      broadcast(join.getJoinMessage());
      return player;
    });
  }

  private void broadcast(String message) {
    if (message != null && !message.isEmpty()) {
      for (Player p : getOnlinePlayers()) {
        p.sendMessage(message);
      }
    }
  }

  /**
   * Ends the player's connection: his open inventory closes, PlayerQuitEvent fires.
   */
  void disconnect(StandInPlayer player) {
    if (!online.containsKey(player.getUniqueId())) {
      return;
    }
    player.closeInventory();
    PlayerQuitEvent quit = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
    pluginManager.callEvent(quit);
    online.remove(player.getUniqueId());
    player.setOnline(false);
    lastLocation.put(player.getUniqueId(), player.getLocation());
    lastInventory.put(player.getUniqueId(), player.getInventory().getContents());
    emit(player.getName(), "DISCONNECTED", "");
    broadcast(quit.getQuitMessage());
  }

  /**
   * The player leaves.
   */
  public void quit(Player player) {
    callOnMain(() -> {
      disconnect((StandInPlayer) player);
      return null;
    });
  }

  /**
   * The player types a command (without '/'): PlayerCommandPreprocessEvent, then the command.
   */
  public void command(Player player, String line) {
    callOnMain(() -> {
      PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
      pluginManager.callEvent(event);
      if (event.isCancelled()) {
        return null;
      }
      String message = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
      if (!dispatchCommand(player, message)) {
        player.sendMessage("Unknown command. Type \"/help\" for help.");
      }
      return null;
    });
  }

  /**
   * The console runs a command line.
   */
  public void console(String line) {
    callOnMain(() -> {
      if (!dispatchCommand(console, line)) {
        console.sendMessage("Unknown command. Type \"help\" for help.");
      }
      return null;
    });
  }

  /**
   * The player chats: AsyncPlayerChatEvent (off the main thread when called off it), then the
   * formatted line to every recipient.
   */
  public void chat(Player player, String message) {
    AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(!isPrimaryThread(), player, message,
        new HashSet<>(getOnlinePlayers()));
    pluginManager.callEvent(event);
    if (event.isCancelled()) {
      emit(player.getName(), "CHAT-CANCELLED", message);
      return;
    }
    // Here the format is filled with the player's name, and the line is not logged to the console.
    // CraftBukkit fills it with his display name and logs the line.
    String line = String.format(event.getFormat(), player.getName(), event.getMessage());
    for (Player p : event.getRecipients()) {
      p.sendMessage(line);
    }
  }

  /**
   * The player walks to x y z; a cancelled move leaves him where he was.
   */
  public boolean move(Player player, double x, double y, double z) {
    return callOnMain(() -> {
      StandInPlayer p = (StandInPlayer) player;
      Location from = p.getLocation();
      Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
      PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
      pluginManager.callEvent(event);
      if (event.isCancelled()) {
        emit(p.getName(), "MOVE-CANCELLED", String.format("back at %.2f %.2f %.2f", from.getX(), from.getY(), from.getZ()));
        return false;
      }
      p.setLocation(event.getTo());
      emit(p.getName(), "MOVED", String.format("%.2f %.2f %.2f", event.getTo().getX(), event.getTo().getY(), event.getTo().getZ()));
      return true;
    });
  }

  /**
   * The player right-clicks the block below him with what he holds.
   */
  public boolean interact(Player player) {
    return callOnMain(() -> {
      Location below = player.getLocation().add(0, -1, 0);
      PlayerInteractEvent event = new PlayerInteractEvent(player);
      pluginManager.callEvent(event);
      emit(player.getName(), event.isCancelled() ? "INTERACT-CANCELLED" : "INTERACTED", below.getBlock().getType().name());
      return !event.isCancelled();
    });
  }

  /**
   * The player drops what he holds (a stone when his hand is empty).
   */
  public boolean drop(Player player) {
    return callOnMain(() -> {
      ItemStack held = player.getInventory().getItem(0);
      ItemStack stack = held != null ? held : new ItemStack(Material.STONE);
      PlayerDropItemEvent event = new PlayerDropItemEvent(player);
      pluginManager.callEvent(event);
      if (event.isCancelled()) {
        emit(player.getName(), "DROP-CANCELLED", stack.toString());
        return false;
      }
      if (held != null) {
        player.getInventory().setItem(0, null);
      }
      emit(player.getName(), "DROPPED", stack.toString());
      return true;
    });
  }

  /**
   * An item of the material lies at the player's feet and he tries to pick it up.
   */
  public boolean pickup(Player player, Material material) {
    return callOnMain(() -> {
      ItemStack stack = new ItemStack(material);
      EntityPickupItemEvent event = new EntityPickupItemEvent(player);
      pluginManager.callEvent(event);
      if (event.isCancelled()) {
        emit(player.getName(), "PICKUP-CANCELLED", stack.toString());
        return false;
      }
      player.getInventory().addItem(stack);
      emit(player.getName(), "PICKED-UP", stack.toString());
      return true;
    });
  }

  /**
   * The player clicks a raw slot of the open inventory (his own when none is open).
   */
  public boolean click(Player player, int rawSlot) {
    return callOnMain(() -> {
      StandInPlayer p = (StandInPlayer) player;
      InventoryClickEvent event = new InventoryClickEvent(p.getOpenInventory(), rawSlot);
      ItemStack item = event.getCurrentItem();
      pluginManager.callEvent(event);
      emit(p.getName(), event.isCancelled() ? "CLICK-CANCELLED" : "CLICKED",
          "slot " + rawSlot + " " + (item == null ? "empty" : item.toString()));
      return !event.isCancelled();
    });
  }

  /**
   * The player closes the open inventory.
   */
  public void close(Player player) {
    callOnMain(() -> {
      player.closeInventory();
      return null;
    });
  }

  /**
   * The player respawns: at the world spawn unless a handler moves it.
   */
  public void respawn(Player player) {
    callOnMain(() -> {
      PlayerRespawnEvent event = new PlayerRespawnEvent(player, world.getSpawnLocation());
      pluginManager.callEvent(event);
      Location at = event.getRespawnLocation();
      ((StandInPlayer) player).setLocation(at);
      emit(player.getName(), "RESPAWNED", String.format("%s %.2f %.2f %.2f", at.getWorld().getName(), at.getX(), at.getY(), at.getZ()));
      return null;
    });
  }

  /**
   * A plugin message arrives from the player's connection (from the proxy, behind one).
   */
  public void pluginMessage(Player player, String channel, byte[] message) {
    callOnMain(() -> {
      messenger.dispatchIncomingMessage(player, channel, message);
      return null;
    });
  }

  /**
   * The player's client finishes editing a sign: the sign-update packet reaches ProtocolLib's
   * listeners (on this, a packet thread); returns whether a listener cancelled it.
   */
  public boolean sign(Player player, String[] lines) {
    StandInProtocolManager pm = BuiltinPlugins.protocolManager();
    boolean cancelled = pm.receiveSignUpdate((StandInPlayer) player, lines);
    emit(player.getName(), cancelled ? "SIGN-CANCELLED" : "SIGN-PASSED", String.join("|", lines));
    return cancelled;
  }

  /**
   * Asks PlaceholderAPI to fill in the text for the named player.
   */
  public String placeholder(String name, String text) {
    if (!pluginManager.isPluginEnabled("PlaceholderAPI")) {
      emit(name, "PAPI", "PlaceholderAPI is not installed");
      return null;
    }
    String value = PlaceholderAPI.setPlaceholders(getOfflinePlayer(name), text);
    emit(name, "PAPI", text + " = " + value);
    return value;
  }

  /**
   * Disables the plug-ins (last enabled first), closes every connection and ends the main
   * thread.
   */
  public void stop() {
    if (!running) {
      return;
    }
    callOnMain(() -> {
      List<Plugin> enabled = pluginManager.enabledPlugins();
      Collections.reverse(enabled);
      for (Plugin p : enabled) {
        pluginManager.disablePlugin(p);
      }
      for (Player p : getOnlinePlayers()) {
        p.kickPlayer("Server closed");
      }
      running = false;
      return null;
    });
    try {
      mainThread.join(5000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    scheduler.shutdown();
    for (URLClassLoader l : loaders) {
      try {
        l.close();
      } catch (IOException e) {
        logger.fine("Could not close " + l);
      }
    }
    Bukkit.setServer(null);
  }

  public boolean isRunning() {
    return running;
  }
}
