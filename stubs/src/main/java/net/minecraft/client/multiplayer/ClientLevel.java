// Plain stand-in for Minecraft 1.21.1's ClientLevel, written from this mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

public class ClientLevel extends Level {
    public final List<LocalSound> localSounds = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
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
        doAddParticle(options, false, x, y, z, xd, yd, zd);
    }

    public void addAlwaysVisibleParticle(ParticleOptions options, boolean force, double x, double y, double z, double xd, double yd, double zd) {
        doAddParticle(options, true, x, y, z, xd, yd, zd);
    }

    // An ordinary particle more than 32 blocks from the camera is not made; an always-visible one is.
    private void doAddParticle(ParticleOptions options, boolean alwaysVisible, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!alwaysVisible && minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(x, y, z) > 32 * 32) return;
        minecraft.particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }

    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent event = NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), Holder.direct(sound), source, volume, pitch));
        if (!event.isCanceled() && event.getSound() != null) {
            playLocalSound(x, y, z, event.getSound().value(), event.getSource(), event.getNewVolume(), event.getNewPitch(), false);
        }
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        localSounds.add(new LocalSound(x, y, z, sound, source, volume, pitch));
    }

    public record LocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
}
