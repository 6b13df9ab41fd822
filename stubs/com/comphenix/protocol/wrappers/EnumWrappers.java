// Part of the stand-in server (stubs/): ProtocolLib's EnumWrappers, here only EntityUseAction.
package com.comphenix.protocol.wrappers;

public class EnumWrappers {
    public enum EntityUseAction {
        INTERACT, ATTACK, INTERACT_AT
    }
}
