// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol.reflect;

import java.util.List;

/**
 * Reads and writes the fields of one type of a packet, by index.
 */
public class StructureModifier<T> {
  private final List<Object> fields;
  private final String typeName;

  public StructureModifier(List<Object> fields, String typeName) {
    this.fields = fields;
    this.typeName = typeName;
  }

  @SuppressWarnings("unchecked")
  public T read(int index) {
    if (index < 0 || index >= fields.size()) {
      throw new FieldAccessException("No " + typeName + " field at index " + index);
    }
    return (T) fields.get(index);
  }

  /**
   * Sets the field; indices past the end are created.
   */
  public StructureModifier<T> write(int index, T value) {
    if (index < 0) {
      throw new FieldAccessException("No " + typeName + " field at index " + index);
    }
    while (fields.size() <= index) {
      fields.add(null);
    }
    fields.set(index, value);
    return this;
  }
}
