/*
 * On the client, while Create is loaded, this class watches the current level's dimension each
 * tick and rebuilds Flywheel's visualization state for a new level one tick after the dimension
 * changes. onClientTick owns the tracking state: when it sees a change, it stores the new level
 * and starts a countdown, and when the countdown reaches zero it calls resyncFlywheelFor. That
 * method resolves Flywheel's API by reflection through findFlywheelMethods, resets the level's
 * visualization manager and queues the block entities of loaded chunks around the player. If the
 * Flywheel classes can't be resolved, a warning is logged once and no resync happens.
 */
package com.drarezo.fullimmersion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Keeps Flywheel's block-entity visualizations aligned with the client level currently
 * backing the rendered dimension.
 *
 * <p>After the client dimension changes, Flywheel's visualization manager for the new level is
 * reset and the block entities of the loaded chunks around the player are queued again.</p>
 */
@EventBusSubscriber(modid = FullImmersion.MOD_ID, value = Dist.CLIENT)
public final class CreatePortalRenderCompatibility {
    /**
     * Dimension seen on the last tick. It stays null until a level with a player exists, so
     * entering the first level records a dimension without triggering a resync.
     */
    private static ResourceKey<Level> activeDimension;
    /**
     * Level captured when the dimension changed; it is cleared once the resync has run.
     */
    private static ClientLevel pendingLevel;
    private static int resyncDelay;

    /**
     * Reflective handles filled once by findFlywheelMethods. The first three are called on
     * VisualizationManagerImpl, and queueVisualAdd is called on the manager that blockEntities
     * returns.
     */
    private static Method resetVisualizationManager;
    private static Method getVisualizationManager;
    private static Method getBlockEntityVisualManager;
    private static Method queueVisualAdd;
    /**
     * Set before the lookup runs, so a failed lookup is not retried on later dimension changes.
     */
    private static boolean flywheelLookupDone;

    private CreatePortalRenderCompatibility() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!ModList.get().isLoaded("create")) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Leaving a world clears all tracking, so a pending resync is dropped and the next world
        // starts fresh.
        if (minecraft.level == null || minecraft.player == null) {
            activeDimension = null;
            pendingLevel = null;
            resyncDelay = 0;
            return;
        }

        ResourceKey<Level> currentDimension = minecraft.level.dimension();
        if (activeDimension == null) {
            activeDimension = currentDimension;
            return;
        }
        // A second change before the countdown ends replaces the pending level and restarts the
        // countdown at 2.
        if (!activeDimension.equals(currentDimension)) {
            activeDimension = currentDimension;
            pendingLevel = minecraft.level;
            // Re-synchronize on the following client tick.
            resyncDelay = 2;
        }

        // The decrement runs on the same tick that set the delay. Here 2 becomes 1; on the next
        // tick 1 becomes 0, and that is when the resync fires.
        if (resyncDelay > 0 && --resyncDelay == 0 && pendingLevel != null) {
            resyncFlywheelFor(minecraft, pendingLevel);
            pendingLevel = null;
        }
    }

    private static void resyncFlywheelFor(Minecraft minecraft, ClientLevel level) {
        if (!findFlywheelMethods()) {
            return;
        }

        try {
            // reset and get are static, hence the null receiver; the manager is fetched only after
            // the reset has run for this level.
            resetVisualizationManager.invoke(null, level);
            Object visualizationManager = getVisualizationManager.invoke(null, level);
            if (visualizationManager == null) {
                return;
            }

            Object blockEntityVisuals = getBlockEntityVisualManager.invoke(visualizationManager);
            // One chunk is added past the render distance. With a render distance of 10 the scan
            // covers a 23 by 23 square, which is 529 chunk positions.
            int render = minecraft.options.renderDistance().get() + 1;
            int chunkX = minecraft.player.chunkPosition().x;
            int chunkZ = minecraft.player.chunkPosition().z;
            int submitted = 0;

            for (int x = chunkX - render; x <= chunkX + render; x++) {
                for (int z = chunkZ - render; z <= chunkZ + render; z++) {
                    // Passing false returns only chunks already loaded at FULL status, so other
                    // positions come back null and are skipped rather than loaded.
                    LevelChunk chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                    if (chunk == null) {
                        continue;
                    }
                    for (Object blockEntity : chunk.getBlockEntities().values()) {
                        queueVisualAdd.invoke(blockEntityVisuals, blockEntity);
                        submitted++;
                    }
                }
            }

            FullImmersion.LOGGER.debug(
                    "Re-synchronized {} loaded block entities with Flywheel in {}",
                    submitted,
                    level.dimension().location()
            );
        } catch (IllegalAccessException | InvocationTargetException exception) {
            // A failing call ends the whole scan, so block entities queued before it stay queued
            // and the rest are not.
            FullImmersion.LOGGER.warn("Could not re-synchronize destination Flywheel visuals", exception);
        }
    }

    private static boolean findFlywheelMethods() {
        if (flywheelLookupDone) {
            // Later calls reuse the cached outcome, judged by whether the reset handle was found.
            return resetVisualizationManager != null;
        }
        flywheelLookupDone = true;

        try {
            Class<?> managerClass = Class.forName(
                    "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl"
            );
            resetVisualizationManager = managerClass.getMethod("reset", LevelAccessor.class);
            getVisualizationManager = managerClass.getMethod("get", LevelAccessor.class);
            getBlockEntityVisualManager = managerClass.getMethod("blockEntities");

            Class<?> managerInterface = Class.forName(
                    "dev.engine_room.flywheel.api.visualization.VisualManager"
            );
            queueVisualAdd = managerInterface.getMethod("queueAdd", Object.class);
        } catch (ReflectiveOperationException exception) {
            FullImmersion.LOGGER.warn("Flywheel visualization reset API was not available", exception);
        }

        return resetVisualizationManager != null;
    }
}
