package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientLevel.LocalSound;
import net.minecraft.client.particle.ParticleEngine.Spawned;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelRenderer.LevelEventRecord;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.ClientWorldLoader;

class ParticlesSoundsAndLevelEventsThroughPortalTest extends HostTest {
    private static final ResourceKey<Level> OVERWORLD = Level.OVERWORLD, NETHER = Level.NETHER;
    // The overworld portal at ORIGIN shows the_nether around DEST; FAR, 4 blocks beyond, appears at SEEN.
    private static final Vec3 ORIGIN = new Vec3(0.5, 65.5, 3), DEST = new Vec3(100.5, 70.5, 100),
            FAR = new Vec3(100.5, 70.5, 104), SEEN = new Vec3(0.5, 65.5, 7);
    private static final List<Spawned> PARTICLES = Minecraft.getInstance().particleEngine.particles;

    // Facing -Z, towards the viewers who stand before it.
    private static void portal(Vec3 origin, ResourceKey<Level> to, Vec3 destination) {
        Host.addPortal(OVERWORLD, origin, new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 3, to, destination);
    }

    // The portal and the client's player 2.5 blocks before it, the camera at the player's eye.
    private static ServerPlayer scene(float yRot) {
        portal(ORIGIN, NETHER, DEST);
        return viewer(yRot);
    }

    private static ServerPlayer viewer(float yRot) {
        ServerPlayer viewer = Host.addPlayer(OVERWORLD, new Vec3(0.5, 64, 0.5), yRot, 0);
        Minecraft.getInstance().gameRenderer.getMainCamera().setPosition(Minecraft.getInstance().player.getEyePosition());
        return viewer;
    }

    private static void move(ServerPlayer player, Vec3 pos) {
        Host.movePlayer(player, OVERWORLD, pos, 0, 0);
        Minecraft.getInstance().gameRenderer.getMainCamera().setPosition(Minecraft.getInstance().player.getEyePosition());
    }

    @AfterEach
    void cameraBack() {
        Minecraft.getInstance().gameRenderer.getMainCamera().setPosition(Vec3.ZERO);
    }

    private static List<PacketDistributor.Packet> sent(String payload) {
        return PacketDistributor.SENT.stream().filter(p -> p.payload().type().id().getPath().equals(payload)).toList();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(PacketDistributor.Packet packet, String name) throws ReflectiveOperationException {
        Method accessor = packet.payload().getClass().getDeclaredMethod(name);
        accessor.setAccessible(true);
        return (T) accessor.invoke(packet.payload());
    }

    private static void flame(Vec3 at, int count) {
        Host.level(NETHER).sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, count, 0, 0, 0, 0);
    }

    private static void breakSound(SoundSource source, float volume) {
        Host.level(NETHER).playSound(null, FAR.x, FAR.y, FAR.z, SoundEvents.STONE_BREAK, source, volume, 0.8F);
    }

    @Test
    void flamesInTheNetherReachTheViewerOnceThroughAGateAndAreDrawnOnce() throws Exception {
        ServerPlayer viewer = scene(0);
        // The gate's flipped face, on the same plane, turns its back on the viewer.
        Host.addPortal(OVERWORLD, ORIGIN, new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3, NETHER, DEST);
        flame(FAR, 1000);
        PacketDistributor.Packet packet = sent("particles").get(0);
        ClientboundLevelParticlesPacket particles = field(packet, "particles");
        assertEquals(List.of(1, viewer, NETHER, FAR, 256), List.of(sent("particles").size(), packet.player(), field(packet, "dimension"),
                new Vec3(particles.getX(), particles.getY(), particles.getZ()), particles.getCount()));
        Host.tick(1);
        ClientLevel nether = Host.clientLevel(NETHER);
        assertEquals(256, PARTICLES.size());
        assertTrue(PARTICLES.stream().allMatch(p -> p.level() == nether && p.options() == ParticleTypes.FLAME && new Vec3(p.x(), p.y(), p.z()).equals(FAR)));

        // A count of 0 is one particle at the spot, moving by the spread times the speed.
        PARTICLES.clear();
        Host.level(NETHER).sendParticles(ParticleTypes.FLAME, FAR.x, FAR.y, FAR.z, 0, 1, 0, 2, 0.5);
        Host.tick(1);
        assertEquals(List.of(new Spawned(nether, ParticleTypes.FLAME, FAR.x, FAR.y, FAR.z, 0.5, 0, 1)), PARTICLES);
    }

    @Test
    void noParticlesReachAViewerFacingAwayOrBeyondTheVisibilityRange() {
        ServerPlayer viewer = scene(180);
        flame(FAR, 1);
        assertEquals(List.of(), sent("particles"));
        // 27 blocks from the apparent point: beyond a 16-block range, within the default one.
        move(viewer, new Vec3(0.5, 64, -20));
        int range = FullImmersionConfig.PARTICLE_VISIBILITY_RANGE.get();
        try {
            FullImmersionConfig.PARTICLE_VISIBILITY_RANGE.set(16);
            flame(FAR, 1);
            assertEquals(List.of(), sent("particles"));
        } finally {
            FullImmersionConfig.PARTICLE_VISIBILITY_RANGE.set(range);
        }
        flame(FAR, 1);
        assertEquals(1, sent("particles").size());
    }

