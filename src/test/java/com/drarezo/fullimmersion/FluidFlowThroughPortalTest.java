/*
 * Drives the mod through Host to check how fluids cross portals, their proxy block entities,
 * seams, screen overlay and clipped faces, and the guard on a player's exit. The helpers lay stone
 * floors, build a 2 x 3 portal into a chosen level, and count fluid cells and proxy block entities
 * in one fixed box of each level. Each test places blocks, advances ticks with Host.tick and then
 * reads world, block-entity, packet or render-buffer state, so the tick counts set how far flow
 * and cleanup have gone. FullImmersionConfig.FLUID_FLOW is static state and is set back in a
 * finally block, and Host.reset empties the scene between two runs within one test.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;

import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** Fluids flowing through portals, their proxies, seams, overlay, clipped faces and the exit guard. */
class FluidFlowThroughPortalTest extends HostTest {
    /**
     * One column along z: the source sits in front of the plane, the aperture cell is cut by it at
     * z = 0.5, and the outlet lies just beyond it at z = -1.
     */
    private static final BlockPos SOURCE = new BlockPos(0, 64, 1), APERTURE = new BlockPos(0, 64, 0), OUTLET = new BlockPos(0, 64, -1);

    // Stone floors at y = 63 on both sides of a 2 x 3 portal facing +z whose plane z = 0.5 cuts the aperture cells
    // x 0..1, y 64..66, z 0; the far side has the same coordinates.
    private static Portal scene(ResourceKey<Level> beyond) {
        floors(beyond);
        return Host.addPortal(Level.OVERWORLD, new Vec3(1, 65.5, 0.5), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3, beyond, new Vec3(1, 65.5, 0.5));
    }

    private static void floors(ResourceKey<Level> beyond) {
        // This is the same x and z box that cells and proxies scan, so water spreading on the
        // floor stays where it is counted.
        for (BlockPos pos : BlockPos.betweenClosed(-4, 63, -6, 5, 63, 6)) {
            Host.setBlock(Level.OVERWORLD, pos, Blocks.STONE.defaultBlockState());
            Host.setBlock(beyond, pos, Blocks.STONE.defaultBlockState());
        }
    }

    // Cells of the fluid's kind in the scene's space of a level, behind z at most maxZ.
    private static long cells(ServerLevel level, Fluid fluid, int maxZ) {
        long count = 0;
        // The box spans y 63..67 and z -6..maxZ. isSame counts source and flowing water alike;
        // maxZ 6 covers the whole box, and -3 counts only cells two or more blocks past the
        // outlet.
        for (BlockPos pos : BlockPos.betweenClosed(-4, 63, -6, 5, 67, maxZ)) if (level.getFluidState(pos).getType().isSame(fluid)) count++;
        return count;
    }

    private static long proxies(Level level) {
        long count = 0;
        // Scans the same box as cells, so proxies on either side of the plane are counted.
        for (BlockPos pos : BlockPos.betweenClosed(-4, 63, -6, 5, 67, 6)) if (level.getBlockEntity(pos) instanceof PortalFluidProxyBlockEntity) count++;
        return count;
    }

    @Test
    void waterFlowingIntoThePortalSpreadsBeyondPushesWhatStandsInTheApertureAndDrainsWithoutItsSource() {
        scene(Level.END);
        ServerLevel overworld = Host.level(Level.OVERWORLD), end = Host.level(Level.END);
        Host.setBlock(Level.OVERWORLD, SOURCE, Blocks.WATER.defaultBlockState());
        Host.tick(20);
        // The outlet is fed at the bridge's strength, one below the source's, and the water spreads from it.
        assertEquals(Fluids.WATER.getFlowing(7, false), end.getFluidState(OUTLET));
        // Cells at z ≤ -3 show the water spreading on past the outlet, and the far side's aperture
        // cell holds a proxy of its own.
        assertTrue(cells(end, Fluids.WATER, -3) > 0 && end.getBlockEntity(APERTURE) instanceof PortalFluidProxyBlockEntity);
        PortalFluidProxyBlockEntity proxy = assertInstanceOf(PortalFluidProxyBlockEntity.class, overworld.getBlockEntity(APERTURE));
        // The near proxy reports the same level-7 flowing water that feeds the outlet.
        assertEquals(Fluids.WATER.getFlowing(7, false), proxy.getVirtualFluidState());
        // z 0.75 puts the stand inside the aperture cell, on the source side of the plane.
        var stand = Host.spawn(EntityType.ARMOR_STAND, Level.OVERWORLD, new Vec3(0.5, 64, 0.75));
        Host.tick(1);
        // A negative z velocity means the flow pushes the stand toward the plane and the outlet.
        assertTrue(stand.isInWater() && stand.getDeltaMovement().z < 0, stand.getDeltaMovement().toString());

        stand.discard();
        Host.setBlock(Level.OVERWORLD, SOURCE, Blocks.AIR.defaultBlockState());
        // 80 ticks lets the flow recede on both sides once the source is gone.
        Host.tick(80);
        // With maxZ 6 every water cell in the end's box counts, so any water left behind fails the
        // check, as does a proxy left in either level.
        assertEquals(List.of(0L, 0L, 0L), List.of(cells(end, Fluids.WATER, 6), proxies(overworld), proxies(end)));
    }

