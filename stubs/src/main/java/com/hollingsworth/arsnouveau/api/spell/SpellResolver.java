// Plain stand-in for Ars Nouveau's SpellResolver, written from this mod's calls.
package com.hollingsworth.arsnouveau.api.spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class SpellResolver {
    public HitResult hitResult;
    public final List<Resolved> resolved = new ArrayList<>();

    public record Resolved(Level level, HitResult hit) {}

    public void onResolveEffect(Level world, HitResult result) {
        hitResult = result;
        resolved.add(new Resolved(world, result));
    }
}
