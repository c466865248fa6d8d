// Plain stand-in for Minecraft 1.21.1's MinecraftServer, written from this mod's calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// An integrated server with the overworld, the nether and the end, each loaded as it is created.
public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerConnectionListener connection = new ServerConnectionListener(this);
    private final GameRules gameRules = new GameRules();
    private int tickCount;

    /**
     * Minecraft builds its levels later in startup, with any extra dimensions; this stub makes
     * only these three.
     */
    public MinecraftServer() {
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            ServerLevel level = new ServerLevel(this, key);
            levels.put(key, level);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        prepareLevels();
    }

    // The overworld's spawn is set again at start, which adds its spawn chunk ticket.
    private void prepareLevels() {
        // Minecraft then also waits for the spawn chunks to generate and loads forced chunks; this
        // stub does neither.
        ServerLevel overworld = overworld();
        overworld.setDefaultSpawnPos(overworld.getSharedSpawnPos(), overworld.getSharedSpawnAngle());
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public ServerConnectionListener getConnection() { return connection; }
    public GameRules getGameRules() { return gameRules; }
    public int getTickCount() { return tickCount; }

    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        connection.tick();
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) player.connection.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /**
     * Minecraft also saves and removes players and saves the levels here; this stub does neither.
     */
    public void stopServer() {
        connection.stop();
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
    }
}
