// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of items of one type.
 */
public class ItemStack implements Cloneable {
  private final Material type;
  private ItemMeta meta;

  public ItemStack(Material type) {
    this.type = type;
  }

  public Material getType() {
    return type;
  }

  /**
   * A copy of the meta; changes show only after setItemMeta. Air has none.
   */
  public ItemMeta getItemMeta() {
    if (type == Material.AIR) {
      return null;
    }
    return meta == null ? new Meta() : meta.clone();
  }

  public boolean setItemMeta(ItemMeta itemMeta) {
    this.meta = itemMeta == null ? null : itemMeta.clone();
    return true;
  }

  @Override
  public ItemStack clone() {
    ItemStack copy = new ItemStack(type);
    copy.setItemMeta(meta);
    return copy;
  }

  @Override
  public boolean equals(Object o) {
    // Bukkit also compares amounts and treats empty meta as no meta; here there is no amount, and
    // a stack given empty meta does not equal one never given any.
    return o instanceof ItemStack other && type == other.type && Objects.equals(meta, other.meta);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, meta);
  }

  @Override
  public String toString() {
    String name = meta != null && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "";
    return type + name;
  }

  private static final class Meta implements ItemMeta {
    private String displayName;

    @Override
    public boolean hasDisplayName() {
      return displayName != null;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }

    @Override
    public void setDisplayName(String name) {
      this.displayName = name;
    }

    @Override
    public ItemMeta clone() {
      Meta copy = new Meta();
      copy.displayName = displayName;
      return copy;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Meta other && Objects.equals(displayName, other.displayName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(displayName);
    }
  }
}
