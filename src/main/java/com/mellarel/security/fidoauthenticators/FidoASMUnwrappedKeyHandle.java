/*
 * Holds a key handle's sign counter and username and converts both to and from a byte packet; the
 * counter can be incremented in place before the packet is rebuilt.
 */
package com.mellarel.security.fidoauthenticators;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** A key handle in plain form: the sign counter (from 0) and the username. Packet: count UINT64 ‖ username UTF-8. */
class FidoASMUnwrappedKeyHandle {
    private final String mUsername;
    private long mSignCount;

    FidoASMUnwrappedKeyHandle(String username) {
        this(username, 0);
    }

    private FidoASMUnwrappedKeyHandle(String username, long signCount) {
        mUsername = username;
        mSignCount = signCount;
    }

    /**
     * Bytes 0 to 7 are the counter, read big-endian because that is ByteBuffer's default order; a
     * packet under 8 bytes throws.
     */
    static FidoASMUnwrappedKeyHandle fromBytePacket(byte[] packet) {
        return new FidoASMUnwrappedKeyHandle(new String(Arrays.copyOfRange(packet, 8, packet.length), FidoAssertionBuilder.UTF8),
                ByteBuffer.wrap(packet).getLong());
    }

    byte[] getBytePacket() {
        final byte[] username = mUsername.getBytes(FidoAssertionBuilder.UTF8);
        // For the username "bob" the packet is 8 + 3 = 11 bytes.
        return ByteBuffer.allocate(8 + username.length).putLong(mSignCount).put(username).array();
    }

    String getUsername() {
        return mUsername;
    }

    long getSignCount() {
        return mSignCount;
    }

    void incrementSignCount() {
        mSignCount++;
    }
}
