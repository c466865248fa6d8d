// Plain stand-in for Minecraft 1.21.1's ThrowableItemProjectile, written from this mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private ItemStack item;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        item = new ItemStack(getDefaultItem());
    }

    protected abstract Item getDefaultItem();
    public ItemStack getItem() { return item; }
    /**
     * Keeps the whole count here; Minecraft stores a copy of one.
     */
    public void setItem(ItemStack item) { this.item = item.copy(); }
}
