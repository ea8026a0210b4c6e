package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's entity: a name and a facing. */
public class Entity {
    private final String name;
    /**
     * The facing is fixed when the entity is made; the game's entities can turn.
     */
    private final float yRot;
    private final float xRot;

    public Entity(String name, float yRot, float xRot) {
        this.name = name;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Component getName() { return Component.literal(name); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }
}
