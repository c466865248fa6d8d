// Plain stand-in for Ars Nouveau's AugmentSensitive, written from this mod's calls.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public class AugmentSensitive extends AbstractAugment {
    public static final AugmentSensitive INSTANCE = new AugmentSensitive();
}
