// Part of the stand-in server (stubs/): ProtocolLib's PacketType, the packet kinds the plugin listens for.
package com.comphenix.protocol;

/**
 * Only a name; ProtocolLib's also carries protocol and direction.
 */
public class PacketType {
    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Play {
        public static class Client {
            public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY");
            public static final PacketType BLOCK_DIG = new PacketType("BLOCK_DIG");
        }

        public static class Server {
            public static final PacketType ENTITY_STATUS = new PacketType("ENTITY_STATUS");
            public static final PacketType ENTITY_VELOCITY = new PacketType("ENTITY_VELOCITY");
            public static final PacketType ENTITY_EFFECT = new PacketType("ENTITY_EFFECT");
            public static final PacketType ENTITY = new PacketType("ENTITY");
            public static final PacketType ENTITY_METADATA = new PacketType("ENTITY_METADATA");
        }
    }
}
