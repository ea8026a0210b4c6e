package net.minecraft.resources;

/** Stand-in for the game's registry key: a registry id and an entry id. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<?> registry, Identifier identifier) {
        return new ResourceKey<>(registry.identifier(), identifier);
    }
}
