// Part of the stand-in server (stubs/): Bukkit's Material (1.8 names), the blocks and items the plugin and its testers name.
package org.bukkit;

public enum Material {
    AIR, STONE, GRASS, DIRT, COBBLESTONE, WOOD, BEDROCK, SAND, GRAVEL, GLASS, WOOL,
    WATER, STATIONARY_WATER, LAVA, STATIONARY_LAVA, ICE, PACKED_ICE, SNOW, SNOW_BLOCK,
    LADDER, VINE, WEB, WATER_LILY, SLIME_BLOCK, SOUL_SAND,
    WOOD_STAIRS, COBBLESTONE_STAIRS, STEP, WOOD_STEP, CHEST, FENCE, COBBLE_WALL, CARPET, SKULL,
    CAKE_BLOCK, TRAP_DOOR, BED_BLOCK, DRAGON_EGG,
    BED, BOW, ARROW, FISHING_ROD, DIAMOND_SWORD, POTION,
    APPLE(true), BREAD(true), COOKED_BEEF(true), GOLDEN_APPLE(true);

    private final boolean edible;

    Material() {
        this(false);
    }

    Material(boolean edible) {
        this.edible = edible;
    }

    public boolean isEdible() {
        return edible;
    }
}
