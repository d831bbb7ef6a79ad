/*
 * Runs the proxy plug-in inside a test proxy that prints each message it forwards as a line, and
 * checks those lines, the plug-in's files and its premium table. Each test starts the proxy on its
 * own temporary folder, and stopProxy stops it afterwards. Players log in with offline-mode UUIDs
 * built by offlineUuid, which is how the expected AUTH_STATUS and verify lines are spelled.
 * Because the proxy answers on other threads, checks go through eventually, which polls a
 * condition every 50 ms. The restart test closes H2 with shutDownH2 between stop and start, and
 * the MySQL test needs a local MySQL server with a crafterslogin login.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import dev.zentetix.crafterslogin.libs.slf4j.Logger;
import dev.zentetix.crafterslogin.libs.slf4j.LoggerFactory;
import dev.zentetix.crafterslogin.libs.slf4j.helpers.NOPLogger;
import dev.zentetix.crafterslogin.velocity.CraftersLoginVelocity;
import dev.zentetix.crafterslogin.velocity.MySQLDatabase;
import dev.zentetix.crafterslogin.velocity.PremiumCommand;
import dev.zentetix.crafterslogin.velocity.PremiumManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import standin.proxy.StandInProxy;

/**
 * The proxy plug-in in the proxy stand-in. Its start (files, H2 or MySQL, channels),
 * online mode forced for premium players, the messages a backend receives on connect, and the
 * backend's messages: enable-premium, request-enable-premium (Mojang lookup), disable-premium,
 * ping, and AUTH_STATE, which the next backend is told of in AUTH_STATUS. Also the proxy's own
 * /premium command, which nothing registers.
 */
class ProxyPluginTest {

  /**
   * Base JDBC URL of a local MySQL server; the MySQL test appends the database name for its second
   * connection.
   */
  private static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/";
  /**
   * Database the MySQL test drops and creates again, so each run starts without earlier rows.
   */
  private static final String MYSQL_DB = "cl_proxy_premium";

  /** A run of a proxy command. */
  private record Run(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
  }

  /**
   * A fresh folder per test, so the plug-in writes its config, messages and H2 file anew each
   * time.
   */
  @TempDir
  Path dir;
  /**
   * Null when a test failed before starting it, which stopProxy checks.
   */
  private StandInProxy proxy;

  @AfterEach
  void stopProxy() {
    if (proxy != null) {
      proxy.stop();
    }
  }

  private static String offlineUuid(String name) {
    // The UUID an offline-mode player gets: a name-based (version 3) UUID of "OfflinePlayer:" plus
    // the name in UTF-8, so expected lines match without asking the proxy.
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
  }

