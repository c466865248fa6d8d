// Plain stand-in host: the integrated server, a client joined to it by a loopback, and a small scene API, written for this mod's start.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.hollingsworth.arsnouveau.api.event.EventQueue;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.joml.Matrix4f;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTickets;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalUtils;
import qouteall.imm_ptl.core.portal.custom_portal_gen.CustomPortalGeneration;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import qouteall.imm_ptl.core.teleportation.ClientTeleportationManager;
import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

public final class Host {
    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    private static final Queue<Runnable> TO_SERVER = new ArrayDeque<>(), TO_CLIENT = new ArrayDeque<>();
    private static final Map<Entity, Entity> MIRRORS = new HashMap<>();
    private static final List<Channel> CHANNELS = new ArrayList<>();
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static boolean client;
    private static int pendingTeleports, port, received;

    private Host() {}

    // Once per JVM: loads the mods, starts the server and, if asked, a client with a world per dimension.
    public static synchronized void start(boolean withClient) {
        if (server != null) return;
        HostLoader.load(withClient);
        client = withClient;
        // Mod payloads never cross a channel here: each one sent goes to send, which encodes it at
        // once and queues the decoding and handling for the other side's next tick, where NeoForge
        // writes them to the connection.
        PacketDistributor.sender = Host::send;
        // A client-side portal crossing reaches the server as a queued call on the next tick;
        // pendingTeleports counts those in flight, so clientTick holds off syncing position and
        // dimension until the server has taken them.
        ClientTeleportationManager.serverRequest = t -> {
            pendingTeleports++;
            TO_SERVER.add(() -> {
                pendingTeleports--;
                if (player != null) ServerTeleportationManager.of(server).onPlayerTeleportedInClient(player, t.portal().level().dimension(), t.lastEyePos(), t.portal().getUUID());
            });
        };
        // What Immersive Portals and Ars Nouveau hang on the server tick themselves.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> {
            ServerTeleportationManager.of(e.getServer()).tick();
            ImmPtlChunkTickets.tick(e.getServer());
        });
        if (ModList.get().isLoaded("ars_nouveau")) NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ServerTickEvent.Pre.class, e -> EventQueue.getServerInstance().tick(true));
        server = new MinecraftServer();
        // Players join over TCP on a loopback port the system picks.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
            free.close();
            server.getConnection().startTcpServerListener(InetAddress.getLoopbackAddress(), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
        if (!withClient) return;
        // Block changes reach the client as a queued setBlock of the server's state, plus the
        // block entity's update packet, on the client's next tick, rather than as Minecraft's
        // block update packets.
        ServerLevel.blockUpdateSender = (level, pos) -> TO_CLIENT.add(() -> updateBlock(level, pos));
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameMode = new MultiPlayerGameMode();
        HostLoader.renderers().getBlockEntityRenderers().forEach((type, provider) ->
                minecraft.getBlockEntityRenderDispatcher().renderers.put(type, provider.create(new BlockEntityRendererProvider.Context())));
        for (ServerLevel level : server.getAllLevels()) {
            LevelRenderer renderer = new LevelRenderer(minecraft);
            ClientLevel world = new ClientLevel(level.dimension(), renderer);
            renderer.setLevel(world);
            ClientWorldLoader.putWorld(world, renderer);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(world));
            if (minecraft.level == null) minecraft.levelRenderer.setLevel(minecraft.level = world);
        }
    }

    public static MinecraftServer server() { return server; }
    public static ServerLevel level(ResourceKey<Level> dimension) { return server.getLevel(dimension); }
    public static ClientLevel clientLevel(ResourceKey<Level> dimension) { return ClientWorldLoader.getOptionalWorld(dimension); }
    // The client's copy of a server entity, or null.
    public static Entity onClient(Entity entity) { return MIRRORS.get(entity); }

    // The server's command tree, to run a line as any source.
    public static CommandDispatcher<CommandSourceStack> commands() { return COMMANDS; }

    // Runs a command line as an operator and returns its replies.
    public static List<String> command(String line) {
        List<String> replies = new ArrayList<>();
        COMMANDS.execute(line, new CommandSourceStack(server, 4, message -> replies.add(message.getString())));
        return replies;
    }

    // Removes every player, entity, portal and block on both sides.
    public static void reset() {
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().remove(p);
        player = null;
        pendingTeleports = 0;
        for (Channel channel : CHANNELS) channel.close().syncUninterruptibly();
        CHANNELS.clear();
        TO_SERVER.clear();
        TO_CLIENT.clear();
        MIRRORS.clear();
        PacketDistributor.SENT.clear();
        for (ServerLevel level : server.getAllLevels()) {
            clear(level);
            if (client) clear(clientLevel(level.dimension()));
        }
        ImmPtlChunkTickets.tick(server);
        if (!client) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.player = null;
        ClientTeleportationManager.tick();
        minecraft.particleEngine.particles.clear();
        minecraft.gui.getChat().allMessages.clear();
        minecraft.options.keyAttack.setDown(false);
        while (minecraft.options.keyAttack.consumeClick()) ;
        minecraft.options.keyUse.setDown(false);
        while (minecraft.options.keyUse.consumeClick()) ;
    }

    private static void clear(Level level) {
        for (Entity entity : level.getAllEntities()) entity.discard();
        level.getAllEntities();
        level.getChunkSource().clear();
        GlobalPortalStorage.get(level).data.clear();
        if (level instanceof ClientLevel world) world.localSounds.clear();
    }

    // A player on the server, named by its number (Player1, Player2, ...); the first one while no client player exists
    // is also the client's LocalPlayer.
    public static ServerPlayer addPlayer(ResourceKey<Level> dimension, Vec3 pos, float yRot, float xRot) {
        String name = "Player" + (server.getPlayerList().getPlayers().size() + 1);
        ServerPlayer added = new ServerPlayer(server, server.getLevel(dimension), new GameProfile(UUID.randomUUID(), name));
        added.absMoveTo(pos.x, pos.y, pos.z, yRot, xRot);
        Connection connection = new Connection();
        server.getPlayerList().placeNewPlayer(connect(connection), added);
        Minecraft minecraft = Minecraft.getInstance();
        if (client && minecraft.player == null) {
            player = added;
            received = 0;
            // The client player shares the server player's id and UUID, so id lookups from either
            // side name the same player; received restarts at 0 for the new server player's sent
            // list.
            minecraft.player = new LocalPlayer(minecraft.level, added.getGameProfile(), new ClientPacketListener(connection));
            minecraft.player.setId(added.getId());
            minecraft.player.setUUID(added.getUUID());
            movePlayer(added, dimension, pos, yRot, xRot);
        }
        return added;
    }

    // Connects the client's end to the server and returns the server's end once both are active.
    private static Connection connect(Connection connection) {
        Channel channel = Connection.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), false, connection).syncUninterruptibly().channel();
        CHANNELS.add(channel);
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; LockSupport.parkNanos(100_000)) {
            for (Connection accepted : List.copyOf(server.getConnection().getConnections())) {
                if (!connection.isConnecting() && channel.localAddress().equals(accepted.getRemoteAddress())) return accepted;
            }
        }
        throw new IllegalStateException("No connection accepted from " + channel.localAddress());
    }

    // Puts a player somewhere on the server and, for the client's player, on the client too.
    public static void movePlayer(ServerPlayer moved, ResourceKey<Level> dimension, Vec3 pos, float yRot, float xRot) {
        ServerTeleportationManager.of(server).forceTeleportPlayer(moved, dimension, pos);
        moved.absMoveTo(pos.x, pos.y, pos.z, yRot, xRot);
        LocalPlayer local = Minecraft.getInstance().player;
        if (moved != player || local == null) return;
        ClientTeleportationManager.forceTeleportPlayer(dimension, pos);
        local.absMoveTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public static <T extends Entity> T spawn(EntityType<T> type, ResourceKey<Level> dimension, Vec3 pos) {
        T entity = type.create(server.getLevel(dimension));
        entity.setPos(pos);
        server.getLevel(dimension).addFreshEntity(entity);
        if (client) mirror();
        return entity;
    }

    // A one-way portal: its centre, axes and size in one dimension, the matching centre in the other.
    public static Portal addPortal(ResourceKey<Level> dimension, Vec3 origin, Vec3 axisW, Vec3 axisH, double width, double height,
            ResourceKey<Level> toDimension, Vec3 destination) {
        Portal portal = portal(dimension, origin, axisW, axisH, width, height, toDimension, destination);
        server.getLevel(dimension).addFreshEntity(portal);
        if (client) mirror();
        return portal;
    }

    // A portal pair made as Immersive Portals' custom portal generation makes one: the portal and its reverse, which
    // faces back from the destination, handed to the generation, which puts them into their levels.
    public static Portal[] generatePortals(ResourceKey<Level> dimension, Vec3 origin, Vec3 axisW, Vec3 axisH, double width, double height,
            ResourceKey<Level> toDimension, Vec3 destination) {
        Portal[] portals = {portal(dimension, origin, axisW, axisH, width, height, toDimension, destination),
            portal(toDimension, destination, axisW.scale(-1), axisH, width, height, dimension, origin)};
        new CustomPortalGeneration().onPortalsGenerated(portals);
        if (client) mirror();
        return portals;
    }

    private static Portal portal(ResourceKey<Level> dimension, Vec3 origin, Vec3 axisW, Vec3 axisH, double width, double height,
            ResourceKey<Level> toDimension, Vec3 destination) {
        Portal portal = Portal.ENTITY_TYPE.create(server.getLevel(dimension));
        portal.setPos(origin);
        portal.setOrientationAndSize(axisW, axisH, width, height);
        portal.dimensionTo = toDimension;
        portal.destination = destination;
        return portal;
    }

    public static void setBlock(ResourceKey<Level> dimension, BlockPos pos, BlockState state) {
        server.getLevel(dimension).setBlock(pos, state, 3);
        if (client) clientLevel(dimension).setBlock(pos, state, 3);
    }

    // Each tick the server handles what reached it and ticks, then the client does the same.
    public static void tick(int ticks) {
        // Server and client run one after the other on the calling thread, one step per loop,
        // rather than on their own threads at twenty ticks a second as in the game.
        for (int i = 0; i < ticks; i++) {
            drain(TO_SERVER);
            server.runAllTasks();
            server.tickServer();
            if (client) clientTick();
        }
    }

    private static void drain(Queue<Runnable> queue) {
        // Takes the count first, so work queued while draining, such as a handler's reply, waits
        // for the queue's next drain.
        for (int n = queue.size(); n > 0; n--) queue.poll().run();
    }

    private static void clientTick() {
        drain(TO_CLIENT);
        Minecraft.getInstance().runAllTasks();
        for (ServerLevel level : server.getAllLevels()) clientLevel(level.dimension()).setGameTime(level.getGameTime());
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer local = minecraft.player;
        boolean synced = local != null && player != null && pendingTeleports == 0;
        if (synced && !player.level().dimension().equals(local.level().dimension())) ClientTeleportationManager.forceTeleportPlayer(player.level().dimension(), player.position());
        if (local != null && player != null) receiveSent(local);
        mirror();
        // The motion the server gave its hurt player (knockback) is sent to the client, which moves by it.
        if (synced && player.hurtMarked) local.setDeltaMovement(player.getDeltaMovement());
        if (player != null) player.hurtMarked = false;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (local != null) {
            local.connection.tick();
            while (minecraft.options.keyAttack.consumeClick()) startAttack(local);
            while (minecraft.options.keyUse.consumeClick()) startUseItem(local);
            if (local.isPassenger()) local.rideTick(); else local.tick();
            sendRidingInput(local);
        }
        ClientTeleportationManager.tick();
        if (synced && pendingTeleports == 0 && player.level().dimension().equals(local.level().dimension())) {
            // A rider's position comes from its vehicle on the server; a riding client sends its keys as riding input instead.
            if (!player.isPassenger()) {
                // The server takes the client's position and motion as they are, without the
                // movement checks a move packet goes through in Minecraft.
                player.setPos(local.position());
                player.setDeltaMovement(local.getDeltaMovement());
            }
            player.setYRot(local.getYRot());
            player.setXRot(local.getXRot());
            if (!local.isPassenger()) {
                if (local.isShiftKeyDown() != player.isShiftKeyDown()) playerCommand(local.isShiftKeyDown() ? Action.PRESS_SHIFT_KEY : Action.RELEASE_SHIFT_KEY);
                if (local.isSprinting() != player.isSprinting()) playerCommand(local.isSprinting() ? Action.START_SPRINTING : Action.STOP_SPRINTING);
            }
        }
        if (player != null) player.connection.handleKeepAlive();
        // The client's answer crosses its channel too.
        if (local != null && local.connection.getConnection().isConnected()) local.connection.getConnection().channel().writeAndFlush(Unpooled.copyLong(server.getTickCount()));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        frame(minecraft);
    }

    // A frame, as the game draws one each tick: the level from the player's eye (Immersive Portals drawing the views
    // through its portals within it), then the GUI; what was drawn stays recorded until the next frame.
    private static void frame(Minecraft minecraft) {
        if (minecraft.player == null) return;
        minecraft.renderBuffers().bufferSource().drawn.clear();
        minecraft.gameRenderer.getMainCamera().setup(minecraft.level, minecraft.player, false, false, 1.0F);
        minecraft.gameRenderer.renderLevel(1.0F);
        // The GUI is drawn in its own pixels: the 16:9 window at GUI scale 2 (960 x 540), orthographic.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, 960.0F, 540.0F, 0.0F, 1000.0F, 21000.0F), VertexSorting.ORTHOGRAPHIC_Z);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics()));
    }

    // What the server sent the client's player since the last tick reaches the client's packet listener, in order. It comes
    // before the client's copies of the entities made this tick, so a passengers packet may name entities the client lacks yet.
    private static void receiveSent(LocalPlayer local) {
        // Only the packet kinds below are handled; any other packet the server sent is counted as
        // received and dropped.
        for (List<Object> sent = player.connection.sentPackets; received < sent.size(); received++) {
            Object packet = sent.get(received);
            if (packet instanceof ClientboundSystemChatPacket chat) local.connection.handleSystemChat(chat);
            else if (packet instanceof ClientboundSetPassengersPacket passengers) local.connection.handleSetEntityPassengersPacket(passengers);
            else if (packet instanceof ClientboundPlayerPositionPacket position) local.connection.handleMovePlayer(position);
            else if (packet instanceof ClientboundSoundPacket sound) local.connection.handleSoundEvent(sound);
            else if (packet instanceof ClientboundSoundEntityPacket sound) local.connection.handleSoundEntityEvent(sound);
            else if (packet instanceof ClientboundLevelParticlesPacket particles) local.connection.handleParticleEvent(particles);
            else if (packet instanceof ClientboundLevelEventPacket event) local.connection.handleLevelEvent(event);
        }
    }

    // A riding client player sends its movement and shift key each tick (the stand-in has no jump key).
    private static void sendRidingInput(LocalPlayer local) {
        if (!local.isPassenger()) return;
        ServerboundPlayerInputPacket input = new ServerboundPlayerInputPacket(local.xxa, local.zza, false, local.isShiftKeyDown());
        TO_SERVER.add(() -> {
            if (player != null) player.connection.handlePlayerInput(input);
        });
    }

    private static void playerCommand(Action action) {
        TO_SERVER.add(() -> {
            if (player != null) player.connection.handlePlayerCommand(new ServerboundPlayerCommandPacket(action));
        });
    }

    // The attack key: the input event first, then (unless cancelled) the vanilla hit on the entity looked at.
    private static void startAttack(LocalPlayer local) {
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, InteractionHand.MAIN_HAND));
        if (!event.isCanceled()) {
            Entity target = pick(local);
            if (target != null) {
                int id = target.getId();
                // The hit reaches the server as a queued attack on the entity with that id,
                // without the reach check Minecraft applies to an interact packet.
                TO_SERVER.add(() -> {
                    Entity hit = player == null ? null : player.level().getEntity(id);
                    if (hit != null) player.attack(hit);
                });
            }
            local.resetAttackStrengthTicker();
        }
        if (event.shouldSwingHand()) local.swing(InteractionHand.MAIN_HAND);
    }

    // The use key: the input event first, then (unless cancelled) the server uses the block looked at, through a portal
    // where Immersive Portals sends the use into the level beyond, and the held item when the block took no action.
    private static void startUseItem(LocalPlayer local) {
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, InteractionHand.MAIN_HAND));
        if (!event.isCanceled()) {
            BlockPick pick = pickBlock(local);
            ResourceKey<Level> dimension = pick.level().dimension();
            // Runs on the server's next tick with the block hit the client computed, not checked
            // again for reach as a use packet is in Minecraft.
            TO_SERVER.add(() -> {
                if (player == null) return;
                ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
                if (pick.hit().getType() != HitResult.Type.BLOCK
                        || !player.gameMode.useItemOn(player, server.getLevel(dimension), stack, InteractionHand.MAIN_HAND, pick.hit()).consumesAction()) {
                    player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
                }
            });
        }
        if (event.shouldSwingHand()) local.swing(InteractionHand.MAIN_HAND);
    }

    private record BlockPick(Level level, BlockHitResult hit) {}

    // The block outline looked at within reach; a portal passed before it carries the look on into the level beyond.
    private static BlockPick pickBlock(LocalPlayer local) {
        Vec3 from = local.getEyePosition(), to = from.add(local.getViewVector(1.0F).scale(local.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE)));
        BlockHitResult hit = local.level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, local));
        var crossed = PortalUtils.raytracePortals(local.level(), from, to, true, Portal::isInteractable);
        Level beyond = crossed.map(c -> c.getFirst().getDestinationWorld()).orElse(null);
        if (beyond == null || from.distanceToSqr(crossed.get().getSecond().hitPos()) >= from.distanceToSqr(hit.getLocation())) return new BlockPick(local.level(), hit);
        Portal portal = crossed.get().getFirst();
        return new BlockPick(beyond, beyond.clip(new ClipContext(portal.transformPoint(crossed.get().getSecond().hitPos()), portal.transformPoint(to),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, local)));
    }

    private static Entity pick(LocalPlayer local) {
        double reach = local.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        Vec3 from = local.getEyePosition(), to = from.add(local.getViewVector(1.0F).scale(reach));
        HitResult block = local.level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, local));
        double best = block.getType() == HitResult.Type.MISS ? reach * reach : from.distanceToSqr(block.getLocation());
        Entity found = null;
        for (Entity entity : local.level().getEntities(local, new AABB(from, to).inflate(1.0), Entity::isPickable)) {
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < best) {
                best = from.distanceToSqr(hit.get());
                found = entity;
            }
        }
        return found;
    }

    // A block the server changed, with its block entity's update packet, as the client's level of that dimension takes it.
    private static void updateBlock(ServerLevel level, BlockPos pos) {
        ClientLevel world = clientLevel(level.dimension());
        world.setBlock(pos, level.getBlockState(pos), 3);
        BlockEntity source = level.getBlockEntity(pos), copy = world.getBlockEntity(pos);
        ClientboundBlockEntityDataPacket packet = source == null ? null : source.getUpdatePacket();
        if (packet != null && copy != null) copy.onDataPacket(packet, world.registryAccess());
    }

    // The client's copy of every server entity but its own player, with the same id and uuid, kept where the original is.
    private static void mirror() {
        // The copies are set straight from the server entities on each client tick, with no spawn
        // or move packets; a type that cannot be created in the client level gets no copy, and a
        // copy left in another level is discarded and made anew.
        Set<Entity> seen = new HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            ClientLevel world = clientLevel(level.dimension());
            for (Entity entity : level.getAllEntities()) {
                if (entity == player) continue;
                Entity copy = MIRRORS.get(entity);
                boolean fresh = copy == null || copy.level() != world;
                if (fresh) {
                    if (copy != null) copy.discard();
                    if ((copy = entity.getType().create(world)) == null) continue;
                }
                seen.add(entity);
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                copy.setPos(entity.position());
                copy.setYRot(entity.getYRot());
                copy.setXRot(entity.getXRot());
                copy.setDeltaMovement(entity.getDeltaMovement());
                if (entity instanceof LivingEntity a && copy instanceof LivingEntity b) b.setHealth(a.getHealth());
                if (entity instanceof Portal a && copy instanceof Portal b) {
                    b.setOrientationAndSize(a.axisW, a.axisH, a.width, a.height);
                    b.dimensionTo = a.dimensionTo;
                    b.destination = a.destination;
                    b.rotation = a.rotation;
                    b.scaling = a.scaling;
                    b.portalShape = a.portalShape;
                    b.teleportable = a.teleportable;
                    b.visible = a.visible;
                    b.interactable = a.interactable;
                    b.teleportChangesGravity = a.teleportChangesGravity;
                }
                if (fresh) {
                    MIRRORS.put(entity, copy);
                    world.addFreshEntity(copy);
                }
            }
        }
        // Copies whose originals were not seen in any server level this pass are discarded and
        // forgotten.
        MIRRORS.entrySet().removeIf(e -> !seen.contains(e.getKey()) && discard(e.getValue()));
    }

    private static boolean discard(Entity entity) {
        entity.discard();
        return true;
    }

    private static void send(PacketDistributor.Packet packet) {
        PacketDistributor.SENT.add(packet);
        PayloadRegistrar.Payload<?> registered = HostLoader.payloads().stream().filter(p -> p.type().id().equals(packet.payload().type().id()))
                .findFirst().orElseThrow(() -> new IllegalStateException("Unregistered payload " + packet.payload().type().id()));
        boolean toServer = packet.target() == PacketDistributor.Target.SERVER;
        if (registered.toServer() != toServer) throw new IllegalStateException("Payload " + registered.type().id() + " sent the wrong way");
        Player receiver = toServer ? player : Minecraft.getInstance().player;
        // Only the client's own player receives: a PLAYER packet for any other player is dropped,
        // and a target other than SERVER or PLAYER reaches that one player alone.
        if (receiver != null && (packet.target() != PacketDistributor.Target.PLAYER || packet.player() == player)) deliver(registered, packet.payload(), receiver);
    }

    // Encodes the payload into a real buffer now; the receiving side decodes it and runs the handler on its next tick.
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Payload<T> registered, CustomPacketPayload payload, Player receiver) {
        ByteBuf bytes = Unpooled.buffer();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes, server.overworld().registryAccess());
        // Encoding happens at send time, so a payload changed after sending is still delivered as
        // it was; decoding must consume every byte or the queued task throws before the handler
        // runs.
        registered.codec().encode(buffer, (T) payload);
        (registered.toServer() ? TO_SERVER : TO_CLIENT).add(() -> {
            T decoded = registered.codec().decode(buffer);
            if (bytes.isReadable()) throw new IllegalStateException("Payload " + registered.type().id() + " left " + bytes.readableBytes() + " bytes unread");
            registered.handler().handle(decoded, new Context(receiver));
        });
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Runs the task at once on the calling thread and returns a completed future, where
            // NeoForge hands it to the game's main thread; here the handler already runs inside
            // the tick.
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
