package dev.zentetix.crafterslogin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import standin.server.StandInPlayer;

/**
 * Shared steps of the security, join and hook tests: joining and registering, the Discord posts
 * the web stand-in prints, and its data files.
 */
abstract class SecurityTestBase extends PluginTest {

  /** A password that passes the default complexity rules. */
  static final String PW = "Tq7!zVx2";

  private ByteArrayOutputStream captured;
  private PrintStream restoreOut;

  /** Joins and waits for the prompt (the deferred join work is done then). */
  protected StandInPlayer joinPrompted(String name, String ip, String prompt) {
    server.clearReceived(name);
    StandInPlayer player = server.join(name, ip);
    expect(name, prompt);
    return player;
  }

  /**
   * Copies standard output, where the web stand-in prints each Discord webhook it receives,
   * for {@link #webOutput(String)}, until the test ends.
   */
  protected void captureOut() {
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    PrintStream original = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        original.write(b);
        synchronized (copy) {
          copy.write(b);
        }
      }
    }, true));
    captured = copy;
    restoreOut = original;
  }

  /** Waits (at most 5 s) until the copied output holds the text; returns the output so far. */
  protected String webOutput(String text) {
    for (int i = 0; i < 100; i++) {
      String out;
      synchronized (captured) {
        out = captured.toString(java.nio.charset.StandardCharsets.UTF_8);
      }
      if (out.contains(text)) {
        return out;
      }
      server.tick(1);
    }
    throw new AssertionError("The web stand-in never printed '" + text + "'");
  }

  @org.junit.jupiter.api.AfterEach
  void restoreOut() {
    if (restoreOut != null) {
      System.setOut(restoreOut);
    }
  }

  /** Writes one data file of the web stand-in. */
  protected static void web(String file, String... lines) throws IOException {
    Files.createDirectories(WEB_DATA);
    Files.writeString(WEB_DATA.resolve(file), String.join("\n", lines) + "\n");
  }
}
