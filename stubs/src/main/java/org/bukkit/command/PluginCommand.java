// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * A command declared in a plugin's plugin.yml.
 */
public final class PluginCommand extends Command {
  private final Plugin owningPlugin;
  private CommandExecutor executor;
  private TabCompleter completer;

  public PluginCommand(String name, Plugin owner) {
    super(name);
    this.owningPlugin = owner;
  }

  @Override
  public boolean execute(CommandSender sender, String label, String[] args) {
    // A disabled plugin or a refused permission returns false here, unlike Bukkit, which throws
    // CommandException for a disabled plugin and returns true after a refusal.
    if (!owningPlugin.isEnabled() || !testPermission(sender)) {
      return false;
    }
    boolean ok = getExecutor().onCommand(sender, this, label, args);
    if (!ok && getUsage() != null && !getUsage().isEmpty()) {
      for (String line : getUsage().replace("<command>", label).split("\n")) {
        sender.sendMessage(line);
      }
    }
    return ok;
  }

  @Override
  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    List<String> result = null;
    if (completer != null) {
      result = completer.onTabComplete(sender, this, alias, args);
    } else if (getExecutor() instanceof TabCompleter tc) {
      result = tc.onTabComplete(sender, this, alias, args);
    }
    return result == null ? new ArrayList<>() : result;
  }

  public Plugin getPlugin() {
    return owningPlugin;
  }

  public void setExecutor(CommandExecutor executor) {
    this.executor = executor;
  }

  /**
   * The executor set, else the owning plugin (whose onCommand answers false).
   */
  public CommandExecutor getExecutor() {
    return executor != null ? executor : owningPlugin;
  }

  public void setTabCompleter(TabCompleter completer) {
    this.completer = completer;
  }
}
