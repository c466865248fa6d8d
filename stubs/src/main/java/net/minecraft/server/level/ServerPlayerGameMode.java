// Plain stand-in for Minecraft 1.21.1's ServerPlayerGameMode, written from this mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        player.getAbilities().instabuild = type.isCreative();
        return true;
    }

    // A right click on a block: the event first (a cancelled one answers with the result it set), then the block's use
    // with the held item and, where that passes, without it; sneaking with something in hand leaves the block unused.
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, hit.getBlockPos(), hit);
        if (event.isCanceled()) return event.getCancellationResult();
        if (player.isShiftKeyDown() && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty())) return InteractionResult.PASS;
        BlockState state = level.getBlockState(hit.getBlockPos());
        ItemInteractionResult used = state.useItemOn(stack, level, player, hand, hit);
        return used == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND
                ? state.useWithoutItem(level, player, hit) : used.result();
    }

    // A right click with the held item: the event; the stand-in's items have no use of their own beyond it.
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        InteractionResult cancelled = CommonHooks.onItemRightClick(player, hand);
        return cancelled == null ? InteractionResult.PASS : cancelled;
    }
}
