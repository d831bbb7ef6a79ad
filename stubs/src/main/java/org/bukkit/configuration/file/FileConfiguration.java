// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * A configuration read from and written to a file.
 */
public abstract class FileConfiguration extends MemoryConfiguration {
  /**
   * Reads and writes configuration text as UTF-8 through the subclass.
   */
  public abstract String saveToString();

  public abstract void loadFromString(String contents) throws InvalidConfigurationException;

  public void save(File file) throws IOException {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
  }

  public void load(File file) throws IOException, InvalidConfigurationException {
    loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
  }

  public void load(Reader reader) throws IOException, InvalidConfigurationException {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[4096];
    int n;
    // Kept as read, unlike Bukkit, which ends every line with a newline.
    while ((n = reader.read(buf)) > 0) {
      sb.append(buf, 0, n);
    }
    reader.close();
    loadFromString(sb.toString());
  }
}
