// Plain stand-in for Ars Nouveau's CastResolveType, written from this mod's calls.
package com.hollingsworth.arsnouveau.api.spell;

public enum CastResolveType {
    SUCCESS,
    FAILURE
}
