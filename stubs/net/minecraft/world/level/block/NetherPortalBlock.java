package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

/** Stand-in for the game's nether portal block. The game's own portal search is not rebuilt. */
public class NetherPortalBlock {
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        return null;
    }
}
