// Plain stand-in for Minecraft 1.21.1's PathNavigation, written from this mod's calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    private int nextIndex;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    // A plain straight path from the mob's block to the target block; a block in the way, up to the mob's height, ends it
    // on the cell before, and then it does not reach.
    public Path createPath(BlockPos target, int accuracy) {
        // The accuracy argument is ignored, whereas Minecraft lets a path end that many blocks
        // short of the target; every cell here also keeps the mob's own y, so the path never
        // climbs or turns.
        BlockPos start = mob.blockPosition(), last = start;
        int dx = target.getX() - start.getX(), dz = target.getZ() - start.getZ(), steps = Math.max(Math.abs(dx), Math.abs(dz));
        for (int i = 1; i <= steps; i++) {
            BlockPos cell = BlockPos.containing(start.getX() + 0.5 + dx * (double) i / steps, start.getY(), start.getZ() + 0.5 + dz * (double) i / steps);
            if (!level.noCollision(new AABB(cell.getX() + 0.01, cell.getY() + 0.01, cell.getZ() + 0.01, cell.getX() + 0.99, cell.getY() + mob.getBbHeight(), cell.getZ() + 0.99))) {
                return new Path(last.equals(start) ? List.of(new Node(start.getX(), start.getY(), start.getZ()))
                        : List.of(new Node(start.getX(), start.getY(), start.getZ()), new Node(last.getX(), last.getY(), last.getZ())), target, false);
            }
            last = cell;
        }
        return new Path(List.of(new Node(start.getX(), start.getY(), start.getZ()), new Node(target.getX(), target.getY(), target.getZ())), target, true);
    }

    public Path createPath(Entity target, int accuracy) { return createPath(target.blockPosition(), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed); }
    public boolean moveTo(Entity target, double speed) { return moveTo(createPath(target, 1), speed); }
    public boolean moveTo(Path path, double speed) {
        this.path = path == null || path.getNodeCount() == 0 ? null : path;
        nextIndex = 0;
        speedModifier = speed;
        return this.path != null;
    }

    public Path getPath() { return path; }
    public boolean isDone() { return path == null || nextIndex >= path.getNodeCount(); }
    public void stop() { path = null; }

    // Skips nodes already reached or passed on the way to the next one, and steers the move control to the next one.
    public void tick() {
        while (!isDone()) {
            BlockPos node = path.getNode(nextIndex).asBlockPos();
            double reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0 : 0.75 - mob.getBbWidth() / 2.0;
            double dx = node.getX() + 0.5 - mob.getX(), dz = node.getZ() + 0.5 - mob.getZ();
            BlockPos next = nextIndex + 1 < path.getNodeCount() ? path.getNode(nextIndex + 1).asBlockPos() : null;
            boolean passed = next != null && (next.getX() - node.getX()) * dx + (next.getZ() - node.getZ()) * dz < 0;
            if (!passed && (dx * dx + dz * dz >= reach * reach || Math.abs(node.getY() - mob.getY()) >= 1.0)) {
                mob.getMoveControl().setWantedPosition(node.getX() + 0.5, node.getY(), node.getZ() + 0.5, speedModifier);
                return;
            }
            nextIndex++;
        }
    }
}
