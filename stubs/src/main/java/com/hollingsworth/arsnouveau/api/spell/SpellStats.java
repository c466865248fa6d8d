// Plain stand-in for Ars Nouveau's SpellStats, written from this mod's calls.
package com.hollingsworth.arsnouveau.api.spell;

import java.util.List;

public class SpellStats {
    private final double aoeMultiplier;
    private final List<AbstractAugment> augments;

    public SpellStats(double aoeMultiplier, List<AbstractAugment> augments) {
        this.aoeMultiplier = aoeMultiplier;
        this.augments = List.copyOf(augments);
    }

    public double getAoeMultiplier() {
        return aoeMultiplier;
    }

    public int getBuffCount(AbstractAugment augment) {
        return (int) augments.stream().filter(augment::equals).count();
    }
}
