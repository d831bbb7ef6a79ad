// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A named command with aliases, usage and permission.
 */
public abstract class Command {
  private final String name;
  private String usageMessage;
  private String permission;
  private String permissionMessage;

  protected Command(String name) {
    this.name = name;
    this.usageMessage = "/" + name;
  }

  public abstract boolean execute(CommandSender sender, String label, String[] args);

  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    return new ArrayList<>();
  }

  public String getName() {
    return name;
  }

  public String getUsage() {
    return usageMessage;
  }

  public Command setUsage(String usage) {
    this.usageMessage = usage;
    return this;
  }

  public String getPermission() {
    return permission;
  }

  public void setPermission(String permission) {
    this.permission = permission;
  }

  public Command setPermissionMessage(String permissionMessage) {
    this.permissionMessage = permissionMessage;
    return this;
  }

  /**
   * True when the sender may run this command; otherwise tells him so.
   */
  public boolean testPermission(CommandSender target) {
    if (permission == null || permission.isEmpty() || target.hasPermission(permission)) {
      return true;
    }
    target.sendMessage(permissionMessage != null ? permissionMessage
        : "\u00A7cI'm sorry, but you do not have permission to perform this command. "
        + "Please contact the server administrators if you believe that this is in error.");
    return false;
  }
}
