/*
 * Runs at the start of the vanilla Nether portal destination lookup and, when the entered block
 * belongs to a registered pair, returns a teleport to the opposite side instead. It asks
 * PortalStorage.findOther for the match, checks that the destination level is loaded on the
 * server, builds the transition, tells a player which pair and sides are used, and logs the trip.
 * Whenever it returns without setting a value, the original method runs unchanged.
 */
package com.vellazo.linkedportals.mixin;

import com.vellazo.linkedportals.LinkedPortalsMod;
import com.vellazo.linkedportals.PortalStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercept Nether Portal destinations and redirect to the paired portal in any
 * configured dimension. Portals without a registered pair keep vanilla behaviour.
 */
@Mixin(NetherPortalBlock.class)
public abstract class NetherPortalBlockMixin {

    /**
     * HEAD plus cancellable lets setReturnValue skip the vanilla destination logic entirely, while
     * plain returns leave it running.
     */
    @Inject(
            method = "getPortalDestination",
            at = @At("HEAD"),
            cancellable = true
    )
    private void linkedPortals$overrideTarget(
            ServerLevel world,
            Entity entity,
            BlockPos pos,
            CallbackInfoReturnable<TeleportTransition> cir
    ) {
        PortalStorage.Lookup lookup = PortalStorage.findOther(pos, world.dimension());
        if (lookup == null) {
            LinkedPortalsMod.LOGGER.info(
                    "[vanilla] {} entered portal at {} {} \u2014 no pair registered here, vanilla handles it.",
                    entity.getName().getString(), world.dimension().identifier(), pos.toShortString()
            );
            // Only players get a chat notice; other entities are just logged.
            if (entity instanceof ServerPlayer player) {
                player.sendSystemMessage(Component.literal(
                        "[Vanilla portal] " + world.dimension().identifier()
                                + " " + pos.toShortString() + " \u2014 using vanilla nether travel."
                ));
            }
            return; // vanilla logic runs
        }

        MinecraftServer server = world.getServer();
        // A null server or an unloaded destination level both fall through to vanilla travel after
        // a warning.
        ServerLevel destWorld = server == null ? null : server.getLevel(lookup.destDim);
        if (destWorld == null) {
            LinkedPortalsMod.LOGGER.warn(
                    "[linked-portals] Pair #{}: destination dim {} not loaded; falling back to vanilla.",
                    lookup.pair.number, lookup.destDim.identifier()
            );
            return;
        }

        // For example, a destPos of (10, 64, -3) lands at (10.5, 64.0, -2.5): centred on X and Z,
        // with the feet on the block's bottom face.
        BlockPos dest = lookup.destPos;
        // Land at the centre of the destination portal block, with no velocity.
        Vec3 landing = new Vec3(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
        // A stored exit yaw wins; otherwise the entity keeps its current facing. Pitch is always
        // carried over unchanged.
        float yaw = lookup.destExitYaw != null ? lookup.destExitYaw : entity.getYRot();
        // PLACE_PORTAL_TICKET is the vanilla post-arrival callback that places a portal ticket at
        // the entity's new position.
        TeleportTransition target = new TeleportTransition(
                destWorld,
                landing,
                Vec3.ZERO,
                yaw,
                entity.getXRot(),
                TeleportTransition.PLACE_PORTAL_TICKET
        );

        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(
                    "[Linked Portal #" + lookup.pair.number + "] side " + lookup.fromLabel()
                            + "  \u2192  side " + lookup.toLabel()
                            + " ("
                            + lookup.destDim.identifier() + " " + dest.toShortString() + ")"
            ));
        }
        LinkedPortalsMod.LOGGER.info(
                "[linked-portals] Pair #{} ({} \u2192 {}): {} {} -> {} {}",
                lookup.pair.number, lookup.fromLabel(), lookup.toLabel(),
                world.dimension().identifier(), pos.toShortString(),
                lookup.destDim.identifier(), dest.toShortString()
        );
        // Supplying the value cancels the original method, so vanilla never searches for or builds
        // a matching portal.
        cir.setReturnValue(target);
    }
}
