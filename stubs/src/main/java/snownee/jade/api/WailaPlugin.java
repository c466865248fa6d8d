// Plain stand-in for Jade's WailaPlugin, written from this mod's calls.
package snownee.jade.api;

public @interface WailaPlugin {}
