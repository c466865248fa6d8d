// Plain stand-in for NeoForge's EventHooks, written from this mod's calls.
package net.neoforged.neoforge.event;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;

public final class EventHooks {
    private EventHooks() {}

    public static void onPlayerDestroyItem(Player player, ItemStack stack, InteractionHand hand) {
        NeoForge.EVENT_BUS.post(new PlayerDestroyItemEvent(player, stack, hand));
    }
}
