/*
 * Keeps the server's linked portal pairs in a static list with a running pair counter, and mirrors
 * both to a JSON file in the world save folder. load must run first for a given server: it clears
 * the state, then reads either the wrapped object format or an older bare array, renumbering the
 * array's entries and writing them back. addPair numbers and appends a pair, then rewrites the
 * whole file through save. findOther and findSide scan the list in order to map a portal block to
 * its pair and side, and allPairs hands out a copy of the list.
 */
package com.vellazo.linkedportals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * One link = one pair of portal frames anywhere in the world, possibly across
 * dimensions. The portal frames do NOT need to touch each other physically -
 * the link is purely the portal block positions + dimension IDs.
 *
 * Persistence: a simple JSON file per save under
 *   {save}/linked_portals.json
 * which we rewrite on every add.
 */
public final class PortalStorage {

    /**
     * Pretty-printing applies to writes in save; the same instance also deserializes each pair
     * entry in load.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "linked_portals.json";
    private static final LevelResource ROOT =
            new LevelResource(".");  // resolve to {save}/ via getWorldPath

    /**
     * Shared mutable state: load replaces it wholesale and addPair appends to it. List order
     * decides which pair wins in findOther and findSide when a block matches more than one pair.
     */
    private static List<PortalPair> pairs = new ArrayList<>();
    /**
     * Number given to the next added pair; load keeps it above every loaded pair number, so new
     * pairs don't reuse one.
     */
    private static int nextNumber = 1;

    private PortalStorage() {}

    // ---- public API ----

    public static synchronized PortalPair addPair(
            MinecraftServer server,
            ResourceKey<Level> dimA, BlockPos posA, String axisA, Float exitYawA,
            ResourceKey<Level> dimB, BlockPos posB, String axisB, Float exitYawB
    ) {
        // Post-increment: with nextNumber at 3 the new pair gets #3 and the counter moves to 4
        // before the file is written, so the saved nextNumber already points past this pair.
        int number = nextNumber++;
        PortalPair p = new PortalPair(number, dimA, posA, axisA, exitYawA, dimB, posB, axisB, exitYawB);
        pairs.add(p);
        // Rewrites the full file on every add; a failed write is only logged, so the pair stays
        // registered in memory.
        save(server);
        LinkedPortalsMod.LOGGER.info(
                "Registered linked portal pair #{}: {} {} <-> {} {}",
                number,
                dimA.identifier(), posA.toShortString(),
                dimB.identifier(), posB.toShortString()
        );
        return p;
    }

    /** Detailed result of a portal-block lookup. */
    public static final class Lookup {
        public final PortalPair pair;
        /**
         * findOther always sets these two as opposites; fromLabel and toLabel read only fromSideA.
         */
        public final boolean fromSideA;
        public final boolean fromSideB;

        /**
         * Destination fields describe the side opposite the entered block: entering side A yields
         * B's dimension, position, block set and exit yaw.
         */
        public final ResourceKey<Level> destDim;
        public final BlockPos destPos;
        public final Set<BlockPos> destBlocks;
        /**
         * Null when no exit yaw is stored for that side; the portal mixin then keeps the entity's
         * own facing.
         */
        public final Float destExitYaw;

        Lookup(PortalPair p, boolean fromA, boolean fromB,
               ResourceKey<Level> destDim, BlockPos destPos,
               Set<BlockPos> destBlocks, Float destExitYaw) {
            this.pair = p;
            this.fromSideA = fromA;
            this.fromSideB = fromB;
            this.destDim = destDim;
            this.destPos = destPos;
            this.destBlocks = destBlocks;
            this.destExitYaw = destExitYaw;
        }

        public String fromLabel() { return fromSideA ? "A" : "B"; }
        public String toLabel()   { return fromSideA ? "B" : "A"; }
    }

    /** Which side of a pair a portal block belongs to. */
    public static final class PairSide {
        public final PortalPair pair;
        public final boolean isA;
        public PairSide(PortalPair p, boolean isA) { this.pair = p; this.isA = isA; }
        public String label() { return isA ? "A" : "B"; }
        public String otherLabel() { return isA ? "B" : "A"; }
    }

    /**
     * Linear scan where each pair's A side is tested before its B side, so a block listed on both
     * sides of one pair counts as A. Returns null when no pair holds the block in that dimension.
     */
    public static Lookup findOther(BlockPos pos, ResourceKey<Level> dim) {
        for (PortalPair p : pairs) {
            if (p.containsA(pos, dim)) {
                return new Lookup(p, true, false, p.dimensionB(), p.posB(),
                        p.portalBlocksB(), p.exitYawB);
            }
            if (p.containsB(pos, dim)) {
                return new Lookup(p, false, true, p.dimensionA(), p.posA(),
                        p.portalBlocksA(), p.exitYawA);
            }
        }
        return null;
    }

