package com.vellazo.linkedportals;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import launcher.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod as the host does: entrypoints, server start on a world folder, the mixin applied. */
class LinkedPortalsTest {

    static final ResourceKey<Level> OVERWORLD = Launcher.dimension("minecraft:overworld");
    static final ResourceKey<Level> NETHER = Launcher.dimension("minecraft:the_nether");
    /**
     * Side A's lowest corner; on axis x its frame covers x 10–11 and y 64–66 at z 20.
     */
    static final BlockPos CORNER = new BlockPos(10, 64, 20);

    @TempDir
    Path world;
    /**
     * Collects what is printed inside every enter call of one test, in call order, so a test can
     * check all messages at once.
     */
    final ByteArrayOutputStream told = new ByteArrayOutputStream();

    MinecraftServer start(String saveFile) throws Exception {
        // A null save file leaves the folder with no linked_portals.json. The folder stays the
        // same for every start within one test, so a later start reads what an earlier one saved.
        if (saveFile != null) Files.writeString(world.resolve("linked_portals.json"), saveFile);
        return Launcher.start(world);
    }

    PortalPair addPair(MinecraftServer server, Float exitYawA) {
        // Side A sits at CORNER along x with the given yaw; side B sits in the nether at (1, 70,
        // 2) along z and faces yaw 180.
        return PortalStorage.addPair(server, OVERWORLD, CORNER, "x", exitYawA, NETHER, new BlockPos(1, 70, 2), "z", 180f);
    }

