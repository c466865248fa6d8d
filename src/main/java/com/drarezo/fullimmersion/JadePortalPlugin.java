/*
 * Registers with Jade through the WailaPlugin annotation and passes Jade's client registration
 * object straight to JadePortalClient.register.
 */
package com.drarezo.fullimmersion;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin
public final class JadePortalPlugin implements IWailaPlugin {
    @Override
    public void registerClient(IWailaClientRegistration registration) {
        JadePortalClient.register(registration);
    }
}
