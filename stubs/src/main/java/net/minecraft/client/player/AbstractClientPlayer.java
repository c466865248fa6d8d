// Plain stand-in for Minecraft 1.21.1's AbstractClientPlayer, written from this mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }
}
