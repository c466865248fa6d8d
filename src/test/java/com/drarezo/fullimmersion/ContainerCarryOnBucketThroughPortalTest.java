/*
 * Tests the use key through a portal on a chest, a crafting table, a Carry On pickup and
 * placement, and buckets. Each scene gets a stone floor on both sides and a 2 by 3 portal in the
 * plane z = 0; the player stands at z = 2 looking north through it. The use helper presses and
 * releases the client key and then runs two ticks. Some checks post interaction events straight to
 * the NeoForge bus and read whether they were cancelled and with what result. A static listener
 * appends every positional sound event to SOUNDS, which is shared by all tests.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import tschipp.carryon.common.carry.CarryOnData;
import tschipp.carryon.common.carry.CarryOnDataManager;

/** Jobs 15 to 17: the use key on a chest, a carried block and buckets beyond a portal. */
class ContainerCarryOnBucketThroughPortalTest extends HostTest {
    /**
     * One block above the floor at y 63, one block north of the portal plane, so its south face is
     * at z = -1.
     */
    private static final BlockPos TARGET = new BlockPos(0, 64, -2);
    // Containers beyond a portal that leads 20 blocks east are out of the game's own reach.
    private static final BlockPos FAR_TARGET = TARGET.offset(20, 0, 0);
    /**
     * Never emptied by the listener itself, so a test clears it right before the action whose
     * sounds it checks.
     */
    private static final List<PlayLevelSoundEvent.AtPosition> SOUNDS = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.AtPosition.class, SOUNDS::add);
    }

    /**
     * No shift: the far side reuses the near side's coordinates.
     */
    private static ServerPlayer scene(ResourceKey<Level> beyond) { return scene(beyond, 0); }

    // Stone floors on both sides of a portal in the plane z = 0 facing +z, leading east by shiftX; the player at z = 2
    // looks 25 degrees down through it at the south face of TARGET shifted so.
    private static ServerPlayer scene(ResourceKey<Level> beyond, int shiftX) {
        // A 7 by 10 patch of stone at y 63 on each side; the far copy is moved by shiftX.
        for (BlockPos pos : BlockPos.betweenClosed(-3, 63, -5, 3, 63, 4)) {
            Host.setBlock(Level.OVERWORLD, pos, Blocks.STONE.defaultBlockState());
            Host.setBlock(beyond, pos.offset(shiftX, 0, 0), Blocks.STONE.defaultBlockState());
        }
        Host.addPortal(Level.OVERWORLD, new Vec3(0.5, 65, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3, beyond, new Vec3(0.5 + shiftX, 65, 0));
        // Yaw 180 faces north. Worked sight line from the eye at y 65.62: it crosses the portal
        // plane 2 blocks ahead at y of about 64.69, inside the portal's 63.5 to 66.5 span. It
        // reaches the target's south face 3 blocks ahead at y of about 64.22, inside the block.
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 2), 180, 25);
        // One tick so both sides know the portal before the first use.
        Host.tick(1);
        return player;
    }

    /**
     * The two ticks let the client handle the press and the server act on it before the caller
     * asserts.
     */
    private static void use() {
        Minecraft.getInstance().options.keyUse.setDown(true);
        Minecraft.getInstance().options.keyUse.setDown(false);
        Host.tick(2);
    }

    @Test
    void aChestBeyondThePortalOpensAndStaysOpenUntilThePlayerWalksAway() {
        ServerPlayer player = scene(Level.NETHER, 20);
        Host.setBlock(Level.NETHER, FAR_TARGET, Blocks.CHEST.defaultBlockState());
        use();
        assertInstanceOf(ChestMenu.class, player.containerMenu);
        // Five more ticks: the menu must survive the game's per-tick container checks despite the
        // chest being in another level 20 blocks east.
        Host.tick(5);
        assertInstanceOf(ChestMenu.class, player.containerMenu);
        // Through the portal 7.5 blocks away: within the reach of 4.5 plus the game's buffer of 4.
        Host.movePlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 6), 180, 20);
        Host.tick(1);
        assertInstanceOf(ChestMenu.class, player.containerMenu);
        // At z 12 the portal plane alone is 12 blocks away, beyond 4.5 + 4, so the open menu falls
        // back to the inventory menu.
        Host.movePlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 12), 180, 20);
        Host.tick(1);
        assertSame(player.inventoryMenu, player.containerMenu);
    }

    @Test
    void carryOnPicksUpAChestBeyondThePortalAndPlacesItWhereNothingStands() {
        ServerPlayer player = scene(Level.NETHER);
        ServerLevel nether = Host.level(Level.NETHER);
        Host.setBlock(Level.NETHER, TARGET, Blocks.CHEST.defaultBlockState());
        ((ChestBlockEntity) nether.getBlockEntity(TARGET)).setCustomName("Loot");
        Minecraft.getInstance().player.setShiftKeyDown(true);
        // Two ticks let the sneak state reach the server before the use.
        Host.tick(2);
        use();
        CarryOnData carried = CarryOnDataManager.getCarryData(player);
        // Picking up must both mark a carried block and leave air where the chest stood.
        assertTrue(carried.isCarrying(CarryOnData.CarryType.BLOCK) && nether.getBlockState(TARGET).isAir());
        // The block entity's data, including its custom name, travels with the carried block.
        assertEquals("Loot", ((ChestBlockEntity) carried.getBlockEntity(TARGET)).getCustomName());

        // The armor stand stands inside the target block, so placing the chest there must fail.
        var stand = Host.spawn(EntityType.ARMOR_STAND, Level.NETHER, new Vec3(0.5, 64, -1.5));
        SOUNDS.clear();
        use();
        assertTrue(nether.getBlockState(TARGET).isAir());
        // The failure sound is played where the player hears it: in the player's own level, at the player.
        assertEquals(List.of(List.of(Host.level(Level.OVERWORLD), player.position())), SOUNDS.stream()
                .filter(e -> e.getSound().value() == SoundEvents.ITEM_BREAK && !e.getLevel().isClientSide()).map(e -> List.of(e.getLevel(), e.getPosition())).toList());
        assertTrue(CarryOnDataManager.getCarryData(player).isCarrying(CarryOnData.CarryType.BLOCK));

        stand.discard();
        use();
        // With the stand gone, the same use places the chest and ends the carry.
        assertFalse(CarryOnDataManager.getCarryData(player).isCarrying(CarryOnData.CarryType.BLOCK));
        assertEquals("Loot", ((ChestBlockEntity) nether.getBlockEntity(TARGET)).getCustomName());
    }

    @Test
    void bucketsFillFromAndPourIntoTheFarSideAndLeaveAnEmptyTargetToTheGame() {
        ServerPlayer player = scene(Level.END);
        ServerLevel end = Host.level(Level.END);
        Host.setBlock(Level.END, TARGET, Blocks.WATER.defaultBlockState());
        // The end is used as the far level; the player holds an empty bucket.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
        use();
        assertTrue(end.getFluidState(TARGET).isEmpty() && player.getMainHandItem().is(Items.WATER_BUCKET));
        use();
        // The second use must pour a source back into the same block and empty the bucket.
        assertTrue(end.getFluidState(TARGET).isSource() && player.getMainHandItem().is(Items.BUCKET));

        Host.setBlock(Level.END, TARGET, Blocks.AIR.defaultBlockState());
        Host.tick(1);
        // Once the target is air, the item event is left uncancelled so the game's own bucket use
        // proceeds.
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled());
    }

    @Test
    void aCraftingTableBeyondThePortalOpensAndClosesWhenItsBlockIsReplaced() {
        ServerPlayer player = scene(Level.NETHER, 20);
        Host.setBlock(Level.NETHER, FAR_TARGET, Blocks.CRAFTING_TABLE.defaultBlockState());
        use();
        // Three extra ticks give the menu time to open on the server before it is checked.
        Host.tick(3);
        assertInstanceOf(CraftingMenu.class, player.containerMenu);
        // Replacing the table's block must close the menu within one tick.
        Host.setBlock(Level.NETHER, FAR_TARGET, Blocks.STONE.defaultBlockState());
        Host.tick(1);
        assertSame(player.inventoryMenu, player.containerMenu);
    }

    @Test
    void carryOnLeavesTheClickToTheGameUnlessSneakingWithEmptyHandsAndNothingCarriedAtABreakableBlock() {
        ServerPlayer player = scene(Level.NETHER);
        Host.setBlock(Level.NETHER, TARGET, Blocks.CHEST.defaultBlockState());
        // Without sneaking the use opens the chest, as the game would.
        use();
        assertInstanceOf(ChestMenu.class, player.containerMenu);
        // Closes the menu on the server side so the next use starts from the inventory menu.
        player.containerMenu = player.inventoryMenu;
        Minecraft.getInstance().player.setShiftKeyDown(true);
        // A full off hand means hands are not empty, so the sneaking use must leave the chest in
        // place.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.CARVED_PUMPKIN));
        Host.tick(1);
        use();
        assertTrue(Host.level(Level.NETHER).getBlockState(TARGET).is(Blocks.CHEST));
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // An end portal block cannot be broken, so Carry On must not pick it up.
        Host.setBlock(Level.NETHER, TARGET, Blocks.END_PORTAL.defaultBlockState());
        use();
        assertFalse(CarryOnDataManager.getCarryData(player).isCarrying(CarryOnData.CarryType.BLOCK));
        assertTrue(Host.level(Level.NETHER).getBlockState(TARGET).is(Blocks.END_PORTAL));

        // Carrying an entity, the chest stays where it stands and the entity stays carried.
        Host.setBlock(Level.NETHER, TARGET, Blocks.CHEST.defaultBlockState());
        // The carry state is set directly rather than by picking up, to test an entity already
        // being carried.
        CarryOnData carrying = new CarryOnData();
        carrying.setEntity(Host.spawn(EntityType.ARMOR_STAND, Level.OVERWORLD, new Vec3(-2.5, 64, 3.5)));
        CarryOnDataManager.setCarryData(player, carrying);
        use();
        assertTrue(CarryOnDataManager.getCarryData(player).isCarrying(CarryOnData.CarryType.ENTITY));
        assertTrue(Host.level(Level.NETHER).getBlockState(TARGET).is(Blocks.CHEST));
    }

    @Test
    void aBucketActsOncePerTickAndAPortalBeforeALocalTargetStopsTheLocalUse() {
        ServerPlayer player = scene(Level.END);
        Host.setBlock(Level.END, TARGET, Blocks.WATER.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(TARGET), Direction.SOUTH, TARGET, false);
        // The mod is expected to take over the block click, cancelling it.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, TARGET, hit)).isCanceled());
        var repeat = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        // The item click in the same tick is cancelled with SUCCESS, so the bucket does not act a
        // second time.
        assertTrue(repeat.isCanceled() && repeat.getCancellationResult() == InteractionResult.SUCCESS);
        // Exactly one fill happened: the bucket holds water and the source is gone.
        assertTrue(player.getMainHandItem().is(Items.WATER_BUCKET) && Host.level(Level.END).getFluidState(TARGET).isEmpty());

        // Looking level, nothing lies within reach beyond the portal, but a stone stands behind its plane on this side.
        Host.movePlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 2), 180, 0);
        Host.setBlock(Level.OVERWORLD, new BlockPos(0, 65, -2), Blocks.STONE.defaultBlockState());
        Host.tick(1);
        var local = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        // Cancelled with PASS: the local use is stopped, yet the click is not reported as handled.
        assertTrue(local.isCanceled() && local.getCancellationResult() == InteractionResult.PASS);
    }
}
