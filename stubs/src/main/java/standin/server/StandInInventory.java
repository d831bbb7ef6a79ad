// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A chest-like inventory with a title, or a player's own (36 storage slots, then armour and
 * the off hand).
 */
class StandInInventory implements PlayerInventory {
  private final ItemStack[] items;
  private final String title;
  private final boolean playerInventory;

  StandInInventory(int size, String title) {
    this(size, title, false);
  }

  private StandInInventory(int size, String title, boolean playerInventory) {
    if (!playerInventory && (size <= 0 || size > 54 || size % 9 != 0)) {
      throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
    }
    this.items = new ItemStack[size];
    this.title = title;
    this.playerInventory = playerInventory;
  }

  static StandInInventory ofPlayer() {
    return new StandInInventory(41, "Inventory", true);
  }

  String getTitle() {
    return title;
  }

  @Override
  public int getSize() {
    return items.length;
  }

  @Override
  public ItemStack getItem(int index) {
    return items[index];
  }

  @Override
  public void setItem(int index, ItemStack item) {
    items[index] = item == null || item.getType() == Material.AIR ? null : item;
  }

  @Override
  public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
    HashMap<Integer, ItemStack> left = new HashMap<>();
    int storage = playerInventory ? 36 : items.length;
    for (int i = 0; i < add.length; i++) {
      boolean placed = false;
      // Unlike Bukkit, which first tops up partly filled stacks of a similar item and splits
      // stacks above the maximum stack size, this stub only puts each whole item into the first
      // empty slot, so stacks never merge.
      for (int s = 0; s < storage && !placed; s++) {
        if (items[s] == null) {
          items[s] = add[i];
          placed = true;
        }
      }
      if (!placed) {
        left.put(i, add[i]);
      }
    }
    return left;
  }

  @Override
  public ItemStack[] getContents() {
    return Arrays.copyOf(items, items.length);
  }

  @Override
  public void setContents(ItemStack[] contents) {
    if (contents.length > items.length) {
      throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
    }
    Arrays.fill(items, null);
    for (int i = 0; i < contents.length; i++) {
      setItem(i, contents[i]);
    }
  }

  @Override
  public void clear() {
    Arrays.fill(items, null);
  }

  /**
   * The contents for printing: a type in one slot as TYPE@slot, in several as TYPE xN.
   */
  String describe() {
    Map<String, List<Integer>> slots = new LinkedHashMap<>();
    for (int i = 0; i < items.length; i++) {
      if (items[i] != null) {
        slots.computeIfAbsent(items[i].toString(), k -> new ArrayList<>()).add(i);
      }
    }
    List<String> parts = new ArrayList<>();
    for (Map.Entry<String, List<Integer>> e : slots.entrySet()) {
      parts.add(e.getValue().size() == 1 ? e.getKey() + " @" + e.getValue().get(0)
          : e.getKey() + " (" + e.getValue().size() + " slots)");
    }
    return "[" + String.join(", ", parts) + "]";
  }
}
