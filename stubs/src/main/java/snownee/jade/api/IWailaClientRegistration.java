// Plain stand-in for Jade's IWailaClientRegistration, written from this mod's calls.
package snownee.jade.api;

import snownee.jade.api.callback.JadeRayTraceCallback;

public interface IWailaClientRegistration {
    void addRayTraceCallback(int priority, JadeRayTraceCallback callback);

    EntityAccessor.Builder entityAccessor();

    boolean isShowDetailsPressed();
}
