/*
 * Runs the fullimmersion chunkreport command once with permission 2 and once with permission 1. It
 * captures feedback through the command source and log output through a swapped System.err. With
 * permission 2 the expected output is one line per level that has loaded chunks or tickets, a
 * total line, and one portal-graph line per player; the command returns the summed loaded chunk
 * count. With permission 1 the command throws and adds no reply.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class ChunkReportCommandTest extends HostTest {
    /**
     * Builds a source at the given permission level whose feedback text is appended to replies;
     * returns the command's result.
     */
    private static int run(int permission, List<String> replies) {
        return Host.commands().execute("fullimmersion chunkreport", new CommandSourceStack(Host.server(), permission, m -> replies.add(m.getString())));
    }

    private static int loaded(ResourceKey<Level> dimension) {
        return Host.level(dimension).getChunkSource().getLoadedChunksCount();
    }

    @Test
    void operatorGetsLevelTotalAndPlayerLinesEachLoggedAndTheLoadedTotal() {
        // Two players side by side, each with a line of its own.
        Host.addPlayer(Level.OVERWORLD, new Vec3(8, 64, 8), 0, 0);
        Host.addPlayer(Level.OVERWORLD, new Vec3(9, 64, 8), 0, 0);
        // Two portals whose nether destinations (chunks 0,0 and 0,1) overlap: 9 x 10 distinct chunks at radius 4.
        for (int z : new int[] {8, 24}) {
            Host.addPortal(Level.OVERWORLD, new Vec3(4, 65, z), new Vec3(0, 0, 1), new Vec3(0, 1, 0), 2, 3, Level.NETHER, new Vec3(8, 65, z));
        }
        // Writing these two stones loads nether chunks 0,0 and 2,0, which is where the expected
        // nether count of 2 comes from.
        for (BlockPos pos : List.of(new BlockPos(8, 63, 8), new BlockPos(40, 63, 8))) Host.setBlock(Level.NETHER, pos, Blocks.STONE.defaultBlockState());
        Host.tick(1);
        List<String> replies = new ArrayList<>();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        int result;
        // The autoflush stream collects log lines as they are written; the finally block restores
        // System.err even if the command throws.
        System.setErr(new PrintStream(log, true));
        try {
            result = run(2, replies);
        } finally {
            System.setErr(err);
        }
        // Loaded chunks are those the scene and the mod wrote blocks to; the end has neither loaded chunks nor tickets and is left out.
        int overworld = loaded(Level.OVERWORLD), nether = loaded(Level.NETHER);
        assertEquals(List.of(0, 2), List.of(loaded(Level.END), nether));
        assertEquals(overworld + nether, result);
        // The player's own 17 x 17 chunks and the two destinations' overlap counted once.
        assertEquals(List.of("minecraft:overworld: loaded=" + overworld + ", immersivePortalTickets=289", "minecraft:the_nether: loaded=2, immersivePortalTickets=90",
                "Total loaded=" + result + ", immersivePortalTickets=379, activeEntityLoading=true"), replies.subList(0, 3));
        // Three summary lines plus one portal-graph line for each of the two players.
        assertEquals(5, replies.size());
        for (int i = 1; i <= 2; i++) {
            // Stripping the name prefix and splitting on spaces leaves the per-level entries;
            // comparing them as a set ignores their order.
            assertEquals(Set.of("minecraft:overworld=289", "minecraft:the_nether=90"), Set.of(replies.get(2 + i).replace("Player Player" + i + " portal graph: ", "").split(" ")));
        }
        // Every reply must also appear in the captured log with the "[Chunk report] " prefix.
        for (String line : replies) assertTrue(log.toString().contains("[Chunk report] " + line), line);
        // Below permission 2 the command must be refused; the next line checks that nothing was
        // appended.
        assertThrows(IllegalArgumentException.class, () -> run(1, replies));
        assertEquals(5, replies.size());
    }
}
