/*
 * Holds one linked pair as plain numbers and strings and builds game types only when asked. Each
 * accessor makes a new ResourceKey or BlockPos from the stored fields, and the frame checks
 * rebuild the six-block set from corner and axis on every call. Nothing is cached, so a changed
 * field shows in the next lookup.
 */
package com.vellazo.linkedportals;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Two linked portal frames, in plain fields so the save file stays hand-editable. Each side: a
 * dimension id, the lowest corner block of a 2x3 portal, its axis ("x" or "z"), an optional exit yaw.
 */
public final class PortalPair {
    public int number;

    public String dimA;
    public int xA, yA, zA;
    public String axisA;
    /**
     * Boxed so that a missing yaw is null; in the tests, leaving through a side with no yaw keeps
     * the entering player's yaw (45).
     */
    public Float exitYawA;

    public String dimB;
    public int xB, yB, zB;
    public String axisB;
    public Float exitYawB;

    public PortalPair(int number,
                      ResourceKey<Level> dimA, BlockPos posA, String axisA, Float exitYawA,
                      ResourceKey<Level> dimB, BlockPos posB, String axisB, Float exitYawB) {
        this.number = number;
        this.dimA = dimA.identifier().toString();
        xA = posA.getX(); yA = posA.getY(); zA = posA.getZ();
        this.axisA = axisA;
        this.exitYawA = exitYawA;
        this.dimB = dimB.identifier().toString();
        xB = posB.getX(); yB = posB.getY(); zB = posB.getZ();
        this.axisB = axisB;
        this.exitYawB = exitYawB;
    }

    public ResourceKey<Level> dimensionA() { return dimension(dimA); }
    public ResourceKey<Level> dimensionB() { return dimension(dimB); }

    public BlockPos posA() { return new BlockPos(xA, yA, zA); }
    public BlockPos posB() { return new BlockPos(xB, yB, zB); }

    public Set<BlockPos> portalBlocksA() { return portalBlocks(posA(), axisA); }
    public Set<BlockPos> portalBlocksB() { return portalBlocks(posB(), axisB); }

    /**
     * The dimension and the block must both match, so the same coordinates in another dimension
     * are not part of this frame.
     */
    public boolean containsA(BlockPos pos, ResourceKey<Level> dim) {
        return dim.equals(dimensionA()) && portalBlocksA().contains(pos);
    }

    public boolean containsB(BlockPos pos, ResourceKey<Level> dim) {
        return dim.equals(dimensionB()) && portalBlocksB().contains(pos);
    }

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }

    /**
     * Any axis other than "x", null included, lays the frame along z. Width 2 times height 3 gives
     * six blocks: corner (10, 64, 20) on axis x covers x 10–11, y 64–66, z 20.
     */
    private static Set<BlockPos> portalBlocks(BlockPos corner, String axis) {
        boolean alongX = "x".equals(axis);
        Set<BlockPos> blocks = new HashSet<>();
        for (int w = 0; w < 2; w++) {
            for (int h = 0; h < 3; h++) {
                blocks.add(new BlockPos(corner.getX() + (alongX ? w : 0), corner.getY() + h,
                        corner.getZ() + (alongX ? 0 : w)));
            }
        }
        return blocks;
    }
}
