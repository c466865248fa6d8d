/*
 * Checks breaking a block that lies past a portal, driving the client's attack key while the world
 * ticks. It checks the crack shown in the client's nether renderer, the destruction stages sent to
 * a second nether player, and the final block and drops. Further cases cover an instant creative
 * break, dropping a vanished target after a grace period, and cancelled click or break events. A
 * last test round-trips each network payload through its registered codec. scene() sets the fields
 * every other helper reads, so it runs first in each test.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.loading.Host;
import net.neoforged.fml.loading.HostLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.ClientWorldLoader;

class BlockBreakingThroughPortalTest extends HostTest {
    /**
     * This spot is in the nether just past the portal plane at z=1.5, level with the player's
     * eyes.
     */
    private static final BlockPos STONE = new BlockPos(0, 65, 2);
    /**
     * Setting this key down or up stands in for holding or releasing the attack button across
     * ticks.
     */
    private final KeyMapping attack = Minecraft.getInstance().options.keyAttack;
    private ServerPlayer player, watcher;

    // The player stands at (0.5, 64, 0.5) looking along +Z into a portal at z=1.5 that leads to the same place in
    // the_nether, where a stone stands just beyond its far side and another player stands on a floor close by.
    private void scene() {
        Host.setBlock(Level.OVERWORLD, new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState());
        // The floor for the watcher, who only receives destruction packets and never acts.
        Host.setBlock(Level.NETHER, new BlockPos(3, 63, 3), Blocks.STONE.defaultBlockState());
        Host.setBlock(Level.NETHER, STONE, Blocks.STONE.defaultBlockState());
        player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        watcher = Host.addPlayer(Level.NETHER, new Vec3(3.5, 64, 3.5), 0, 0);
        // A width of 2 and height of 3 about (0.5, 65.5, 1.5) span x from -0.5 to 1.5 and y from
        // 64 to 67. That covers the player's line of sight toward the stone.
        Host.addPortal(Level.OVERWORLD, new Vec3(0.5, 65.5, 1.5), new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 3,
                Level.NETHER, new Vec3(0.5, 65.5, 1.5));
        Host.tick(1);
    }

    // The crack the client's nether renderer shows for the player, or null.
    private LevelRenderer.Destruction crack() {
        // The crack is keyed by the breaking player's entity id, not by position.
        return ClientWorldLoader.getWorldRenderer(Level.NETHER).destroyingBlocks.get(player.getId());
    }

    // The stages the other player in the_nether was sent.
    private List<Integer> watched() {
        // This collects the progress of each destruction packet in the order sent, where -1 means
        // the crack was cleared.
        return watcher.connection.sentPackets.stream().filter(p -> p instanceof ClientboundBlockDestructionPacket)
                .map(p -> ((ClientboundBlockDestructionPacket) p).getProgress()).toList();
    }

    private BlockState stone() {
        return Host.level(Level.NETHER).getBlockState(STONE);
    }

    private List<ItemEntity> drops() {
        // This matches item entities inside the stone's own block box.
        return Host.level(Level.NETHER).getEntitiesOfClass(ItemEntity.class, new AABB(STONE), e -> true);
    }

    @Test
    void holdingAttackBreaksTheStoneBeyondThePortal() {
        scene();
        attack.setDown(true);
        Host.tick(10);
        // Stone takes 45 ticks by hand: after 9 counted ticks the crack is at stage 2, on both sides of the portal.
        assertEquals(new LevelRenderer.Destruction(STONE, 2), crack());
        assertEquals(2, Minecraft.getInstance().gameMode.getDestroyStage());
        // At 1/45 per tick the stage is floor(ticks × 10 / 45). Ticks 1 to 4 give 0, ticks 5 to 8
        // give 1, and tick 9 gives 2.
        assertEquals(List.of(0, 0, 0, 0, 1, 1, 1, 1, 2), watched());
        // The overworld renderer shows no crack, so it is drawn only in the nether view.
        assertNull(Minecraft.getInstance().levelRenderer.destroyingBlocks.get(player.getId()));
        attack.setDown(false);
        Host.tick(3);
        assertNull(crack());
        assertEquals(-1, watched().get(watched().size() - 1));
        assertEquals(Blocks.STONE, stone().getBlock());
        attack.setDown(true);
        // 47 ticks exceed the 45 a break from no progress needs.
        Host.tick(47);
        assertEquals(Blocks.AIR, stone().getBlock());
        // A survival break drops exactly one stone item at the block.
        assertEquals(List.of(Items.STONE), drops().stream().map(e -> e.getItem().getItem()).toList());
        assertNull(crack());
        assertEquals(-1, watched().get(watched().size() - 1));
    }

    @Test
    void creativeBreaksAtOnceAndALostTargetIsDroppedAfterAGrace() {
        scene();
        player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        // The server and client game modes are switched together so both sides treat the click as
        // creative.
        Minecraft.getInstance().gameMode.setLocalMode(GameType.CREATIVE);
        try {
            attack.setDown(true);
            Host.tick(2);
            assertEquals(Blocks.AIR, stone().getBlock());
            assertEquals(List.of(), drops());
            assertFalse(PortalBlockBreakingClient.isActive());
        } finally {
            attack.setDown(false);
            player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
            Minecraft.getInstance().gameMode.setLocalMode(GameType.SURVIVAL);
        }
        Host.tick(2);
        Host.setBlock(Level.NETHER, STONE, Blocks.STONE.defaultBlockState());
        attack.setDown(true);
        Host.tick(5);
        // The stone goes (the view now finds air beyond the portal): its crack stays five ticks, then is cleared.
        Host.setBlock(Level.NETHER, STONE, Blocks.AIR.defaultBlockState());
        Host.tick(4);
        // Four ticks after the stone vanished, the crack is still shown at stage 0, inside the
        // five-tick grace.
        assertEquals(new LevelRenderer.Destruction(STONE, 0), crack());
        Host.tick(4);
        assertNull(crack());
        assertEquals(-1, watched().get(watched().size() - 1));
        attack.setDown(false);
    }

    @Test
    void aCancelledLeftClickOrBreakLeavesTheStone() {
        scene();
        Consumer<PlayerInteractEvent.LeftClickBlock> noClick = e -> e.setCanceled(true);
        Consumer<BlockEvent.BreakEvent> noBreak = e -> e.setCanceled(true);
        // The loop makes two passes, the first cancelling left clicks and the second cancelling
        // breaks. Each pass holds attack for 50 ticks and then releases it for 2.
        for (Consumer<? extends Event> cancel : List.<Consumer<? extends Event>>of(noClick, noBreak)) {
            NeoForge.EVENT_BUS.addListener(cancel);
            try {
                attack.setDown(true);
                Host.tick(50);
                attack.setDown(false);
                Host.tick(2);
            } finally {
                attack.setDown(false);
                // Unregistering in finally keeps a listener from cancelling events in the next
                // pass or in later tests.
                NeoForge.EVENT_BUS.unregister(cancel);
            }
        }
        // No click, no crack; at full progress a refused break clears the crack and held attack starts over.
        assertEquals(0, Collections.indexOfSubList(watched(), List.of(0, 0, 0, 0, 1)));
        // Stage 9 followed by -1 and then 0 shows the refused break clearing the crack and
        // starting again. The list is printed on failure.
        assertTrue(Collections.indexOfSubList(watched(), List.of(9, -1, 0)) > 0, watched().toString());
        assertEquals(Blocks.STONE, stone().getBlock());
        assertEquals(List.of(), drops());
    }

    @Test
    @SuppressWarnings("unchecked")
    void payloadCodecsCarryEveryValueBack() throws ReflectiveOperationException {
        // Each row names a nested class of FullImmersionNetwork and then its constructor arguments
        // in order.
        Object[][] payloads = {{"PortalAttackRequest", 0.37F}, {"PortalBlockBreakRequest", InteractionHand.OFF_HAND, false},
            {"PortalBlockBreakRequest", InteractionHand.MAIN_HAND, true}, {"PortalBlockProgressMessage", Level.NETHER, 300, new BlockPos(-3, -60, 7), -1},
            {"PortalBlockProgressMessage", Level.OVERWORLD, 1, STONE, 9}};
        for (Object[] fields : payloads) {
            // This takes the first declared constructor, so it must be the one taking the listed
            // fields.
            Constructor<?> make = Class.forName(FullImmersionNetwork.class.getName() + "$" + fields[0]).getDeclaredConstructors()[0];
            make.setAccessible(true);
            CustomPacketPayload sent = (CustomPacketPayload) make.newInstance(List.of(fields).subList(1, fields.length).toArray());
            // The codec is the registered one whose payload type id matches the sent payload.
            StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) HostLoader.payloads()
                    .stream().filter(p -> p.type().id().equals(sent.type().id())).findFirst().orElseThrow().codec();
            ByteBuf bytes = Unpooled.buffer();
            // The buffer carries the overworld's registry access, which a RegistryFriendlyByteBuf
            // needs.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes, Host.server().overworld().registryAccess());
            codec.encode(buffer, sent);
            // Equality here depends on the payload's equals comparing its field values.
            assertEquals(sent, codec.decode(buffer));
            // No bytes left over means decoding read exactly what encoding wrote.
            assertEquals(0, bytes.readableBytes());
        }
    }
}
