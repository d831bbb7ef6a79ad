// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit;

/**
 * Minecraft chat formatting codes.
 */
public enum ChatColor {
  BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
  GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
  LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'),
  UNDERLINE('n'), ITALIC('o'), RESET('r');

  public static final char COLOR_CHAR = '\u00A7';
  private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

  private final char code;

  ChatColor(char code) {
    this.code = code;
  }

  @Override
  public String toString() {
    return new String(new char[] {COLOR_CHAR, code});
  }

  /**
   * Replaces altColorChar followed by a valid code with the section-sign form.
   */
  public static String translateAlternateColorCodes(char altColorChar, String text) {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length - 1; i++) {
      if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
        chars[i] = COLOR_CHAR;
        chars[i + 1] = Character.toLowerCase(chars[i + 1]);
      }
    }
    return new String(chars);
  }

  /**
   * Removes every section-sign code; null stays null.
   */
  public static String stripColor(String text) {
    if (text == null) {
      return null;
    }
    return text.replaceAll("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]", "");
  }
}
