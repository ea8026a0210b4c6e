package net.minecraft.world.level.storage;

/** Stand-in for the game's path inside a world folder. */
public record LevelResource(String id) {}
