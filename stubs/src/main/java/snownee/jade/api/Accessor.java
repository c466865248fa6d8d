// Plain stand-in for Jade's Accessor, written from this mod's calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Accessor<T extends net.minecraft.world.phys.HitResult> {
    Level getLevel();

    Player getPlayer();

    CompoundTag getServerData();

    boolean isServerConnected();

    boolean showDetails();

    T getHitResult();
}
