package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

/** Stand-in for the game's dimension. */
public class Level {
    private final ResourceKey<Level> dimension;

    /**
     * Unlike the game's Level, holds only its dimension key.
     */
    public Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }
}