    @Test
    void aLevelSeenThroughAPortalIntoItselfMirrorsItsParticlesOnceAndIsHeardOnceAtThePortal() throws Exception {
        // NEAR, 2 blocks beyond the portal's destination, appears at NEAR_SEEN and is also sent to the viewer directly.
        Vec3 near = new Vec3(0.5, 65.5, 14), nearSeen = new Vec3(0.5, 65.5, 5);
        portal(ORIGIN, OVERWORLD, new Vec3(0.5, 65.5, 12));
        viewer(0);
        Host.level(OVERWORLD).sendParticles(ParticleTypes.FLAME, near.x, near.y, near.z, 1, 0, 0, 0, 0);
        ArmorStand stand = Host.spawn(EntityType.ARMOR_STAND, OVERWORLD, near);
        Host.level(OVERWORLD).playSound(null, stand, SoundEvents.ITEM_BREAK, SoundSource.AMBIENT, 1.0F, 1.0F);
        Host.tick(1);
        // The flame is drawn and mirrored once as always visible; the sound is relayed to where the portal shows it,
        // and its direct copy is dropped.
        assertEquals(List.of(2, true), List.of(PARTICLES.size(), PARTICLES.stream().allMatch(p -> new Vec3(p.x(), p.y(), p.z()).equals(near))));
        assertEquals(List.of(1, List.of(new LocalSound(nearSeen.x, nearSeen.y, nearSeen.z, SoundEvents.ITEM_BREAK, SoundSource.AMBIENT, 1.0F, 1.0F))),
                List.of(sent("sound").size(), Host.clientLevel(OVERWORLD).localSounds));
    }

    @Test
    void aBreakSoundAndABreakEventInTheNetherReachTheViewer() throws Exception {
        ServerPlayer viewer = scene(0);
        ClientLevel overworld = Host.clientLevel(OVERWORLD), nether = Host.clientLevel(NETHER);
        breakSound(SoundSource.BLOCKS, 1.0F);
        assertSame(viewer, sent("sound").get(0).player());
        Host.tick(1);
        List<LocalSound> heard = List.of(new LocalSound(SEEN.x, SEEN.y, SEEN.z, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1.0F, 0.8F));
        assertEquals(List.of(heard, List.of()), List.of(overworld.localSounds, nether.localSounds));

        LevelRenderer renderer = ClientWorldLoader.getWorldRenderer(NETHER);
        renderer.levelEvents.clear();
        BlockPos pos = BlockPos.containing(FAR);
        int stone = Block.getId(Blocks.STONE.defaultBlockState());
        Host.level(NETHER).levelEvent(null, 2001, pos, stone);
        assertSame(viewer, sent("level_event").get(0).player());
        Host.tick(1);
        assertEquals(List.of(new LevelEventRecord(2001, pos, stone)), renderer.levelEvents);
        assertEquals(List.of(), Minecraft.getInstance().levelRenderer.levelEvents);
    }

    @Test
    void aSoundTheClientPlayedItselfIsNotPlayedAgainWhenTheServerRelaysIt() {
        scene(0);
        // The client plays the sound of its own action beyond the portal, then the server plays it there too.
        Host.clientLevel(NETHER).playSound(Minecraft.getInstance().player, FAR.x, FAR.y, FAR.z, SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 1.0F, 0.8F);
        breakSound(SoundSource.PLAYERS, 1.0F);
        Host.tick(1);
        assertEquals(List.of(1, List.of(new LocalSound(SEEN.x, SEEN.y, SEEN.z, SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 1.0F, 0.8F))),
                List.of(sent("sound").size(), Host.clientLevel(OVERWORLD).localSounds));
    }

    @Test
    void soundsParticlesAndEventsGoOnceToListenersInRangeAtTheNearestApparentPoint() throws Exception {
        // 19 blocks from the apparent point: out of a volume-1 sound's 16-block range, in a volume-2 one's 32.
        ServerPlayer viewer = scene(0);
        move(viewer, new Vec3(0.5, 64, -12));
        breakSound(SoundSource.BLOCKS, 1.0F);
        assertEquals(0, sent("sound").size());
        breakSound(SoundSource.BLOCKS, 2.0F);
        assertEquals(List.of(1, 2.0F), List.<Object>of(sent("sound").size(), field(sent("sound").get(0), "volume")));

        // A second portal shows the sound a block nearer: one copy, there. Particles and a level event seen
        // through both go once to each player in their range: the particles' 128 blocks reach a player 80
        // blocks behind, the event's 64 do not.
        Host.reset();
        viewer = scene(0);
        portal(ORIGIN.add(0, 0, -1), NETHER, DEST);
        ServerPlayer behind = Host.addPlayer(OVERWORLD, new Vec3(0.5, 64, -80), 0, 0);
        breakSound(SoundSource.BLOCKS, 1.0F);
        PacketDistributor.Packet sound = sent("sound").get(0);
        assertEquals(List.of(1, SEEN.z - 1), List.<Object>of(sent("sound").size(), field(sound, "z")));
        flame(FAR, 1);
        assertEquals(List.of(viewer, behind), sent("particles").stream().map(PacketDistributor.Packet::player).toList());
        Host.level(NETHER).levelEvent(null, 2001, BlockPos.containing(FAR), 1);
        assertEquals(List.of(viewer), sent("level_event").stream().map(PacketDistributor.Packet::player).toList());

        // A sound heard more nearly directly than through a portal to its own level is not sent.
        Host.reset();
        portal(ORIGIN, OVERWORLD, new Vec3(0.5, 65.5, -6));
        Host.addPlayer(OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        Host.level(OVERWORLD).playSound(null, 0.5, 65.5, -2, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1.0F, 1.0F);
        assertEquals(0, sent("sound").size());
    }
}
