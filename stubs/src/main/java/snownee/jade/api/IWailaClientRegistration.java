// Plain stand-in for Jade's IWailaClientRegistration, written from this mod's calls.
package snownee.jade.api;

public interface IWailaClientRegistration {}
