// Part of the stand-in server (stubs/): ProtocolLib's BlockPosition, a block's integer coordinates.
package com.comphenix.protocol.wrappers;

public class BlockPosition {
    private final int x;
    private final int y;
    private final int z;

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
