// Plain stand-in for Jade's EntityAccessor, written from this mod's calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * This stub makes EntityAccessor a class that holds a copy of its builder, while in Jade both
 * EntityAccessor and its Builder are interfaces that Jade implements elsewhere.
 */
public class EntityAccessor implements Accessor<EntityHitResult> {
    private final Builder b;

    private EntityAccessor(Builder b) {
        this.b = b;
    }

    public Level getLevel() { return b.level; }
    public Player getPlayer() { return b.player; }
    public CompoundTag getServerData() { return b.serverData; }
    public boolean isServerConnected() { return b.serverConnected; }
    public boolean showDetails() { return b.showDetails; }
    public EntityHitResult getHitResult() { return b.hit; }
    public Entity getEntity() { return b.entity; }

    public static class Builder {
        private Level level;
        private Player player;
        private CompoundTag serverData = new CompoundTag();
        private boolean serverConnected, showDetails;
        private EntityHitResult hit;
        private Entity entity;

        public Builder level(Level level) { this.level = level; return this; }
        public Builder player(Player player) { this.player = player; return this; }
        public Builder serverData(CompoundTag serverData) { this.serverData = serverData; return this; }
        public Builder serverConnected(boolean connected) { this.serverConnected = connected; return this; }
        public Builder showDetails(boolean showDetails) { this.showDetails = showDetails; return this; }
        public Builder hit(EntityHitResult hit) { this.hit = hit; return this; }
        public Builder entity(Entity entity) { this.entity = entity; return this; }

        public EntityAccessor build() {
            Builder copy = new Builder().level(level).player(player).serverData(serverData)
                    .serverConnected(serverConnected).showDetails(showDetails).hit(hit).entity(entity);
            return new EntityAccessor(copy);
        }
    }
}
