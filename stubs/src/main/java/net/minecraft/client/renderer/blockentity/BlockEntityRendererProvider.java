// Plain stand-in for Minecraft 1.21.1's BlockEntityRendererProvider, written from this mod's calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRendererProvider<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {}
}
