// Plain stand-in for Not Enough Glyphs's MethodRay, written from this mod's calls.
package alexthw.not_enough_glyphs.common.glyphs.forms;

public class MethodRay extends com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod {}
