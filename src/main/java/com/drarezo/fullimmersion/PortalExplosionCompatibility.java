/*
 * Carries explosions through nearby portals on the server side. The detonate handler, registered
 * at highest priority, first removes recognized portal-surface blocks from the affected list. It
 * then gathers ordinary and global portals near the blast and, for each qualifying one, fires a
 * matching explosion at the mapped point in the destination level. The bridged explosion raises
 * its own detonate event, so a thread-local flag set around that call makes the nested handler
 * only strip blocks and skip bridging, which stops a blast from bouncing back and forth between
 * paired portals. The radius is read by reflection, with 4 as the fallback.
 */
package com.drarezo.fullimmersion;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

public final class PortalExplosionCompatibility {
    /**
     * True only while bridgeExplosion's explode call runs on this thread; the finally block resets
     * it even if explode throws.
     */
    private static final ThreadLocal<Boolean> BRIDGING = ThreadLocal.withInitial(() -> false);
    /**
     * Resolved once when the class loads; when it is null, radiusOf always returns 4.
     */
    private static final Field EXPLOSION_RADIUS = findRadiusField();

    private PortalExplosionCompatibility() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // This runs before the bridging check, so explosions created by bridging also leave portal
        // surfaces intact.
        event.getAffectedBlocks().removeIf(pos ->
            PortalEntityRaycast.isRecognizedPortalSurface(level, pos));

        if (BRIDGING.get()) {
            return;
        }

        Explosion explosion = event.getExplosion();
        Vec3 center = explosion.center();
        float radius = radiusOf(explosion);
        // Example: radius 4 gives max(4, 6) = 6; radius 1 gives the floor of 4.
        double searchRange = Math.max(4.0D, radius + 2.0D);
        // The range is passed in 16-block units, rounded up: a range of 6 becomes 1, 18 becomes 2.
        Stream<Portal> ordinary = McHelper.findEntitiesRough(Portal.class, level, center,
            (int) Math.ceil(searchRange / 16.0D), portal -> true).stream();
        // Global portals are looked up separately and filtered by the same distance to their
        // nearest portal point.
        Stream<Portal> global = GlobalPortalStorage.getGlobalPortals(level).stream()
            .filter(portal -> portal.getDistanceToNearestPointInPortal(center) <= searchRange);

        // The final cut is radius + 0.75, so radius 4 bridges only portals within 4.75 blocks,
        // inside the wider search range of 6; distinct keeps a portal found by both searches from
        // bridging twice.
        Stream.concat(ordinary, global)
            .filter(portal -> portal.isPortalValid() && !portal.isRemoved() && portal.isVisible()
                && portal.isInteractable() && portal.getDestinationWorld() instanceof ServerLevel
                && portal.getDistanceToNearestPointInPortal(center) <= radius + 0.75D)
            .distinct()
            .forEach(portal -> bridgeExplosion(level, explosion, center, radius, portal));
    }

    private static void bridgeExplosion(ServerLevel sourceLevel, Explosion explosion,
                                        Vec3 center, float radius, Portal portal) {
        // Checked again here so the destination can be bound as a ServerLevel.
        if (!(portal.getDestinationWorld() instanceof ServerLevel destination)) {
            return;
        }
        Vec3 nearest = portal.getNearestPointInPortal(center);
        Vec3 localOffset = center.subtract(nearest);
        // The nearest portal point is transformed, then the center's offset from it is rotated
        // without scaling, then pushed 0.85 blocks along the content direction; the radius is
        // passed on unscaled.
        Vec3 destCenter = portal.transformPoint(nearest)
            .add(portal.transformLocalVecNonScale(localOffset))
            .add(portal.getContentDirection().scale(0.85D));
        // No explosion is made when the mapped center's chunk is not loaded.
        if (!destination.isLoaded(BlockPos.containing(destCenter))) {
            return;
        }

        BRIDGING.set(true);
        try {
            Entity exploder = explosion.getDirectSourceEntity();
            // The source entity is passed on only when it already lives in the destination level,
            // otherwise null; the bridged blast creates no fire and uses TNT block interaction.
            destination.explode(exploder != null && exploder.level() == destination ? exploder : null,
                destCenter.x, destCenter.y, destCenter.z, radius,
                false, Level.ExplosionInteraction.TNT);
        } finally {
            BRIDGING.set(false);
        }
    }

    private static float radiusOf(Explosion explosion) {
        if (EXPLOSION_RADIUS == null) {
            // Fallback radius when no float field was found.
            return 4.0F;
        }
        try {
            return EXPLOSION_RADIUS.getFloat(explosion);
        } catch (IllegalAccessException ignored) {
            // The same fallback applies when reading the field fails.
            return 4.0F;
        }
    }

    private static Field findRadiusField() {
        // Tries the two names in order and accepts a field only if it is a primitive float.
        for (String name : new String[] { "radius", "f_46017_" }) {
            try {
                Field field = Explosion.class.getDeclaredField(name);
                if (field.getType() == Float.TYPE) {
                    field.setAccessible(true);
                    return field;
                }
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Otherwise the first non-static float field is used; getDeclaredFields returns fields in
        // no specified order.
        for (Field field : Explosion.class.getDeclaredFields()) {
            if (field.getType() == Float.TYPE && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }
}
