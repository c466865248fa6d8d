/*
 * Lets mob navigation route to a target that sits beyond a portal. When the AI context gives both
 * an approach block and a through block for the target, the path to the entity becomes the ground
 * path to the approach block with the through block appended, marked as reached. A moveTo toward
 * an entity is first offered to the AI context, which may take it over. Both hooks fall back to
 * vanilla when the context returns null.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalAiContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PathNavigation.class, remap = false)
public abstract class PathNavigationPortalMixin {
    @Inject(method = "createPath(Lnet/minecraft/world/entity/Entity;I)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), cancellable = true)
    private void fullImmersion$pathToPortalEntrance(Entity target, int reachRange, CallbackInfoReturnable<Path> cir) {
        BlockPos approach = PortalAiContext.portalApproachFor(target);
        BlockPos through = PortalAiContext.portalThroughFor(target);
        // If either block is missing, no portal route is known for this target and vanilla pathing
        // runs.
        if (approach == null || through == null) {
            return;
        }

        PathNavigation navigation = (PathNavigation) (Object) this;
        // This overload takes a block position, not an entity, so it plans only the ground leg to
        // the approach block.
        Path approachPath = navigation.createPath(approach, reachRange);
        List<Node> nodes = new ArrayList<>();
        if (approachPath != null) {
            for (int index = 0; index < approachPath.getNodeCount(); index++) {
                nodes.add(approachPath.getNode(index));
            }
        } else if (PortalAiContext.currentMob() == null || !PortalAiContext.currentMob().blockPosition().closerThan(approach, 3.0D)) {
            // Reached when there is no path to the approach block and either no current mob is set
            // or it stands 3 or more blocks from that block. The request then yields no path.
            cir.setReturnValue(null);
            return;
        } else {
            // A mob already within 3 blocks of the approach block starts its route from its own
            // block instead.
            BlockPos current = PortalAiContext.currentMob().blockPosition();
            nodes.add(new Node(current.getX(), current.getY(), current.getZ()));
        }

        Node throughNode = new Node(through.getX(), through.getY(), through.getZ());
        // The through block is appended unless the path already ends on it, so it never appears
        // twice at the end.
        if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).asBlockPos().equals(through)) {
            nodes.add(throughNode);
        }
        cir.setReturnValue(new Path(nodes, through, true));
    }

    @Inject(method = "moveTo(Lnet/minecraft/world/entity/Entity;D)Z", at = @At("HEAD"), cancellable = true)
    private void fullImmersion$moveThroughPortal(Entity target, double speed, CallbackInfoReturnable<Boolean> cir) {
        // A null answer means the context does not handle this move, so vanilla moveTo runs.
        Boolean accepted = PortalAiContext.navigateTowardPortal(target, speed);
        if (accepted != null) {
            cir.setReturnValue(accepted);
        }
    }
}
