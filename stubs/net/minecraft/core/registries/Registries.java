package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for the game's registry keys: only the dimension registry. */
public final class Registries {
    public static final ResourceKey<Object> DIMENSION =
            new ResourceKey<>(Identifier.parse("root"), Identifier.parse("dimension"));
}
