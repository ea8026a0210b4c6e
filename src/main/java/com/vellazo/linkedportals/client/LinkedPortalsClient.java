package com.vellazo.linkedportals.client;

import net.fabricmc.api.ClientModInitializer;

public class LinkedPortalsClient implements ClientModInitializer {

    /**
     * Nothing to register; all portal handling runs on the server.
     */
    @Override
    public void onInitializeClient() {
        // No client-side rendering or keybinds.
    }
}
