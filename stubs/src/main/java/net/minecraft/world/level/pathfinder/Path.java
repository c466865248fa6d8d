// Plain stand-in for Minecraft 1.21.1's Path, written from this mod's calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) { this.nodes = List.copyOf(nodes); this.target = target; this.reached = reached; }

    public int getNodeCount() { return nodes.size(); }
    public Node getNode(int index) { return nodes.get(index); }
    public BlockPos getTarget() { return target; }
    public boolean canReach() { return reached; }
}