  /** Waits up to two seconds for the condition. */
  private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
    // 40 tries 50 ms apart make the two seconds.
    for (int i = 0; i < 40; i++) {
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(50);
    }
    // One last check after the final sleep, so a condition met during it still counts.
    return condition.getAsBoolean();
  }

  private boolean printed(String line) throws InterruptedException {
    // Matches a whole printed line exactly, not part of one.
    return eventually(() -> proxy.lines().contains(line));
  }

  private Path data() {
    return dir.resolve("plugins/crafterslogin");
  }

  /** Closes the proxy's H2 database, as the end of its process would, so a restart reads the file. */
  private void shutDownH2() throws Exception {
    // Loads the H2 driver from the plug-in's libs package so DriverManager can open the file URL.
    Class.forName("dev.zentetix.crafterslogin.libs.h2.Driver");
    // Opens the plug-in's database file with DB_CLOSE_DELAY=-1, under which H2 keeps a database
    // open for the life of the JVM, so the SHUTDOWN below is what closes it for the restart.
    String url = "jdbc:h2:file:" + data().toAbsolutePath().resolve("crafterslogin") + ";MODE=MySQL;DB_CLOSE_DELAY=-1";
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      s.execute("SHUTDOWN");
    }
  }

  @Test
  void premiumPlayersAreForcedOnlineAndAnnouncedToTheBackend() throws Exception {
    proxy = StandInProxy.start(dir);
    // The first start writes proxy-config.yml, messages-proxy.yml and the H2 file
    // crafterslogin.mv.db into the data folder.
    assertTrue(Files.isRegularFile(data().resolve("proxy-config.yml")));
    assertTrue(Files.readString(data().resolve("messages-proxy.yml")).contains("auth-failed"));
    assertTrue(Files.isRegularFile(data().resolve("crafterslogin.mv.db")));

    String uuid = offlineUuid("Alex");
    // preLogin is true when the proxy forces the name into online mode; an unknown name is not
    // forced, and its offline login succeeds.
    assertFalse(proxy.preLogin("Alex"));
    assertTrue(proxy.login("Alex", false));
    proxy.connect("Alex", "lobby");
    // On connect the backend gets AUTH_STATUS with his UUID and false, then a proxy-present verify
    // line; premium-auth is sent only for premium players.
    assertTrue(printed("[lobby] <- Alex crafterslogin:premium: AUTH_STATUS:" + uuid + ":false"));
    assertTrue(printed("[lobby] <- Alex crafterslogin:verify: proxy-present | " + uuid + " | Alex"));
    assertFalse(proxy.lines().stream().anyMatch(l -> l.contains("premium-auth")), "not for an offline player");

    // A backend ping for an online player is answered with pong on the same channel.
    proxy.backendMessage("Alex", "crafterslogin:verify", "ping", uuid, "Alex");
    assertTrue(printed("[lobby] <- Alex crafterslogin:verify: pong | " + uuid + " | Alex"));
    // His own client's messages on these channels never reach the backend as the proxy's.
    proxy.clientMessage("Alex", "crafterslogin:premium", "premium-auth", uuid);
    proxy.clientMessage("Alex", "crafterslogin:verify", "proxy-present", uuid, "Alex");
    proxy.clientMessage("Alex", "crafterslogin:auth_state", "AUTH_STATE", uuid, "10.0.0.5");
    // "passed to lobby" is what the proxy prints when it forwards a message it does not handle, so
    // its absence shows none of the client's three messages was forwarded.
    assertFalse(proxy.lines().stream().anyMatch(l -> l.contains("passed to lobby")));

    UUID mojang = UUID.randomUUID();
    // enable-premium stores the name with this Mojang UUID; afterwards preLogin forces Alex, and
    // not another name, into online mode.
    proxy.backendMessage("Alex", "crafterslogin:premium", "enable-premium", "Alex", mojang.toString());
    proxy.disconnect("Alex");
    assertTrue(proxy.preLogin("Alex"));
    assertFalse(proxy.preLogin("Blake"), "only the premium name");
    // An offline login under a premium name is refused with the disconnect text checked next.
    assertFalse(proxy.login("Alex", false), "a premium name in offline mode");
    assertTrue(proxy.lines().contains("Alex disconnected: This account uses premium login.\n"
        + "Please join with an official Minecraft account, or ask staff to disable premium."));
    // An online-mode login with the stored UUID gets through, and the backend is told premium-auth
    // with that UUID.
    assertTrue(proxy.login("Alex", true, mojang));
    proxy.connect("Alex", "lobby");
    assertTrue(printed("[lobby] <- Alex crafterslogin:premium: premium-auth | " + mojang));

    proxy.stop();
    // The database is closed before the restart so the new plug-in reads the premium row from the
    // file.
    shutDownH2();
    proxy = StandInProxy.start(dir);
    assertTrue(proxy.preLogin("Alex"), "the premium table outlives a restart");
    proxy.login("Alex", true, mojang);
    proxy.connect("Alex", "lobby");
    // disable-premium from the backend ends the forcing for the name.
    proxy.backendMessage("Alex", "crafterslogin:premium", "disable-premium", "Alex");
    assertFalse(proxy.preLogin("Alex"));
  }

  @Test
  void aLoginOnOneBackendIsToldToTheNext() throws Exception {
    proxy = StandInProxy.start(dir);
    String pia = offlineUuid("Pia");
    // The false status Pia's first lobby connect gets; it is counted again after her reconnect
    // further down.
    String lobbyFalse = "[lobby] <- Pia crafterslogin:premium: AUTH_STATUS:" + pia + ":false";
    proxy.login("Pia", false);
    proxy.connect("Pia", "lobby");
    assertTrue(printed(lobbyFalse));
    // AUTH_STATE from the lobby marks Pia logged in, so the next backend, hub, is told true, while
    // the lobby itself never gets a true status.
    proxy.backendMessage("Pia", "crafterslogin:auth_state", "AUTH_STATE", pia, "10.0.0.5");
    proxy.connect("Pia", "hub");
    assertTrue(printed("[hub] <- Pia crafterslogin:premium: AUTH_STATUS:" + pia + ":true"));
    assertFalse(proxy.lines().contains("[lobby] <- Pia crafterslogin:premium: AUTH_STATUS:" + pia + ":true"));
    proxy.connect("Pia", "lobby");
    proxy.connect("Pia", "hub");
    // Lobby and straight back to hub must add exactly one true status for hub, two in all; the 400
    // ms sleep gives a late message time to print before counting.
    Thread.sleep(400);
    assertEquals(2, proxy.lines().stream().filter(("[hub] <- Pia crafterslogin:premium: AUTH_STATUS:" + pia
        + ":true")::equals).count(), "the lobby's status, left at once, is not sent to the hub");

    proxy.login("Ole", false);
    proxy.connect("Ole", "hub");
    // Another player still gets false, so the login is kept per UUID and not shared.
    assertTrue(printed("[hub] <- Ole crafterslogin:premium: AUTH_STATUS:" + offlineUuid("Ole") + ":false"));
    proxy.disconnect("Pia");
    proxy.login("Pia", false);
    proxy.connect("Pia", "lobby");
    // After Pia disconnects and logs in again, the lobby gets false a second time: her login was
    // not kept past the disconnect.
    assertTrue(eventually(() -> proxy.lines().stream().filter(lobbyFalse::equals).count() == 2));

    // Five fresh plug-in instances each get 50,000 random UUIDs marked authenticated from 16
    // threads at once; each UUID must read back as authenticated inside the parallel run and again
    // afterwards on the calling thread.
    ForkJoinPool threads = new ForkJoinPool(16);
    for (int round = 0; round < 5; round++) {
      // Built directly on the running proxy and data folder with a logger that drops output, so
      // only setPlayerAuthenticated and isPlayerAuthenticated are exercised.
      CraftersLoginVelocity plugin = new CraftersLoginVelocity(proxy, NOPLogger.NOP_LOGGER, data());
      List<UUID> many = Stream.generate(UUID::randomUUID).limit(50000).toList();
      // Submitting to this pool makes the parallel stream run on its 16 threads rather than the
      // common pool.
      assertTrue(threads.submit(() -> many.parallelStream().allMatch(uuid -> {
        plugin.setPlayerAuthenticated(uuid);
        return plugin.isPlayerAuthenticated(uuid);
      })).get() && many.stream().allMatch(plugin::isPlayerAuthenticated), "many logins at once");
    }
  }

  @Test
  void requestEnablePremiumAsksMojang() throws Exception {
    PluginTest.startWeb();
    // The web server answers name lookups from premium.txt; the appended line lists ProxyListed
    // with a random UUID, while ProxyUnlisted stays unknown.
    Files.writeString(PluginTest.WEB_DATA.resolve("premium.txt"),
        "ProxyListed " + UUID.randomUUID() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    proxy = StandInProxy.start(dir);
    proxy.login("Casey", false);
    proxy.connect("Casey", "auth");
    // request-enable-premium makes the proxy look each name up; only the found one becomes
    // premium, and the result is polled with eventually.
    proxy.backendMessage("Casey", "crafterslogin:premium", "request-enable-premium", "ProxyUnlisted");
    proxy.backendMessage("Casey", "crafterslogin:premium", "request-enable-premium", "ProxyListed");
    assertTrue(eventually(() -> proxy.preLogin("ProxyListed")));
    assertFalse(proxy.preLogin("ProxyUnlisted"), "no Mojang account of that name");
  }

  @Test
  void malformedBackendMessagesAreIgnored() throws Exception {
    proxy = StandInProxy.start(dir);
    proxy.login("Drew", false);
    proxy.connect("Drew", "lobby");
    // Each message below is malformed or not for this plug-in: a bad UUID, a missing UUID, an
    // unknown action, a ping for a player not online, a ping with a bad UUID, and a known action
    // on an unregistered channel.
    proxy.backendMessage("Drew", "crafterslogin:premium", "enable-premium", "Drew", "not-a-uuid");
    proxy.backendMessage("Drew", "crafterslogin:premium", "enable-premium", "Drew");
    proxy.backendMessage("Drew", "crafterslogin:premium", "make-premium", "Drew");
    proxy.backendMessage("Drew", "crafterslogin:verify", "ping", offlineUuid("Nobody"), "Nobody");
    proxy.backendMessage("Drew", "crafterslogin:verify", "ping", "not-a-uuid", "Drew");
    proxy.backendMessage("Drew", "crafterslogin:other", "enable-premium", "Drew", UUID.randomUUID().toString());
    // A message on an unregistered channel is passed on to the player rather than handled.
    assertTrue(proxy.lines().contains("[lobby] crafterslogin:other is not registered on the proxy, passed to Drew"));
    // Gives a pong, if one were sent, time to print before the check.
    Thread.sleep(100);
    assertFalse(proxy.lines().stream().anyMatch(l -> l.contains(": pong")), "no pong for a player not online");
    assertFalse(proxy.preLogin("Drew"));
    // A valid enable-premium afterwards still takes effect.
    proxy.backendMessage("Drew", "crafterslogin:premium", "enable-premium", "Drew", UUID.randomUUID().toString());
    assertTrue(proxy.preLogin("Drew"), "the listener still works after the bad messages");
  }

  @Test
  void startsOnMySqlAndReadsItsPremiumPlayers() throws Exception {
    try (Connection c = DriverManager.getConnection(MYSQL, "crafterslogin", "crafterslogin");
        Statement s = c.createStatement()) {
      s.execute("DROP DATABASE IF EXISTS " + MYSQL_DB);
      s.execute("CREATE DATABASE " + MYSQL_DB);
    }
    Files.createDirectories(data());
    // With database type mysql written to proxy-config.yml before the start, the plug-in connects
    // there and creates no H2 file.
    Files.writeString(data().resolve("proxy-config.yml"), String.join("\n", List.of("database:",
        "  type: mysql", "  mysql:", "    host: 127.0.0.1", "    port: 3306", "    name: " + MYSQL_DB,
        "    username: crafterslogin", "    password: crafterslogin", "")));
    proxy = StandInProxy.start(dir);
    try (Connection c = DriverManager.getConnection(MYSQL + MYSQL_DB, "crafterslogin", "crafterslogin");
        Statement s = c.createStatement()) {
      // The row's name is lowercase, yet preLogin("Erin") is forced, so the lookup ignores case;
      // it is inserted after the start, so it is read at preLogin time.
      s.executeUpdate("INSERT INTO premium_users (username, mojang_uuid, enabled) VALUES ('erin', '"
          + UUID.randomUUID() + "', TRUE)");
    }
    assertFalse(Files.exists(data().resolve("crafterslogin.mv.db")), "no H2 file when MySQL is set");
    assertTrue(proxy.preLogin("Erin"));
    assertFalse(proxy.preLogin("Frank"));

    // The proxy's /premium, which nothing registers: MySQL takes no MERGE ... KEY, so nothing is saved
    Logger log = LoggerFactory.getLogger("test");
    // A second database object and a PremiumCommand are built by hand on the same config and
    // messages, to run the command as the console and as a player.
    MySQLDatabase database = new MySQLDatabase(
        new Yaml().load(Files.readString(data().resolve("proxy-config.yml"))), log);
    PremiumCommand command = new PremiumCommand(new PremiumManager(database, null, log), log, proxy,
        new Yaml().load(Files.readString(data().resolve("messages-proxy.yml"))));
    List<String> console = new CopyOnWriteArrayList<>();
    command.execute(new Run(new CommandSource() {
      @Override
      public void sendMessage(Component message) {
        // The console collects its messages with ampersand colour codes, the form the expected
        // text is written in.
        console.add(LegacyComponentSerializer.legacyAmpersand().serialize(message));
      }
    }, new String[] {"disable", "Erin"}));
    assertTrue(eventually(() -> console.contains("&cCould not disable premium for &fErin&c.")),
        console.toString());
    proxy.login("Frank", false);
    // Run by a player, disable answers with the usage line of the console-only subcommand, and no
    // Mojang verification starts.
    command.execute(new Run(proxy.getPlayer("Frank").orElseThrow(), new String[] {"disable", "Erin"}));
    assertTrue(printed("Frank <- /premium disable <player> - Turn premium off for a player (console)"));
    assertFalse(proxy.lines().contains("Frank <- Verifying your account with Mojang..."),
        "a player is not made premium");
    // Neither run changed Erin's row: she is still forced online.
    assertTrue(proxy.preLogin("Erin"));
    database.close();
  }
}
