// Part of the stand-in server (stubs/): a block, a position in the world that reads its type from the world.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Holds only a world and coordinates: getType reads the world on each call, getRelative makes a
 * new block, and equality needs the same world instance.
 */
public class GameBlock implements Block {
    private final GameWorld world;
    private final int x;
    private final int y;
    private final int z;

    public GameBlock(GameWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return new GameBlock(world, x + dx, y + dy, z + dz);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameBlock && ((GameBlock) o).world == world && ((GameBlock) o).x == x && ((GameBlock) o).y == y && ((GameBlock) o).z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return getType() + " at " + x + " " + y + " " + z;
    }
}
