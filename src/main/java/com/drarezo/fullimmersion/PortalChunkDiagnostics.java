/*
 * Registers a gamemaster-only `/fullimmersion chunkreport` command. It prints, for each server
 * level, the loaded chunk count and the chunks held by the Immersive Portals ticket tracker, then
 * the totals. Finally it prints, for each online player, how many distinct chunk positions per
 * dimension their portal chunk loaders request. Every line goes both to the mod logger and back to
 * the command sender through send.
 */
package com.drarezo.fullimmersion;

import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.chunk_loading.ChunkVisibility;
import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTickets;

public final class PortalChunkDiagnostics {
    private PortalChunkDiagnostics() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The permission check sits on the top-level fullimmersion literal, so any subcommand
        // added under it inherits the gamemaster requirement.
        dispatcher.register(Commands.literal("fullimmersion")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("chunkreport")
                        .executes(context -> report(context.getSource()))));
    }

    /**
     * The summed loaded-chunk count becomes the command's integer result, so a result of 0 means
     * no level reported a loaded chunk.
     */
    private static int report(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        int totalLoaded = 0;
        int totalPortalTickets = 0;

        for (ServerLevel level : server.getAllLevels()) {
            int loaded = level.getChunkSource().getLoadedChunksCount();
            int portalTickets = ImmPtlChunkTickets.get(level).getLoadedChunkNum();
            // A level with neither loaded chunks nor portal tickets gets no line of its own, which
            // keeps the report short on servers with many idle dimensions.
            if (loaded == 0 && portalTickets == 0) {
                continue;
            }

            totalLoaded += loaded;
            totalPortalTickets += portalTickets;
            send(source, level.dimension().location() + ": loaded="
                    + loaded + ", immersivePortalTickets=" + portalTickets);
        }

        send(source, "Total loaded=" + totalLoaded + ", immersivePortalTickets="
                + totalPortalTickets + ", activeEntityLoading=" + IPGlobal.activeLoading);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Sets deduplicate positions, so a chunk requested by several loaders or at several
            // distances counts once per dimension.
            Map<ResourceKey<Level>, Set<Long>> requested = new HashMap<>();
            // Packs x into the high 32 bits and z, masked to 32 bits, into the low bits; for
            // example x=1, z=-1 gives 0x1FFFFFFFF, so negative z cannot spill into the x half.
            ChunkVisibility.foreachBaseChunkLoaders(player, loader -> loader.foreachChunkPos(
                    (dimension, x, z, distance) -> requested
                            .computeIfAbsent(dimension, ignored -> new HashSet<>())
                            .add((long) x << 32 ^ (long) z & 0xffffffffL)));
            StringBuilder line = new StringBuilder();
            line.append("Player ").append(player.getGameProfile().getName()).append(" portal graph:");
            // Dimensions appear in HashMap order, which is not fixed; a player with no loaders
            // gets only the header text.
            requested.forEach((dimension, chunks) ->
                    line.append(' ').append(dimension.location()).append('=').append(chunks.size()));
            send(source, line.toString());
        }

        return totalLoaded;
    }

    private static void send(CommandSourceStack source, String message) {
        FullImmersion.LOGGER.info("[Chunk report] {}", message);
        // Passing false to sendSuccess keeps the message from being broadcast to other operators;
        // only the sender sees it in chat.
        source.sendSuccess(() -> Component.literal(message), false);
    }
}
