// Plain stand-in for Ars Nouveau's AbstractAugment, written from this mod's calls.
package com.hollingsworth.arsnouveau.api.spell;

public abstract class AbstractAugment {}
