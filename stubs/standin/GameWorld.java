// Part of the stand-in server (stubs/): the one world: STONE below y=64 and AIR above, unless set; and the entities in it.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class GameWorld implements World {
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    final List<Entity> entities = new ArrayList<>();

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new GameBlock(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        Material type = blocks.get(Arrays.asList(x, y, z));
        return type != null ? type : y < 64 ? Material.STONE : Material.AIR;
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(Arrays.asList(x, y, z), type);
    }
}
