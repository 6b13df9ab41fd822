// Part of the stand-in server (stubs/): ProtocolLib's ProtocolLibrary, the way to its one ProtocolManager.
package com.comphenix.protocol;

public final class ProtocolLibrary {
    private static final ProtocolManager manager = new ProtocolManager();

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return manager;
    }
}
