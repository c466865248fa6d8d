// Plain stand-in for Ars Nouveau's AugmentSensitive, written from this mod's calls.
package com.hollingsworth.arsnouveau.common.spell.augment;

public class AugmentSensitive {}
