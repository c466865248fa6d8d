// Plain stand-in for Minecraft 1.21.1's MultiPlayerGameMode, written from this mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    public float destroyProgress;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
    }

    public int getDestroyStage() {
        return destroyProgress > 0.0F ? Math.min(9, (int) (destroyProgress * 10.0F)) : -1;
    }
}
