// Plain stand-in for Ars Nouveau's DelayedSpellEvent, written from this mod's calls.
package com.hollingsworth.arsnouveau.api.event;

import com.hollingsworth.arsnouveau.api.spell.SpellResolver;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class DelayedSpellEvent implements ITimedEvent {
    private int duration;
    private HitResult result;
    private Level world;
    private SpellResolver resolver;

    public DelayedSpellEvent(int delay, HitResult result, Level world, SpellResolver resolver) {
        this.duration = delay;
        this.result = result;
        this.world = world;
        this.resolver = resolver;
    }

    @Override
    public void tick(boolean serverSide) {
        if (serverSide && --duration <= 0 && resolver != null) {
            resolver.onResolveEffect(world, result);
        }
    }

    @Override
    public boolean isExpired() {
        return duration <= 0;
    }
}
