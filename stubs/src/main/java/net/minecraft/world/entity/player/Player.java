// Plain stand-in for Minecraft 1.21.1's Player, written from this mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private int attackStrengthTicker;
    private float foodExhaustion;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        absMoveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Creative building rights alone allow this here; Minecraft also needs the player to hold
     * operator permission level 2.
     */
    public boolean canUseGameMasterBlocks() { return abilities.instabuild; }
    public float getFoodExhaustion() { return foodExhaustion; }
    // Only a server player keeps stats.
    public void awardStat(Stat<?> stat) {}
    public void causeFoodExhaustion(float exhaustion) { if (!abilities.invulnerable) foodExhaustion += exhaustion; }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    // A block is in reach while its box is within the player's block interaction range plus the buffer of the eye.
    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double reach = blockInteractionRange() + buffer;
        return new AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        // Adventure mode without build rights always restricts here; in Minecraft a held item
        // whose can-break rule matches the block may still act on it.
        return gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE && !abilities.mayBuild;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        attackStrengthTicker++;
        // On the server an open menu that is no longer valid closes, back to the inventory.
        if (!level().isClientSide() && !containerMenu.stillValid(this)) containerMenu = inventoryMenu;
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0); }
    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Invulnerable players shrug off every damage source here; in Minecraft damage that
        // bypasses invulnerability, such as falling out of the world, still hurts them.
        return !abilities.invulnerable && super.hurt(source, amount);
    }

    // Damage scales with the charge; a falling full-charge hit is critical, a sprinting one knocks back further.
    public void attack(Entity target) {
        if (!target.isAttackable()) return;
        float strength = getAttackStrengthScale(0.5F);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + strength * strength * 0.8F);
        boolean sprintHit = isSprinting() && strength > 0.9F;
        if (strength > 0.9F && fallDistance > 0.0F && !onGround() && !isInWater() && !isPassenger() && !isSprinting()
                && !hasEffect(MobEffects.BLINDNESS) && target instanceof LivingEntity) damage *= 1.5F;
        resetAttackStrengthTicker();
        if (target.hurt(new DamageSource("player", this, this), damage)) {
            if (sprintHit && target instanceof LivingEntity living) {
                living.knockback(0.5, Math.sin(Math.toRadians(getYRot())), -Math.cos(Math.toRadians(getYRot())));
                setSprinting(false);
            }
            causeFoodExhaustion(0.1F);
        }
    }
}