    /**
     * Same scan order as findOther, but reports only the pair and side without building
     * destination data.
     */
    public static PairSide findSide(BlockPos pos, ResourceKey<Level> dim) {
        for (PortalPair p : pairs) {
            if (p.containsA(pos, dim)) return new PairSide(p, true);
            if (p.containsB(pos, dim)) return new PairSide(p, false);
        }
        return null;
    }

    public static List<PortalPair> allPairs() {
        // Shallow copy, so callers can't add or remove pairs through it, though the PortalPair
        // objects themselves are shared.
        return new ArrayList<>(pairs);
    }

    // ---- persistence ----

    public static synchronized void load(MinecraftServer server) {
        // Reset first so a missing file starts from an empty list and pair #1, and a reload
        // doesn't keep pairs from before.
        pairs = new ArrayList<>();
        nextNumber = 1;

        Path file = filePath(server);
        if (!Files.exists(file)) {
            LinkedPortalsMod.LOGGER.info("No linked portals file yet at {} - starting fresh", file);
            return;
        }
        try (Reader r = Files.newBufferedReader(file)) {
            JsonElement root = JsonParser.parseReader(r);

            if (root != null && root.isJsonObject()) {
                JsonObject obj = root.getAsJsonObject();
                // A missing nextNumber falls back to 1; the max check below still lifts it past
                // the stored pairs.
                int savedNext = obj.has("nextNumber") ? obj.get("nextNumber").getAsInt() : 1;
                if (obj.has("pairs") && obj.get("pairs").isJsonArray()) {
                    for (JsonElement el : obj.getAsJsonArray("pairs")) {
                        PortalPair p = GSON.fromJson(el, PortalPair.class);
                        // JSON null entries deserialize to null and are skipped.
                        if (p != null) pairs.add(p);
                    }
                }
                int max = 0;
                for (PortalPair p : pairs) if (p.number > max) max = p.number;
                // For example, a saved nextNumber of 2 with pairs #1 and #5 gives 6.
                nextNumber = Math.max(savedNext, max + 1);
            } else if (root != null && root.isJsonArray()) {
                // Legacy format: array of pairs without numbers. Assign sequential
                // numbers in file order and persist in the new wrapper format on save.
                JsonArray arr = root.getAsJsonArray();
                int n = 1;
                for (JsonElement el : arr) {
                    PortalPair p = GSON.fromJson(el, PortalPair.class);
                    if (p == null) continue;
                    // Entries with a positive number keep it, and n tracks one past the highest
                    // number seen. Numbers 0, 0, 7, 0 become 1, 2, 7, 8, and nextNumber ends at 9.
                    if (p.number <= 0) p.number = n;
                    pairs.add(p);
                    if (p.number >= n) n = p.number + 1;
                }
                nextNumber = n;
                LinkedPortalsMod.LOGGER.info("Migrated legacy linked portals file - assigned numbers 1..{}",
                        n - 1);
                // Writes the wrapper object right away, so later loads take the object branch.
                save(server);
            }
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException also covers malformed JSON and non-numeric fields, which
            // Gson reports as unchecked exceptions; the summary log below is then skipped.
            LinkedPortalsMod.LOGGER.error("Failed to load linked portals", e);
            return;
        }
        LinkedPortalsMod.LOGGER.info(
                "Loaded {} linked portal pair(s) from {} (next number: {})",
                pairs.size(), file, nextNumber);
    }

    public static synchronized void save(MinecraftServer server) {
        Path file = filePath(server);
        try {
            // Creates the save folder if needed; newBufferedWriter then truncates any existing
            // file, so the file holds the whole current list.
            Files.createDirectories(file.getParent());
            SaveFile out = new SaveFile();
            out.nextNumber = nextNumber;
            // The live list is serialized directly; the class lock shared by the synchronized
            // methods keeps addPair and load from changing it mid-write.
            out.pairs = pairs;
            try (Writer w = Files.newBufferedWriter(file)) {
                GSON.toJson(out, SaveFile.class, w);
            }
        } catch (IOException e) {
            LinkedPortalsMod.LOGGER.error("Failed to save linked portals", e);
        }
    }

    private static Path filePath(MinecraftServer server) {
        return server.getWorldPath(ROOT).resolve(FILE_NAME);
    }

    /**
     * Shape written by save and read by the object branch of load: a nextNumber field plus the
     * pairs array.
     */
    private static final class SaveFile {
        int nextNumber = 1;
        List<PortalPair> pairs = new ArrayList<>();
    }
}
