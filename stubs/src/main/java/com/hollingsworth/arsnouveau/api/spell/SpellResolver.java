// Plain stand-in for Ars Nouveau's SpellResolver, written from this mod's calls.
package com.hollingsworth.arsnouveau.api.spell;

public class SpellResolver {}
