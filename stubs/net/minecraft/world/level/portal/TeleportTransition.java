package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's teleport target. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement,
                                 float yRot, float xRot, PostTeleportTransition postTeleportTransition) {
    public interface PostTeleportTransition {}

    /**
     * Does nothing here; the game's version places a portal ticket.
     */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = new PostTeleportTransition() {};
}
