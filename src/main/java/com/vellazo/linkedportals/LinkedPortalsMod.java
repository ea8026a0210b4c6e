/*
 * Registers PortalStorage.load to run with the started server each time a server starts, so the
 * stored portal pairs are read for that server's world rather than once when the mod loads.
 */
package com.vellazo.linkedportals;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkedPortalsMod implements ModInitializer {

    public static final String MOD_ID = "linked-portals";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Each world's pairs are read when its server starts.
     */
    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(PortalStorage::load);
    }
}
