/*
 * Resolves an Ars Nouveau cast against whatever the caster's view ray reaches through a portal,
 * applying the resolver's effect in the level on the far side. An entity trace (living, alive, not
 * the caster) and a block trace run separately, and each hit is kept only if its path crossed a
 * portal; the nearer one by perceived distance wins. When neither is kept, a portal-only trace
 * decides between PORTAL_MISS and NO_PORTAL. The resolve overloads return only the outcome.
 */
package com.drarezo.fullimmersion;

import com.hollingsworth.arsnouveau.api.spell.SpellResolver;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.Portal;

public final class ArsPortalCastCompatibility {
	/**
	 * PORTAL_MISS means a valid, interactable, visible portal lies on the view ray but no hit
	 * beyond a portal was kept; NO_PORTAL means no such portal was found.
	 */
	public enum Outcome {
		NO_PORTAL,
		PORTAL_MISS,
		RESOLVED
	}

	/**
	 * Portal-aware hit state of a cast: the outcome, the level and location that were hit, and the
	 * chain of portals the ray crossed to get there.
	 */
	public record Resolution(Outcome outcome, Level hitLevel, Vec3 hitLocation, List<Portal> portals) {
		/**
		 * Used for the non-resolved outcomes, so level and location are null and the portal list
		 * is empty; callers must check outcome first.
		 */
		private static Resolution outcome(Outcome outcome) {
			return new Resolution(outcome, null, null, List.of());
		}
	}

	private ArsPortalCastCompatibility() {
	}

	public static Outcome resolve(LivingEntity caster, double range, SpellResolver resolver) {
		// This overload traces block outlines and ignores fluids.
		return resolveDetailed(caster, range, resolver, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE)
				.outcome();
	}

	public static Outcome resolve(LivingEntity caster, double range, SpellResolver resolver,
			ClipContext.Block blockMode, ClipContext.Fluid fluidMode) {
		return resolveDetailed(caster, range, resolver, blockMode, fluidMode).outcome();
	}

	public static Resolution resolveDetailed(LivingEntity caster, double range, SpellResolver resolver,
			ClipContext.Block blockMode, ClipContext.Fluid fluidMode) {
		Optional<PortalEntityRaycast.EntityHit> entityHit = PortalEntityRaycast.traceFromView(caster, range,
						entity -> entity instanceof LivingEntity && entity != caster && entity.isAlive())
				.filter(PortalEntityRaycast.EntityHit::crossedPortal);
		Optional<PortalEntityRaycast.BlockPortalHit> blockHit = PortalEntityRaycast
				.traceBlockFromView(caster, range, blockMode, fluidMode)
				.filter(PortalEntityRaycast.BlockPortalHit::crossedPortal);

		// Ties go to the entity: equal perceived distances pick the entity hit.
		if (entityHit.isPresent() && (blockHit.isEmpty()
				|| entityHit.get().perceivedDistance() <= blockHit.get().perceivedDistance())) {
			PortalEntityRaycast.EntityHit hit = entityHit.get();
			// The effect resolves in the entity's own level, which may differ from the caster's.
			resolver.onResolveEffect(hit.entity().level(),
					new EntityHitResult(hit.entity(), hit.location()));
			return new Resolution(Outcome.RESOLVED, hit.entity().level(), hit.location(), hit.portals());
		}
		if (blockHit.isPresent()) {
			PortalEntityRaycast.BlockPortalHit hit = blockHit.get();
			// Block hits reuse the traced BlockHitResult unchanged.
			resolver.onResolveEffect(hit.level(), hit.hit());
			return new Resolution(Outcome.RESOLVED, hit.level(), hit.hit().getLocation(), hit.portals());
		}

		// Nothing was hit beyond a portal; report whether the view ray still crosses a usable portal.
		boolean crossed = PortalRaycastCompat.raytracePortals(caster.level(), caster.getEyePosition(),
				caster.getEyePosition().add(caster.getViewVector(1.0F).scale(range)),
				true, portal -> portal.isPortalValid() && portal.isInteractable() && portal.isVisible())
				.isPresent();
		return Resolution.outcome(crossed ? Outcome.PORTAL_MISS : Outcome.NO_PORTAL);
	}
}
