// Plain stand-in for Immersive Portals's Portal, written from this mod's calls.
package qouteall.imm_ptl.core.portal;

public class Portal extends net.minecraft.world.entity.Entity {}
