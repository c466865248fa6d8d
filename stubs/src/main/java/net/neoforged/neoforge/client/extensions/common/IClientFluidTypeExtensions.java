// Plain stand-in for NeoForge's IClientFluidTypeExtensions, written from this mod's calls.
package net.neoforged.neoforge.client.extensions.common;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import org.joml.Matrix4f;

public interface IClientFluidTypeExtensions {
    Map<Fluid, IClientFluidTypeExtensions> BY_FLUID = new ConcurrentHashMap<>();

    static IClientFluidTypeExtensions of(Fluid fluid) {
        // The textures here come from the fluid's registry id (block/ plus its path without
        // "flowing_", then _still or _flow), not from extensions registered for the fluid's type
        // as in NeoForge.
        return BY_FLUID.computeIfAbsent(fluid, Textured::new);
    }

    ResourceLocation getStillTexture(FluidStack stack);

    ResourceLocation getFlowingTexture(FluidStack stack);

    int getTintColor(FluidStack stack);

    void renderOverlay(Minecraft minecraft, PoseStack poseStack);

    final class Textured implements IClientFluidTypeExtensions {
        private final ResourceLocation still;
        private final ResourceLocation flowing;
        private final int tint;
        public final List<Overlay> overlays = new ArrayList<>();

        Textured(Fluid fluid) {
            ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
            String namespace = id == null ? "minecraft" : id.getNamespace();
            String base = "block/" + (id == null ? "empty" : id.getPath().replace("flowing_", ""));
            still = ResourceLocation.fromNamespaceAndPath(namespace, base + "_still");
            flowing = ResourceLocation.fromNamespaceAndPath(namespace, base + "_flow");
            tint = base.equals("block/water") ? 0xFF3F76E4 : 0xFFFFFFFF;
        }

        @Override
        public ResourceLocation getStillTexture(FluidStack stack) {
            return still;
        }

        @Override
        public ResourceLocation getFlowingTexture(FluidStack stack) {
            return flowing;
        }

        @Override
        public int getTintColor(FluidStack stack) {
            return tint;
        }

        @Override
        public void renderOverlay(Minecraft minecraft, PoseStack poseStack) {
            // Draws nothing here: it only records the pose stack and a copy of the projection
            // matrix in force at the call.
            overlays.add(new Overlay(poseStack, new Matrix4f(RenderSystem.getProjectionMatrix())));
        }

        // An overlay drawn: the pose stack it was given and the projection in force then.
        public record Overlay(PoseStack pose, Matrix4f projection) {}
    }
}
