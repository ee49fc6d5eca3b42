package com.mellarel.security.mobileaccess;

import java.nio.ByteBuffer;
import java.util.UUID;

class UuidUtils {
    private UuidUtils() {
    }

    /** The 16 bytes of the UUID, big-endian: the most significant half first. */
    static byte[] asBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
