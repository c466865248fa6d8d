// Plain stand-in for Jade's RayTracing, written from this mod's calls.
package snownee.jade.overlay;

public class RayTracing {}
