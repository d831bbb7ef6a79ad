// Stand-in for the Velocity proxy, written for this project's tests and runs.
package standin.proxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.scheduler.Scheduler;

import dev.zentetix.crafterslogin.libs.slf4j.Logger;
import dev.zentetix.crafterslogin.libs.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.flattener.ComponentFlattener;

/**
 * A plain proxy that runs one plugin: built through Guice as Velocity builds it, fed logins,
 * server connections and backend plugin messages, and printing what players and backends receive.
 */
public final class StandInProxy implements ProxyServer {

  private final ProxyEvents events = new ProxyEvents(this);
  private final ProxyScheduler scheduler = new ProxyScheduler(this);
  private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
  private final Map<UUID, ProxyPlayer> players = new ConcurrentHashMap<>();
  private final Map<String, ProxyBackend> backends = new ConcurrentHashMap<>();
  private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

  private StandInProxy() {
  }

  /**
   * Starts a proxy in {@code dir} with the plugin whose {@code velocity-plugin.json} is on the
   * classpath.
   */
  public static StandInProxy start(Path dir) throws Exception {
    return start(dir, null);
  }

  /**
   * Starts a proxy in {@code dir} with the plugin jar, or with the plugin on the classpath when
   * {@code pluginJar} is null. Its data folder is {@code dir/plugins/<id>}.
   */
  public static StandInProxy start(Path dir, Path pluginJar) throws Exception {
    ClassLoader loader = StandInProxy.class.getClassLoader();
    String json;
    if (pluginJar == null) {
      try (InputStream in = loader.getResourceAsStream("velocity-plugin.json")) {
        if (in == null) {
          throw new IOException("No velocity-plugin.json on the classpath");
        }
        json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    } else {
      try (JarFile jar = new JarFile(pluginJar.toFile())) {
        if (jar.getEntry("velocity-plugin.json") == null) {
          throw new IOException("No velocity-plugin.json in " + pluginJar);
        }
        try (InputStream in = jar.getInputStream(jar.getEntry("velocity-plugin.json"))) {
          json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
      loader = new URLClassLoader(new URL[] {pluginJar.toUri().toURL()}, loader);
    }
    JsonObject description = JsonParser.parseString(json).getAsJsonObject();
    String id = description.get("id").getAsString();
    Class<?> mainClass = Class.forName(description.get("main").getAsString(), true, loader);
    Path dataDirectory = dir.resolve("plugins").resolve(id);

    StandInProxy proxy = new StandInProxy();
    Injector injector = Guice.createInjector(binder -> {
      binder.bind(ProxyServer.class).toInstance(proxy);
      binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
      binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
    });
    Object plugin = injector.getInstance(mainClass);
    proxy.events.register(plugin, plugin);
    proxy.events.fire(new ProxyInitializeEvent()).join();
    proxy.print("Loaded plugin " + id + " (" + mainClass.getName() + ")");
    return proxy;
  }

  /**
   * A player starts connecting; prints and returns whether online mode was forced for him.
   */
  public boolean preLogin(String name) {
    PreLoginEvent event = events.fire(new PreLoginEvent(name)).join();
    boolean forced = event.getResult().isOnlineModeAllowed();
    print(name + " pre-login: online mode " + (forced ? "forced" : "not forced"));
    return forced;
  }

  /**
   * A player logs in with the offline-mode UUID of his name.
   */
  public boolean login(String name, boolean onlineMode) {
    return login(name, onlineMode, null);
  }

  /**
   * A player, authenticated by Mojang or not, logs in; {@code uuid} null means the offline-mode
   * UUID of the name. Returns whether he is still on the proxy after the login event.
   */
  public boolean login(String name, boolean onlineMode, UUID uuid) {
    if (find(name) != null) {
      print(name + " is already online");
      return false;
    }
    if (uuid == null) {
      uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
    ProxyPlayer player = new ProxyPlayer(this, name, uuid, onlineMode);
    events.fire(new LoginEvent(player)).join();
    if (!player.isActive()) {
      return false;
    }
    players.put(uuid, player);
    print(name + " logged in (" + (onlineMode ? "online" : "offline") + " mode, " + uuid + ")");
    return true;
  }

  /**
   * Connects an online player to the named backend server.
   */
  public void connect(String name, String backend) {
    ProxyPlayer player = online(name);
    if (player == null) {
      return;
    }
    ProxyBackend server = backends.computeIfAbsent(backend, b -> new ProxyBackend(this, b));
    // As on Velocity: when ServerConnectedEvent fires, the previous connection is gone and the new
    // one is not his current server yet; it becomes so once the event is done.
    player.setCurrentServer(null);
    events.fire(new ServerConnectedEvent(player, server)).join();
    player.setCurrentServer(new ProxyConnection(this, player, server));
    print(name + " connected to " + backend);
  }

  /**
   * The backend of an online player sends a plugin message on {@code namespace:name}, its fields
   * written with {@code writeUTF}. Channels the proxy did not register pass on to the client, and
   * so do messages on registered ones that no listener marks handled.
   */
  public void backendMessage(String name, String channel, String... fields) {
    ProxyPlayer player = online(name);
    if (player == null) {
      return;
    }
    Optional<ServerConnection> connection = player.getCurrentServer();
    if (connection.isEmpty()) {
      print(name + " is not on a backend server");
      return;
    }
    ChannelIdentifier identifier = identifier(channel);
    ByteArrayOutputStream bytes = utf(fields);
    String backend = connection.get().getServerInfo().getName();
    if (!channels.contains(identifier)) {
      print("[" + backend + "] " + channel + " is not registered on the proxy, passed to " + name);
      return;
    }
    print("[" + backend + "] -> proxy " + channel + ": " + decode(bytes.toByteArray()));
    PluginMessageEvent event = events.fire(new PluginMessageEvent(connection.get(), identifier,
        bytes.toByteArray())).join();
    if (event.getResult().isAllowed()) {
      print("[" + backend + "] " + channel + " not handled by the proxy, passed to " + name);
    }
  }

  /**
   * An online player's own client sends a plugin message: as on Velocity, one on a channel that
   * is not registered, or that no listener marks handled, passes on to his backend.
   */
  public void clientMessage(String name, String channel, String... fields) {
    ProxyPlayer player = online(name);
    if (player == null) {
      return;
    }
    ChannelIdentifier identifier = identifier(channel);
    byte[] bytes = utf(fields).toByteArray();
    print(name + " -> proxy " + channel + ": " + decode(bytes));
    if (!channels.contains(identifier)
        || events.fire(new PluginMessageEvent(player, identifier, bytes)).join().getResult().isAllowed()) {
      print(name + " " + channel + " passed to "
          + player.getCurrentServer().map(c -> c.getServerInfo().getName()).orElse("no backend"));
    }
  }

  private static ChannelIdentifier identifier(String channel) {
    String[] parts = channel.split(":", 2);
    return MinecraftChannelIdentifier.create(parts[0], parts.length > 1 ? parts[1] : "");
  }

  /** The fields, each written with {@code writeUTF}. */
  private static ByteArrayOutputStream utf(String... fields) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      for (String field : fields) {
        out.writeUTF(field);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes;
  }

  /**
   * An online player leaves the proxy.
   */
  public void disconnect(String name) {
    ProxyPlayer player = online(name);
    if (player != null) {
      remove(player, name + " left the proxy");
    }
  }

  /**
   * Every line printed so far: players' disconnects and messages, what backends receive.
   */
  public List<String> lines() {
    synchronized (lines) {
      return new ArrayList<>(lines);
    }
  }

  /**
   * Stops the event and scheduler threads.
   */
  public void stop() {
    scheduler.shutdown();
    events.shutdown();
    print("Proxy stopped");
  }

  @Override
  public EventManager getEventManager() {
    return events;
  }

  @Override
  public ChannelRegistrar getChannelRegistrar() {
    return identifiers -> Collections.addAll(channels, identifiers);
  }

  @Override
  public Scheduler getScheduler() {
    return scheduler;
  }

  @Override
  public Optional<Player> getPlayer(UUID uuid) {
    return Optional.ofNullable(players.get(uuid));
  }

  @Override
  public Optional<Player> getPlayer(String username) {
    return Optional.ofNullable(find(username));
  }

  void print(String line) {
    lines.add(line);
    System.out.println(line);
  }

  /**
   * Takes a player off the proxy and fires his disconnect.
   */
  void remove(ProxyPlayer player, String line) {
    if (!player.deactivate()) {
      return;
    }
    players.remove(player.getUniqueId());
    print(line);
    events.fire(new DisconnectEvent(player)).join();
  }

  Iterable<ProxyPlayer> players() {
    return players.values();
  }

  private ProxyPlayer find(String name) {
    for (ProxyPlayer player : players.values()) {
      if (player.getUsername().equalsIgnoreCase(name)) {
        return player;
      }
    }
    return null;
  }

  private ProxyPlayer online(String name) {
    ProxyPlayer player = find(name);
    if (player == null) {
      print(name + " is not online");
    }
    return player;
  }

  /**
   * A component's text without its styles.
   */
  static String plain(Component component) {
    StringBuilder text = new StringBuilder();
    ComponentFlattener.textOnly().flatten(component, text::append);
    return text.toString();
  }

  /**
   * A payload as its writeUTF fields joined by " | ", or as text when it is not made of them.
   */
  static String decode(byte[] data) {
    List<String> fields = new ArrayList<>();
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
      while (in.available() > 0) {
        fields.add(in.readUTF());
      }
    } catch (IOException e) {
      fields.clear();
    }
    return fields.isEmpty() ? new String(data, StandardCharsets.UTF_8) : String.join(" | ", fields);
  }
}
