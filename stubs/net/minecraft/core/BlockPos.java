package net.minecraft.core;

/** Stand-in for the game's block position. */
public record BlockPos(int getX, int getY, int getZ) {
    public String toShortString() { return getX + ", " + getY + ", " + getZ; }
}
