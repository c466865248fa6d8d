/*
 * Tests whether a viewer can see a point through a portal. The viewer must stand in front of the
 * portal and roughly face the point, and the straight line to the point must cross the portal
 * plane inside the opening, which PortalGeometryCompat checks.
 */
package com.drarezo.fullimmersion;

import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Portal-local visibility tests: finds where the viewer's ray crosses the
 * portal plane and checks that point against the portal's visible opening.
 */
public final class PortalViewGeometry {
    private static final double PLANE_EPSILON = 1.0E-6D;
    private static final double PROJECTION_MARGIN = 0.1D;
    /**
     * Minimum cosine between the look vector and the ray, which rejects points more than about 87
     * degrees off the look direction.
     */
    private static final double MIN_VIEW_DOT = 0.05D;

    private PortalViewGeometry() {}

    public static boolean canSeeThrough(Portal portal, Vec3 viewerPosition, Vec3 viewerLook, Vec3 apparentPosition) {
        if (portal == null || viewerPosition == null || viewerLook == null || apparentPosition == null) {
            return false;
        }
        if (!portal.isInFrontOfPortal(viewerPosition)) {
            return false;
        }

        double rayX = apparentPosition.x - viewerPosition.x;
        double rayY = apparentPosition.y - viewerPosition.y;
        double rayZ = apparentPosition.z - viewerPosition.z;
        double rayLengthSqr = rayX * rayX + rayY * rayY + rayZ * rayZ;
        if (rayLengthSqr < PLANE_EPSILON) {
            return false;
        }

        double lookLengthSqr = viewerLook.lengthSqr();
        if (lookLengthSqr < PLANE_EPSILON) {
            return false;
        }
        // Divides by both lengths, so neither the look vector nor the ray needs to be normalized
        // first.
        double viewDot = (viewerLook.x * rayX + viewerLook.y * rayY + viewerLook.z * rayZ)
            / Math.sqrt(lookLengthSqr * rayLengthSqr);
        if (viewDot < MIN_VIEW_DOT) {
            return false;
        }

        double distanceFromViewerToPlane = portal.getDistanceToPlane(viewerPosition);
        double distanceFromApparentToPlane = portal.getDistanceToPlane(apparentPosition);
        double planeDelta = distanceFromViewerToPlane - distanceFromApparentToPlane;
        // The viewer must be in front of the plane and the point nearer to or behind it, so that
        // the ray heads into the plane.
        if (distanceFromViewerToPlane <= PLANE_EPSILON || planeDelta <= PLANE_EPSILON) {
            return false;
        }

        // Gives the fraction of the ray at which it meets the plane, from the signed plane
        // distances. For example, a viewer 3 in front and a point 1 behind give 3 / 4 = 0.75.
        double t = distanceFromViewerToPlane / planeDelta;
        if (t < 0.0D || t > 1.0D) {
            return false;
        }

        Vec3 crossing = new Vec3(
            viewerPosition.x + rayX * t,
            viewerPosition.y + rayY * t,
            viewerPosition.z + rayZ * t
        );
        return PortalGeometryCompat.isPointInPortalProjection(portal, crossing, PROJECTION_MARGIN);
    }
}
