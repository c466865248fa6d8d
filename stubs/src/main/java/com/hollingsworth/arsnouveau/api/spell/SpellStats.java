// Plain stand-in for Ars Nouveau's SpellStats, written from this mod's calls.
package com.hollingsworth.arsnouveau.api.spell;

public class SpellStats {}
