// Plain stand-in for Ars Nouveau's SpellContext, written from this mod's calls.
package com.hollingsworth.arsnouveau.api.spell;

public class SpellContext {}
