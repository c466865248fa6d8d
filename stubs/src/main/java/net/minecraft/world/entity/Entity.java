// Plain stand-in for Minecraft 1.21.1's Entity, written from this mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    public double xo, yo, zo;
    private AABB bb;
    private float yRot, xRot;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean onGround, shiftKeyDown, sprinting, invisible, glowing, wasTouchingWater;
    public float fallDistance;
    public int tickCount;
    public boolean hurtMarked;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }

    public final Vec3 position() { return position; }
    public final double getX() { return position.x; }
    public final double getY() { return position.y; }
    public final double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }
    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    /**
     * Rotation is stored as given here; Minecraft wraps the yaw by 360 and clamps the pitch to
     * -90..90.
     */
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        xo = x; yo = y; zo = z;
    }

    protected AABB makeBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }
    public final AABB getBoundingBox() { return bb; }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return type.getEyeHeight(); }
    public final double getEyeY() { return getY() + getEyeHeight(); }
    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public float getPickRadius() { return 0.0F; }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    /**
     * partialTick is ignored here; Minecraft blends the previous and current rotation by it.
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    // Moves by the given offset, stopping at blocks per axis; full blocks are landed on.
    protected void move(Vec3 delta) {
        double dx = delta.x, dy = delta.y, dz = delta.z;
        AABB box = getBoundingBox();
        if (dy != 0 && !level.noCollision(box.move(0, dy, 0))) {
            double snapped = dy < 0 ? Math.ceil(box.minY + dy) - box.minY : 0;
            dy = snapped < 0 && level.noCollision(box.move(0, snapped, 0)) ? snapped : 0;
        }
        box = box.move(0, dy, 0);
        if (dx != 0 && !level.noCollision(box.move(dx, 0, 0))) dx = 0;
        box = box.move(dx, 0, 0);
        if (dz != 0 && !level.noCollision(box.move(0, 0, dz))) dz = 0;
        onGround = delta.y < 0 && dy != delta.y;
        if (onGround || dy > 0) fallDistance = 0;
        else fallDistance -= (float) dy;
        if (dy != delta.y) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        setPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    /**
     * Follows the shift key here; Minecraft checks for the crouching pose instead.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

    public void tick() { baseTick(); }

    public void baseTick() {
        xo = getX(); yo = getY(); zo = getZ();
        tickCount++;
        updateFluidHeightAndDoFluidPushing();
    }

    // Touching water (up to each cell's fluid height) marks the entity wet; the flows push it along.
    protected void updateFluidHeightAndDoFluidPushing() {
        AABB box = getBoundingBox().deflate(0.001);
        boolean water = false;
        Vec3 push = Vec3.ZERO;
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    FluidState fluid = level.getFluidState(pos);
                    if (fluid.is(FluidTags.WATER) && y + fluid.getHeight(level, pos) >= box.minY) {
                        water = true;
                        push = push.add(fluid.getFlow(level, pos));
                    }
                }
        wasTouchingWater = water;
        if (water) fallDistance = 0;
        if (push.lengthSqr() > 0) deltaMovement = deltaMovement.add(push.normalize().scale(0.014));
    }

    public void checkDespawn() {}

    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isAttackable() { return true; }

    /**
     * This stub always plays on NEUTRAL and never stays quiet; Minecraft uses the entity's
     * getSoundSource and plays nothing for a silent entity.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, getX(), getY(), getZ(), sound, SoundSource.NEUTRAL, volume, pitch);
    }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public List<Entity> getPassengers() { return passengers; }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    /**
     * The force flag is ignored here, and Minecraft's canRide and passenger-capacity checks are
     * never made.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle.level != level) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }
    public void ejectPassengers() { new ArrayList<>(passengers).forEach(Entity::stopRiding); }
    // A passenger ticks after its vehicle and then sits on top of it.
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }
    protected void positionRider(Entity passenger) { passenger.setPos(getX(), getY() + getBbHeight(), getZ()); }

    // Copies this entity's lasting data from the instance it replaces, e.g. after a dimension change: what the game
    // saves of the old one and loads into this one (the stand-in keeps no fire or custom name to copy).
    public void restoreFrom(Entity source) {
        uuid = source.uuid;
        setPos(source.position);
        deltaMovement = source.deltaMovement;
        yRot = source.yRot;
        xRot = source.xRot;
        fallDistance = source.fallDistance;
        glowing = source.glowing;
        if (this instanceof LivingEntity living && source instanceof LivingEntity old) {
            living.setHealth(old.getHealth());
            old.getActiveEffects().forEach(e -> living.addEffect(new MobEffectInstance(e.getEffect(), e.getDuration(), e.getAmplifier(), e.isAmbient(), e.isVisible())));
        }
        if (this instanceof Mob mob && source instanceof Mob old) {
            mob.setNoAi(old.isNoAi());
            if (old.isPersistenceRequired()) mob.setPersistenceRequired();
        }
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        stopRiding();
        ejectPassengers();
    }
    public final void discard() { remove(RemovalReason.DISCARDED); }
    public final boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }

    public enum RemovalReason { KILLED, DISCARDED, CHANGED_DIMENSION }
}
