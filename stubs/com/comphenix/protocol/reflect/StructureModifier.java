// Part of the stand-in server (stubs/): ProtocolLib's StructureModifier, the fields of one type in a packet, by index.
package com.comphenix.protocol.reflect;

import java.util.ArrayList;
import java.util.List;

public class StructureModifier<T> {
    private final List<T> values = new ArrayList<>();

    public T read(int index) {
        if (index >= values.size()) {
            throw new IllegalArgumentException("Field index " + index + " is out of bounds for length " + values.size());
        }
        return values.get(index);
    }

    public StructureModifier<T> write(int index, T value) {
        while (values.size() <= index) {
            values.add(null);
        }
        values.set(index, value);
        return this;
    }
}
