/*
 * Builds a second plug-in from the README and runs it, beside the built CraftersLogin jar, in a
 * server started in a separate JVM. readmeBlocks cuts the README's API section into its indented
 * blocks. The first block is compiled as Java source, the second becomes plugin.yml, and the
 * fourth is fed to the server's standard input as console lines. The server's standard output goes
 * to a file, which is then searched for the lines the example should print. Both jars must already
 * exist at the fixed paths.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CraftersLoginAPI as another plug-in calls it: the README's API example is compiled against the built
 * plug-in and stand-in jars, dropped beside CraftersLogin and run with the README's lines in the
 * server stand-in, started as the README starts it.
 */
class ApiExampleIT {

  /**
   * Relative paths resolve against the working directory, which must be the module folder for
   * ../stubs and ../README.md to be found.
   */
  private static final Path PLUGIN_JAR = Path.of("target", "CraftersLogin-1.0.0.jar").toAbsolutePath();
  private static final Path STUBS_JAR = Path.of("..", "stubs", "target", "crafterslogin-stubs-1.0.0.jar").toAbsolutePath();

  @TempDir
  Path dir;

  /** The indented blocks of the README's section on the API, in order. */
  private static List<String> readmeBlocks() throws IOException {
    String readme = Files.readString(Path.of("..", "README.md"));
    int start = readme.indexOf("## Calling the API from another plug-in");
    List<String> blocks = new ArrayList<>();
    StringBuilder block = new StringBuilder();
    // Only the text from the API heading up to the next second-level heading is scanned; the
    // appended end line is not indented, so it closes the last block.
    for (String line : (readme.substring(start, readme.indexOf("\n## ", start)) + "\nend").split("\n")) {
      // A line indented by four spaces belongs to a block; a blank line inside a block is kept,
      // but blank lines before a block starts are skipped.
      if (line.startsWith("    ") || (line.isEmpty() && block.length() > 0)) {
        block.append(line.isEmpty() ? "" : line.substring(4)).append('\n');
      } else if (block.length() > 0) {
        // Stripping removes the blank lines a block picked up at its end, and one newline is added
        // back.
        blocks.add(block.toString().strip() + "\n");
        block.setLength(0);
      }
    }
    return blocks;
  }

  @Test
  void anotherPluginCallsTheApi() throws Exception {
    List<String> blocks = readmeBlocks();
    Path source = dir.resolve("api/example/ApiExample.java");
    Files.createDirectories(source.getParent());
    // The compiled class is read later from classes/example, so the first block must declare the
    // package example.
    Files.writeString(source, blocks.get(0));
    Path classes = dir.resolve("classes");
    // The compiler returns 0 on success; both jars are on the classpath so the example compiles
    // against the API.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
        "-cp", PLUGIN_JAR + File.pathSeparator + STUBS_JAR, source.toString()));

    Path plugins = Files.createDirectories(dir.resolve("server/plugins"));
    Files.copy(PLUGIN_JAR, plugins.resolve(PLUGIN_JAR.getFileName()));
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("ApiExample.jar")))) {
      jar.putNextEntry(new JarEntry("example/ApiExample.class"));
      jar.write(Files.readAllBytes(classes.resolve("example/ApiExample.class")));
      jar.putNextEntry(new JarEntry("plugin.yml"));
      jar.write(blocks.get(1).getBytes(StandardCharsets.UTF_8));
    }

    Path output = dir.resolve("out.txt");
    // Uses the java binary of the running JDK; the jdk.net.hosts.file property makes host name
    // lookups in the server read the hosts file under run/web, and error output is thrown away.
    Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djdk.net.hosts.file=" + Path.of("..", "run", "web", "hosts").toAbsolutePath(),
        "-cp", STUBS_JAR.toString(), "standin.server.ServerMain", "--dir", dir.resolve("server").toString())
        .redirectOutput(output.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // Closing the stream after the console lines ends the server's input.
    try (OutputStream in = server.getOutputStream()) {
      in.write(blocks.get(3).getBytes(StandardCharsets.UTF_8));
    }
    // stopped is false if the server has not exited within 90 seconds; destroyForcibly then ends
    // it in every case, so no process outlives the test.
    boolean stopped = server.waitFor(90, TimeUnit.SECONDS);
    server.destroyForcibly();
    String out = Files.readString(output);
    // The whole output is the failure message, so a hang shows what the server printed.
    assertTrue(stopped, out);
    // Each line only has to appear somewhere in the output; their order is not checked.
    for (String line : List.of("[CONSOLE] MSG Alex: isRegistered false, isAuthenticated false",
        "[CONSOLE] MSG Alex: isRegistered true, isAuthenticated true",
        "[CONSOLE] MSG Nobody: isRegistered false", "[CONSOLE] MSG Blake: isRegistered false, isAuthenticated false",
        "[CONSOLE] MSG Blake: isRegistered false, isAuthenticated true", "[Alex] SHOW Blake",
        "[CONSOLE] MSG changePassword true", "[Alex] MSG Welcome back, Alex! You are now logged in.")) {
      assertTrue(out.contains(line), line + " is missing from:\n" + out);
    }
  }
}
