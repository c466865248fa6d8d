// Plain stand-in for Immersive Portals's Portal, written from this mod's calls.
package qouteall.imm_ptl.core.portal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.shape.PortalShape;
import qouteall.imm_ptl.core.portal.shape.UnilateralPortalState;

// The origin is the entity position; axisW and axisH span the plane, the normal (axisW x axisH) marks the front.
// A point p maps to destination + rotation * (p - origin) * scaling.
public class Portal extends Entity implements PortalLike {
    public static final EntityType<Portal> ENTITY_TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("immersive_portals", "portal"),
            new EntityType<>("immersive_portals:portal", Portal::new, MobCategory.MISC, 0, 0, 0));
    public Vec3 axisW = new Vec3(1, 0, 0), axisH = new Vec3(0, 1, 0), destination = Vec3.ZERO;
    public double width = 1, height = 1, scaling = 1;
    public ResourceKey<Level> dimensionTo;
    public Quaterniond rotation = new Quaterniond();
    public PortalShape portalShape = PortalShape.RECTANGULAR;
    public boolean teleportable = true, visible = true, interactable = true, teleportChangesGravity, isGlobalPortal;

    public Portal(EntityType<?> type, Level level) {
        super(type, level);
        dimensionTo = level.dimension();
        setPos(position());
    }

    public void setOrientationAndSize(Vec3 axisW, Vec3 axisH, double width, double height) {
        this.axisW = axisW.normalize();
        this.axisH = axisH.normalize();
        this.width = width;
        this.height = height;
        setPos(position());
    }

    public Vec3 getOriginPos() { return position(); }
    public Vec3 getDestPos() { return destination; }
    public ResourceKey<Level> getDestDim() { return dimensionTo; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public double getScale() { return scaling; }
    public boolean isVisible() { return visible; }
    public boolean isInteractable() { return interactable; }
    public boolean getTeleportable() { return teleportable; }
    public boolean getTeleportChangesGravity() { return teleportChangesGravity; }
    public PortalShape getPortalShape() { return portalShape; }

    public boolean isPortalValid() {
        return dimensionTo != null && width > 0 && height > 0 && scaling > 0 && getNormal().lengthSqr() > 0.5;
    }

    public boolean canTeleportEntity(Entity entity) {
        return teleportable && !(entity instanceof Portal) && !entity.isRemoved();
    }

    public UnilateralPortalState getThisSideState() {
        return new UnilateralPortalState(level().dimension(), getOriginPos(), axisW, axisH, width, height);
    }

    public Vec3 getNormal() { return axisW.cross(axisH).normalize(); }

    public Vec3 getContentDirection() { return transformLocalVecNonScale(getNormal().scale(-1)); }

    public double getDistanceToPlane(Vec3 pos) { return pos.subtract(getOriginPos()).dot(getNormal()); }

    public boolean isInFrontOfPortal(Vec3 pos) { return getDistanceToPlane(pos) > 0; }

    public Vec3 getPointInPlane(double xInPlane, double yInPlane) {
        return getOriginPos().add(axisW.scale(xInPlane)).add(axisH.scale(yInPlane));
    }

    public Vec3 getNearestPointInPortal(Vec3 pos) {
        Vec3 local = pos.subtract(getOriginPos());
        double x = Math.max(-width / 2, Math.min(width / 2, local.dot(axisW)));
        double y = Math.max(-height / 2, Math.min(height / 2, local.dot(axisH)));
        return getPointInPlane(x, y);
    }

    public double getDistanceToNearestPointInPortal(Vec3 pos) { return getNearestPointInPortal(pos).distanceTo(pos); }

    public Vec3 transformLocalVecNonScale(Vec3 v) {
        Vector3d r = rotation.transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(r.x, r.y, r.z);
    }

    public Vec3 transformLocalVec(Vec3 v) { return transformLocalVecNonScale(v).scale(scaling); }

    public Vec3 transformPoint(Vec3 pos) { return destination.add(transformLocalVec(pos.subtract(getOriginPos()))); }

    public Vec3 inverseTransformLocalVecNonScale(Vec3 v) {
        Vector3d r = rotation.transformInverse(new Vector3d(v.x, v.y, v.z));
        return new Vec3(r.x, r.y, r.z);
    }

    public Vec3 inverseTransformPoint(Vec3 pos) {
        return getOriginPos().add(inverseTransformLocalVecNonScale(pos.subtract(destination).scale(1 / scaling)));
    }

    public Direction getTransformedGravityDirection(Direction gravity) {
        if (!teleportChangesGravity) return gravity;
        Vec3 v = transformLocalVecNonScale(new Vec3(gravity.getStepX(), gravity.getStepY(), gravity.getStepZ()));
        return Direction.getNearest(v.x, v.y, v.z);
    }

    // Where the segment passes from the front side to the back side inside the portal's area, or null.
    public Vec3 rayTrace(Vec3 from, Vec3 to) { return lenientRayTrace(from, to, 0); }

    // As rayTrace, with the area widened by leniency on every edge.
    public Vec3 lenientRayTrace(Vec3 from, Vec3 to, double leniency) {
        double d0 = getDistanceToPlane(from), d1 = getDistanceToPlane(to);
        if (d0 <= 0 || d1 > 0) return null;
        Vec3 hit = from.add(to.subtract(from).scale(d0 / (d0 - d1)));
        Vec3 local = hit.subtract(getOriginPos());
        // Only the rectangle of width by height is tested, whatever portalShape holds, unlike
        // Immersive Portals, which traces against the portal's shape.
        return Math.abs(local.dot(axisW)) <= width / 2 + leniency && Math.abs(local.dot(axisH)) <= height / 2 + leniency ? hit : null;
    }

    public AABB getThinBoundingBox() {
        Vec3 o = getOriginPos();
        double ex = (Math.abs(axisW.x) * width + Math.abs(axisH.x) * height) / 2 + 0.01;
        double ey = (Math.abs(axisW.y) * width + Math.abs(axisH.y) * height) / 2 + 0.01;
        double ez = (Math.abs(axisW.z) * width + Math.abs(axisH.z) * height) / 2 + 0.01;
        return new AABB(o.x - ex, o.y - ey, o.z - ez, o.x + ex, o.y + ey, o.z + ez);
    }

    @Override
    protected AABB makeBoundingBox() { return axisW == null ? super.makeBoundingBox() : getThinBoundingBox(); }

    // The destination level: the server's level on the server, a loaded client world on the client.
    public Level getDestinationWorld() {
        if (level() instanceof ServerLevel world) return world.getServer().getLevel(dimensionTo);
        return level().isClientSide() ? ClientWorldLoader.getOptionalWorld(dimensionTo) : null;
    }

    public boolean isOtherSideChunkLoaded() {
        Level world = getDestinationWorld();
        return world != null && world.isLoaded(BlockPos.containing(destination));
    }

    // Called by the server teleportation after an entity went through this portal.
    public void onEntityTeleportedOnServer(Entity entity) {}
}
