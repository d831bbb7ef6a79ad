// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.permissions;

/**
 * Who holds a permission nobody set: everyone, no one, operators, or non-operators.
 */
public enum PermissionDefault {
  TRUE, FALSE, OP, NOT_OP;

  public boolean getValue(boolean op) {
    return switch (this) {
      case TRUE -> true;
      case FALSE -> false;
      case OP -> op;
      case NOT_OP -> !op;
    };
  }

  /**
   * Reads the plugin.yml forms (true, false, op, isop, not op, notop, ...); null when unknown.
   */
  public static PermissionDefault getByName(String name) {
    String n = name.toLowerCase().replaceAll("[^a-z!]", "");
    return switch (n) {
      case "true", "t", "yes", "y" -> TRUE;
      case "false", "f", "no", "n" -> FALSE;
      case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
      case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
      default -> null;
    };
  }
}
