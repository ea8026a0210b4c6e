package net.minecraft.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** Stand-in for the game's server: a world folder and its loaded dimensions. */
public class MinecraftServer {
    private final Path world;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();

    public MinecraftServer(Path world, List<ResourceKey<Level>> dimensions) {
        this.world = world;
        // Only the given dimensions exist; the game also loads those that data packs define.
        for (ResourceKey<Level> dim : dimensions) levels.put(dim, new ServerLevel(this, dim));
    }

    public Path getWorldPath(LevelResource resource) { return world.resolve(resource.id()).normalize(); }

    public ServerLevel getLevel(ResourceKey<Level> dim) { return levels.get(dim); }
}
