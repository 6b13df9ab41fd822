// Part of the stand-in server (stubs/): ProtocolLib's PacketContainer, a packet's type and its fields, read through modifiers.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.EnumWrappers;

/**
 * Modifiers start empty and return only values written to them, unlike ProtocolLib, where they
 * read a real packet's fields.
 */
public class PacketContainer {
    private final PacketType type;
    private final StructureModifier<EnumWrappers.EntityUseAction> entityUseActions = new StructureModifier<>();
    private final StructureModifier<Integer> integers = new StructureModifier<>();
    private final StructureModifier<BlockPosition> blockPositions = new StructureModifier<>();

    public PacketContainer(PacketType type) {
        this.type = type;
    }

    public PacketType getType() {
        return type;
    }

    public StructureModifier<EnumWrappers.EntityUseAction> getEntityUseActions() {
        return entityUseActions;
    }

    public StructureModifier<Integer> getIntegers() {
        return integers;
    }

    public StructureModifier<BlockPosition> getBlockPositionModifier() {
        return blockPositions;
    }
}