    TeleportTransition enter(MinecraftServer server, ResourceKey<Level> dim, int x, int y, int z) throws Exception {
        PrintStream out = System.out;
        System.setOut(new PrintStream(told, true));
        try {
            // The player faces yaw 45 and pitch 10; these values show up in the transitions
            // wherever an exit sets no facing of its own.
            return Launcher.enterPortal(server.getLevel(dim), new ServerPlayer("Steve", 45, 10), new BlockPos(x, y, z));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void lookupFindsTheOtherSideFromAnyBlockOfAFrameInItsOwnDimension() throws Exception {
        PortalPair pair = addPair(start(null), 90f);

        // (11, 66, 20) is the second column and top row of A's x-axis frame, so B is the
        // destination, with B's corner and yaw 180.
        PortalStorage.Lookup fromA = PortalStorage.findOther(new BlockPos(11, 66, 20), OVERWORLD);
        assertEquals(List.of(NETHER, new BlockPos(1, 70, 2), 180f, "A", "B"),
                List.of(fromA.destDim, fromA.destPos, fromA.destExitYaw, fromA.fromLabel(), fromA.toLabel()));
        // (1, 72, 3) is the second column and top row of B's z-axis frame, so the lookup leads
        // back to A's corner and A's yaw 90.
        PortalStorage.Lookup fromB = PortalStorage.findOther(new BlockPos(1, 72, 3), NETHER);
        assertEquals(List.of(OVERWORLD, CORNER, 90f, "B", "A"),
                List.of(fromB.destDim, fromB.destPos, fromB.destExitYaw, fromB.fromLabel(), fromB.toLabel()));

        // The same coordinates as A's corner, but in the nether, match nothing.
        assertNull(PortalStorage.findOther(CORNER, NETHER));
        // x 12 lies one block past the frame's width of 2, and y 67 in the next line lies one
        // block above its height of 3.
        assertNull(PortalStorage.findOther(new BlockPos(12, 64, 20), OVERWORLD));
        assertNull(PortalStorage.findOther(new BlockPos(10, 67, 20), OVERWORLD));
        // findSide hands back the stored pair object itself, with isA false for a block of side B.
        PortalStorage.PairSide side = PortalStorage.findSide(new BlockPos(1, 70, 3), NETHER);
        assertSame(pair, side.pair);
        assertFalse(side.isA);
    }

    @Test
    void linkedPortalLeadsToTheOtherSideAndOthersStayVanilla() throws Exception {
        MinecraftServer server = start("""
                {"nextNumber": 3, "pairs": [
                  {"number": 1, "dimA": "minecraft:overworld", "xA": 10, "yA": 64, "zA": 20, "axisA": "x",
                   "dimB": "minecraft:the_nether", "xB": 1, "yB": 70, "zB": 2, "axisB": "z", "exitYawB": 180},
                  {"number": 2, "dimA": "minecraft:overworld", "xA": 100, "yA": 64, "zA": 0, "axisA": "z",
                   "dimB": "mymod:sky", "xB": 0, "yB": 200, "zB": 0, "axisB": "x"}]}""");

        // Pair 1 gives yaw 180 only to side B, so entering A lands facing 180 at B's corner plus
        // 0.5 on x and z: (1.5, 70, 2.5), with the player's own pitch of 10.
        TeleportTransition toB = enter(server, OVERWORLD, 11, 66, 20);
        assertSame(server.getLevel(NETHER), toB.newLevel());
        assertEquals(List.of(new Vec3(1.5, 70, 2.5), 180f, 10f), List.of(toB.position(), toB.yRot(), toB.xRot()));
        TeleportTransition toA = enter(server, NETHER, 1, 72, 3);
        // Side A has no exit yaw, so the player keeps yaw 45 and lands at (10.5, 64, 20.5).
        assertEquals(List.of(new Vec3(10.5, 64, 20.5), 45f), List.of(toA.position(), toA.yRot()));
        assertNull(enter(server, OVERWORLD, 0, 64, 0));
        // This block is inside pair 2's z-axis frame (z 0–1, y 64–66), but its other side is in a
        // dimension this server never loaded. The expected result is null, and the three lines
        // checked below show that no message is sent.
        assertNull(enter(server, OVERWORLD, 100, 65, 1));
        assertLinesMatch(List.of(
                "[to Steve] [Linked Portal #1] side A  \u2192  side B (minecraft:the_nether 1, 70, 2)",
                "[to Steve] [Linked Portal #1] side B  \u2192  side A (minecraft:overworld 10, 64, 20)",
                "[to Steve] [Vanilla portal] minecraft:overworld 0, 64, 0 \u2014 using vanilla nether travel."),
                told.toString().lines().toList());
    }

    @Test
    void addedPairIsBackAfterAFreshServerStart() throws Exception {
        // The first server adds pair 1 and stores it; the second start in the same folder must
        // read it back and hand out number 2 next.
        addPair(start(null), null);
        MinecraftServer server = start(null);
        assertNotNull(PortalStorage.findOther(new BlockPos(1, 72, 3), NETHER));
        assertEquals(2, addPair(server, null).number);
    }

    @Test
    void loadNumbersLegacyFilesAndKeepsTheCounterAheadOfStoredPairs() throws Exception {
        // A bare array is the legacy form. Pairs with no number are given one: the first {} gets
        // 1, number 5 is kept, and the last {} gets 6, one past the highest so far. The load then
        // rewrites the file with nextNumber 7 and all 3 pairs.
        start("[{}, {\"number\": 5}, {}]");
        assertEquals(List.of(1, 5, 6), PortalStorage.allPairs().stream().map(p -> p.number).toList());
        JsonObject saved = JsonParser.parseString(Files.readString(world.resolve("linked_portals.json"))).getAsJsonObject();
        assertEquals(7, saved.get("nextNumber").getAsInt());
        assertEquals(3, saved.getAsJsonArray("pairs").size());

        // nextNumber 3 lags behind the stored pair 7, so the counter moves ahead of it and the new
        // pair gets 8.
        assertEquals(8, addPair(start("{\"nextNumber\": 3, \"pairs\": [{\"number\": 7}]}"), null).number);
        // A folder without a save file leaves no pairs, including none held over from the previous
        // start.
        Launcher.start(world.resolve("no save file yet"));
        assertTrue(PortalStorage.allPairs().isEmpty());
        // A nextNumber that is not a number must not stop the server from starting.
        assertDoesNotThrow(() -> start("{\"nextNumber\": \"two\"}"));
    }
}