    @Test
    void lavaButNotWaterEntersTheNetherAndNothingCrossesWithTheSwitchOff() {
        scene(Level.NETHER);
        ServerLevel nether = Host.level(Level.NETHER);
        Host.setBlock(Level.OVERWORLD, SOURCE, Blocks.WATER.defaultBlockState());
        Host.tick(20);
        // Water does not cross into the nether, and no near proxy appears either.
        assertEquals(List.of(0L, 0L), List.of(cells(nether, Fluids.WATER, 6), proxies(Host.level(Level.OVERWORLD))));

        Host.setBlock(Level.OVERWORLD, SOURCE, Blocks.STONE.defaultBlockState());
        // The lava rests on stone one block up, so it reaches the aperture at y 65, level with the
        // player's eye.
        Host.setBlock(Level.OVERWORLD, SOURCE.above(), Blocks.LAVA.defaultBlockState());
        // Yaw 180 faces -z, toward the plane, with the eye inside the aperture cell.
        Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 0.75), 180, 0);
        Host.tick(35);
        // The player's eye is in the aperture proxy's lava: each frame draws the fluid's overlay, its screen quad (x and y
        // -1..1 at z -0.5 before the eye, as the game's overlays draw theirs) filling the screen through the projection.
        List<IClientFluidTypeExtensions.Textured.Overlay> overlays = ((IClientFluidTypeExtensions.Textured) IClientFluidTypeExtensions.of(Fluids.LAVA)).overlays;
        // The count taken before the tick lets the check pick out exactly the one overlay that the
        // next frame adds.
        int drawn = overlays.size();
        Host.tick(1);
        assertEquals(drawn + 1, overlays.size());
        var overlay = overlays.get(drawn);
        // Projection times pose maps the quad from eye space to clip space.
        Matrix4f screen = new Matrix4f(overlay.projection()).mul(overlay.pose().last().pose());
        for (Vector4f corner : List.of(new Vector4f(-1, -1, -0.5F, 1), new Vector4f(1, 1, -0.5F, 1))) {
            screen.transform(corner);
            // Dividing by w gives device coordinates; a magnitude of at least 1 on both corners
            // means the quad reaches or passes every screen edge.
            assertTrue(Math.abs(corner.x / corner.w) >= 1 && Math.abs(corner.y / corner.w) >= 1, corner.toString());
        }
        Host.tick(30);
        // maxZ -1 counts the outlet row and everything beyond it.
        assertTrue(cells(nether, Fluids.LAVA, -1) > 0);

        Host.reset();
        // The switch is static config, and the finally block turns it back on so that later tests
        // start from the default.
        FullImmersionConfig.FLUID_FLOW.set(false);
        try {
            scene(Level.END);
            Host.setBlock(Level.OVERWORLD, SOURCE, Blocks.WATER.defaultBlockState());
            Host.tick(20);
            // The same setup as the first test, but with the switch off it leaves no water beyond
            // and no near proxy.
            assertEquals(List.of(0L, 0L), List.of(cells(Host.level(Level.END), Fluids.WATER, 6), proxies(Host.level(Level.OVERWORLD))));
        } finally {
            FullImmersionConfig.FLUID_FLOW.set(true);
        }
    }

    // What the last frame drew of a render type, in world coordinates (its vertices are relative to the player's eye).
    private static List<Vec3> drawn(RenderType type) {
        // Adding the eye turns the buffered eye-relative vertices into world coordinates; a render
        // type the frame did not draw yields an empty list.
        Vec3 eye = Minecraft.getInstance().player.getEyePosition();
        return Minecraft.getInstance().renderBuffers().bufferSource().drawn.getOrDefault(type, List.of()).stream()
                .map(v -> new Vec3(v.x, v.y, v.z).add(eye)).toList();
    }

    @Test
    void playersGetSeamsAndTheSeamAndProxySurfacesAreDrawnOnThePortalPlaneOnTheirSide() {
        scene(Level.END);
        // A nether portal's blocks fill the aperture, so the near side has no proxy and its seam is drawn instead.
        for (BlockPos pos : BlockPos.betweenClosed(0, 64, 0, 1, 66, 0)) Host.setBlock(Level.OVERWORLD, pos, Blocks.NETHER_PORTAL.defaultBlockState());
        // Standing at z 3 facing -z with a 20 degree downward pitch, the player sees the aperture
        // and, through it, the far side.
        Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 3), 180, 20);
        Host.setBlock(Level.OVERWORLD, SOURCE, Blocks.WATER.defaultBlockState());
        Host.tick(40);
        // Host records sent payloads in PacketDistributor.SENT; at least one must have the id path
        // fluid_seam.
        assertTrue(PacketDistributor.SENT.stream().anyMatch(p -> p.payload().type().id().getPath().equals("fluid_seam")));
        // The frame draws the near side's two seams over the half in front of the plane and, through the portal, the
        // far side's two proxies over the half behind it: each quad's span along z.
        List<Vec3> drawn = drawn(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS, false));
        List<String> spans = new ArrayList<>();
        // The vertices come in groups of four, one group per quad.
        for (int i = 0; i < drawn.size(); i += 4) {
            DoubleSummaryStatistics z = drawn.subList(i, i + 4).stream().mapToDouble(v -> v.z).summaryStatistics();
            // Rounding to the nearest 0.5 absorbs small offsets: a z of 0.498 gives round(0.996) =
            // 1, and that becomes 0.5.
            spans.add(Math.round(z.getMin() * 2) / 2.0 + ".." + Math.round(z.getMax() * 2) / 2.0);
        }
        // Sorting makes the check independent of draw order.
        assertEquals(List.of("0.0..0.5", "0.0..0.5", "0.5..1.0", "0.5..1.0"), spans.stream().sorted().toList());
    }

    @Test
    void clippedBlockFacesSitOnThePlaneOnItsFrontForEveryFacing() {
        BlockPos cell = new BlockPos(2, 70, 2);
        Host.setBlock(Level.OVERWORLD, cell, Blocks.STONE.defaultBlockState());
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, Vec3.atCenterOf(cell), 0, 0);
        for (Direction facing : Direction.values()) {
            // For vertical facings the up vector is switched to z, since it must not be parallel
            // to the normal.
            Vec3 normal = Vec3.atLowerCornerOf(facing.getNormal()), up = facing.getAxis() == Direction.Axis.Y ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
            // The plane cuts the cell 0.3 along the axis from its lower corner.
            Vec3 origin = Vec3.atCenterOf(cell).add(new Vec3(Math.abs(normal.x), Math.abs(normal.y), Math.abs(normal.z)).scale(-0.2));
            // The right axis is up × normal, so the 1 x 1 portal faces along the normal.
            Portal portal = Host.addPortal(Level.OVERWORLD, origin, up.cross(normal), up, 1, 1, Level.END, origin);
            // The player's eye 5 blocks in front of the plane, looking at it.
            Vec3 eye = origin.add(normal.scale(5));
            Host.movePlayer(player, Level.OVERWORLD, eye.subtract(0, player.getEyeHeight(), 0),
                    (float) Math.toDegrees(Math.atan2(normal.x, -normal.z)), (float) Math.toDegrees(Math.asin(normal.y)));
            Host.tick(1);
            List<Vec3> faces = drawn(RenderType.solid());
            // Four vertices means the stone draws just one quad, the face on the plane.
            assertEquals(4, faces.size(), facing.toString());
            // Every vertex sits 0.002 in front of the plane along the normal, within 1.0E-4.
            for (Vec3 at : faces) assertEquals(0.002, at.subtract(origin).dot(normal), 1.0E-4, facing + " " + at);
            // Lit as the air before the face is, not as the inside of the solid block the plane cuts.
            for (var vertex : Minecraft.getInstance().renderBuffers().bufferSource().drawn.get(RenderType.solid())) {
                // 15 << 20 | 15 << 4 is the packed lightmap value with sky light and block light
                // both at 15.
                assertEquals(15 << 20 | 15 << 4, vertex.light, facing.toString());
            }
            portal.discard();
            // The extra tick after discarding lets the next facing start without this portal.
            Host.tick(1);
        }
    }

    // The player walks from the overworld through the portal into water just beyond it in the_end.
    private static boolean wetAfterCrossing(boolean bridged) {
        // A portal pair as Immersive Portals' portal generation makes one: the portal and its reverse in the_end.
        floors(Level.END);
        // Element 0 of the generated pair is the overworld portal, whose transmission state is
        // queried below.
        Portal portal = Host.generatePortals(Level.OVERWORLD, new Vec3(1, 65.5, 0.5), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3,
                Level.END, new Vec3(1, 65.5, 0.5))[0];
        // The far side has water just past the plane whether or not the portal is bridged.
        Host.setBlock(Level.END, OUTLET, Blocks.WATER.defaultBlockState());
        // With water beside the source cell feeding the aperture, the portal becomes a
        // transmitting one.
        if (bridged) Host.setBlock(Level.OVERWORLD, SOURCE.east(), Blocks.WATER.defaultBlockState());
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 1.2), 180, 0);
        Host.tick(12);
        assertEquals(bridged, PortalFluidCompatibility.isFluidTransmittingPortal(Level.OVERWORLD, portal.getUUID()));
        // Moving the client's player across z 0.5 in steps, with two ticks after each, lets the
        // crossing happen through client movement.
        for (double z : new double[] {0.8, 0.3, -0.2, -0.5}) {
            Minecraft.getInstance().player.setPos(0.5, 64, z);
            Host.tick(2);
        }
        assertEquals(Level.END, player.level().dimension());
        // The result is whether the player stands in water on arrival.
        return player.isInWater();
    }

    @Test
    void aPlayerCrossingADryPortalArrivesDryAndOneCrossingAWetPortalKeepsTheFluid() {
        assertFalse(wetAfterCrossing(false));
        // Resetting lets the wet run start from an empty scene with no portal pair left over from
        // the dry one.
        Host.reset();
        assertTrue(wetAfterCrossing(true));
    }

    @Test
    void fluidIsRefusedInTheApertureAndRemovingThePortalReleasesItsBridgesOnBothSides() {
        Portal portal = scene(Level.END);
        ServerLevel overworld = Host.level(Level.OVERWORLD), end = Host.level(Level.END);
        // (1, 65, 0) is an aperture cell, so placing water there is refused and setBlock returns
        // false.
        assertFalse(overworld.setBlock(new BlockPos(1, 65, 0), Blocks.WATER.defaultBlockState(), 3));
        assertTrue(overworld.setBlock(SOURCE, Blocks.WATER.defaultBlockState(), 3));
        Host.tick(12);
        assertTrue(PortalFluidCompatibility.isFluidTransmittingPortal(Level.OVERWORLD, portal.getUUID()) && proxies(end) > 0);
        portal.discard();
        // Two ticks after the portal is discarded, its bridge state and the proxies on both sides
        // must be gone.
        Host.tick(2);
        assertFalse(PortalFluidCompatibility.isFluidTransmittingPortal(Level.OVERWORLD, portal.getUUID()));
        assertEquals(List.of(0L, 0L), List.of(proxies(overworld), proxies(end)));
    }

    @Test
    void theProxyKeepsItsDataThroughSavingAndItsUpdatePacketAndOneWithoutAFluidRemovesItself() {
        scene(Level.END);
        Host.setBlock(Level.OVERWORLD, SOURCE, Blocks.WATER.defaultBlockState());
        Host.tick(12);
        ServerLevel overworld = Host.level(Level.OVERWORLD);
        var proxy = (PortalFluidProxyBlockEntity) overworld.getBlockEntity(APERTURE);
        // A save-and-load round trip through the block entity's full tag.
        CompoundTag saved = proxy.saveWithFullMetadata(overworld.registryAccess());
        var loaded = (PortalFluidProxyBlockEntity) BlockEntity.loadStatic(APERTURE, proxy.getBlockState(), saved, overworld.registryAccess());
        // The visible side SOUTH faces the source at +z, the flow NORTH runs toward the outlet,
        // and the amount is 7.
        assertEquals(List.of(Direction.SOUTH, Direction.NORTH, 7), List.of(loaded.getVisibleSide(), loaded.getFlowDirection(), loaded.getVisualAmount()));
        assertEquals(proxy.getUpdateTag(overworld.registryAccess()), loaded.getUpdateTag(overworld.registryAccess()));
        // The client's copy of the proxy matches the server's update tag, so the data reached the
        // client.
        assertEquals(proxy.getUpdateTag(overworld.registryAccess()), Host.clientLevel(Level.OVERWORLD).getBlockEntity(APERTURE).getUpdateTag(overworld.registryAccess()));

        // A fluid no longer known and no flow direction: the stack is empty, the flow faces away from the visible side.
        saved.putString("Fluid", "minecraft:unknown");
        saved.putString("FlowDirection", "");
        loaded = (PortalFluidProxyBlockEntity) BlockEntity.loadStatic(APERTURE, proxy.getBlockState(), saved, overworld.registryAccess());
        // Without a flow direction, loading falls back to the side opposite the visible SOUTH,
        // which is NORTH.
        assertTrue(loaded.getFluidStack().isEmpty() && loaded.getFlowDirection() == Direction.NORTH);
        BlockPos lone = new BlockPos(4, 64, 4);
        Host.setBlock(Level.OVERWORLD, lone, FullImmersionContent.PORTAL_FLUID_PROXY.get().defaultBlockState());
        // After two ticks a proxy with no fluid has turned into air.
        Host.tick(2);
        assertTrue(overworld.getBlockState(lone).isAir());
    }

    @Test
    void seamPayloadsReachTheClientWhichClampsTheAmountAndDropsASeamWithoutAKnownFluid() {
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 3), 180, 20);
        Host.setBlock(Level.OVERWORLD, new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState());
        RenderType surface = RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS, false);
        // The anonymous Fluid is not a known fluid, so its seam must draw nothing.
        for (Fluid fluid : new Fluid[] {Fluids.WATER, new Fluid() {}}) {
            FullImmersionNetwork.sendPortalFluidSeam(player, false, Level.END, SOURCE, Level.END, APERTURE, true, Level.OVERWORLD, APERTURE,
                    fluid, 9, Direction.SOUTH, Direction.NORTH, null, 0L);
            Host.tick(1);
            List<Vec3> drawn = drawn(surface);
            if (fluid == Fluids.WATER) {
                assertEquals(4, drawn.size());
                // The sent amount of 9 puts every surface vertex 7/9 above the aperture's y.
                assertTrue(drawn.stream().allMatch(v -> Math.abs(v.y - APERTURE.getY() - 7 / 9.0) < 1.0E-4));
            } else {
                assertTrue(drawn.isEmpty());
            }
        }
    }

    @Test
    void aBarrierWithoutFluidOrAPortalNearbyGoesOnANeighbourChangeAndAPortalClearsBarriersInItsAperture() {
        BlockState barrier = FullImmersionContent.PORTAL_FLUID_BARRIER.get().defaultBlockState();
        // The barrier goes in before the portal exists, so the portal's creation must clear it.
        Host.setBlock(Level.OVERWORLD, APERTURE, barrier);
        scene(Level.END);
        // near lies beside the portal's x 0..2 span, and far lies outside it.
        BlockPos near = new BlockPos(2, 64, 1), far = new BlockPos(4, 64, 4);
        for (BlockPos pos : List.of(near, far)) {
            Host.setBlock(Level.OVERWORLD, pos, barrier);
            // Setting stone above each barrier triggers its neighbour change.
            Host.setBlock(Level.OVERWORLD, pos.above(), Blocks.STONE.defaultBlockState());
        }
        ServerLevel overworld = Host.level(Level.OVERWORLD);
        assertEquals(List.of(true, true, true), List.of(overworld.getBlockState(APERTURE).isAir(), overworld.getBlockState(near).is(barrier.getBlock()),
                overworld.getBlockState(far).isAir()));
    }

    @Test
    void waterInACellAWetPortalCutsIsHiddenFromAnEntityPassingThroughIt() {
        // The water sits in the aperture cell before the portal is created, so the portal's plane
        // cuts it.
        Host.setBlock(Level.OVERWORLD, APERTURE, Blocks.WATER.defaultBlockState());
        Portal portal = scene(Level.END);
        Host.setBlock(Level.OVERWORLD, SOURCE.east(), Blocks.WATER.defaultBlockState());
        Host.tick(12);
        assertTrue(PortalFluidCompatibility.isFluidTransmittingPortal(Level.OVERWORLD, portal.getUUID()));
        // At z 0.6 the stand's feet are in that cell, just in front of the plane.
        var stand = Host.spawn(EntityType.ARMOR_STAND, Level.OVERWORLD, new Vec3(0.5, 64, 0.6));
        Host.tick(2);
        assertFalse(stand.isInWater());
    }
}
