// Plain stand-in for Minecraft 1.21.1's ClientLevel, written from this mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

public class ClientLevel extends Level {
    public final List<LocalSound> localSounds = new ArrayList<>();
    private final LevelRenderer levelRenderer;

    public ClientLevel(ResourceKey<Level> dimension, LevelRenderer levelRenderer) {
        super(dimension, true);
        this.levelRenderer = levelRenderer;
    }

    // The client's own player is one of the entities of the level it is in.
    @Override
    public Entity getEntity(int id) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.level() == this && player.getId() == id ? player : super.getEntity(id);
    }

    // The server's time for this level, as its time packets set it.
    public void setGameTime(long time) { gameTime = time; }

    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        levelRenderer().addParticle(options, false, false, x, y, z, xd, yd, zd);
    }

    public void addParticle(ParticleOptions options, boolean force, double x, double y, double z, double xd, double yd, double zd) {
        levelRenderer().addParticle(options, force, false, x, y, z, xd, yd, zd);
    }

    public void addAlwaysVisibleParticle(ParticleOptions options, boolean force, double x, double y, double z, double xd, double yd, double zd) {
        levelRenderer().addParticle(options, force, true, x, y, z, xd, yd, zd);
    }

    @Override public void levelEvent(Player player, int type, BlockPos pos, int data) { levelRenderer().levelEvent(type, pos, data); }

    // The main renderer draws the player's level; every other level has its own, as Immersive Portals gives it.
    private LevelRenderer levelRenderer() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.level() == this ? minecraft.levelRenderer : levelRenderer;
    }

    // The sound event first; the sound is heard only when played for this client's own player (the server's packets name it).
    @Override
    public void playSeededSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        PlayLevelSoundEvent event = EventHooks.onPlaySoundAtPosition(this, x, y, z, sound, source, volume, pitch);
        if (!event.isCanceled() && event.getSound() != null && player == Minecraft.getInstance().player) {
            playLocalSound(x, y, z, event.getSound().value(), event.getSource(), event.getNewVolume(), event.getNewPitch(), false);
        }
    }

    // The same for a sound at an entity, heard where the entity is.
    @Override
    public void playSeededSound(Player player, Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        PlayLevelSoundEvent event = EventHooks.onPlaySoundAtEntity(entity, sound, source, volume, pitch);
        if (!event.isCanceled() && event.getSound() != null && player == Minecraft.getInstance().player) {
            playLocalSound(entity.getX(), entity.getY(), entity.getZ(), event.getSound().value(), event.getSource(), event.getNewVolume(), event.getNewPitch(), false);
        }
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        localSounds.add(new LocalSound(x, y, z, sound, source, volume, pitch));
    }

    public record LocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
}
