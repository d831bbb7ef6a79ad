// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A packet: its type and its fields, grouped by field type.
 */
public class PacketContainer {
  private final PacketType type;
  private final Map<String, List<Object>> fields = new LinkedHashMap<>();

  public PacketContainer(PacketType type) {
    this.type = type;
  }

  public PacketType getType() {
    return type;
  }

  /**
   * A field list is created the first time its kind is asked for, so a packet here has only the
   * fields written into it. In ProtocolLib, the fields come from the wrapped game packet.
   */
  private <T> StructureModifier<T> modifier(String kind) {
    return new StructureModifier<>(fields.computeIfAbsent(kind, k -> new ArrayList<>()), kind);
  }

  public StructureModifier<String> getStrings() {
    return modifier("String");
  }

  public StructureModifier<String[]> getStringArrays() {
    return modifier("String[]");
  }

  public StructureModifier<byte[]> getByteArrays() {
    return modifier("byte[]");
  }

  public StructureModifier<Boolean> getBooleans() {
    return modifier("Boolean");
  }

  public StructureModifier<BlockPosition> getBlockPositionModifier() {
    return modifier("BlockPosition");
  }

  public StructureModifier<WrappedChatComponent> getChatComponents() {
    return modifier("WrappedChatComponent");
  }

  public StructureModifier<WrappedGameProfile> getGameProfiles() {
    return modifier("WrappedGameProfile");
  }

  /**
   * A copy whose field lists (and arrays) are its own.
   */
  public PacketContainer deepClone() {
    PacketContainer copy = new PacketContainer(type);
    for (Map.Entry<String, List<Object>> e : fields.entrySet()) {
      List<Object> values = new ArrayList<>();
      for (Object v : e.getValue()) {
        if (v instanceof byte[] b) {
          values.add(b.clone());
        } else if (v instanceof String[] s) {
          values.add(s.clone());
        } else {
          // Values other than byte and String arrays are shared with the copy. ProtocolLib's
          // deepClone copies them as well.
          values.add(v);
        }
      }
      copy.fields.put(e.getKey(), values);
    }
    return copy;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(type.toString());
    for (Map.Entry<String, List<Object>> e : fields.entrySet()) {
      sb.append(' ').append(e.getKey()).append('=');
      List<String> shown = new ArrayList<>();
      for (Object v : e.getValue()) {
        shown.add(v instanceof String[] s ? String.join("|", s)
            : v instanceof byte[] b ? b.length + " bytes" : String.valueOf(v));
      }
      sb.append(shown);
    }
    return sb.toString();
  }
}
