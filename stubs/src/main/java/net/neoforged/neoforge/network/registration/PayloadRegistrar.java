// Plain stand-in for NeoForge's PayloadRegistrar, written from this mod's calls.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {}
