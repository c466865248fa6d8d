// Plain stand-in for Jade's IWailaPlugin, written from this mod's calls.
package snownee.jade.api;

public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {}
}
