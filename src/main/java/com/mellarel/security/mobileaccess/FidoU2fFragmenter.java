package com.mellarel.security.mobileaccess;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Splits a message into fragments of at most maxFragmentSize bytes, in the FIDO U2F BLE framing: the first
 * fragment is CMD (0x83, MSG) + the message length (UINT16 big-endian) + data; each further fragment is a
 * sequence number (0x00 to 0x7F, wrapping) + data. A message is at most 65535 bytes. Other bytes that a
 * transport sends unframed must not start with 0x00 to 0x7F or with 0x83.
 */
class FidoU2fFragmenter {
    static final byte CMD_MSG = (byte) 0x83;
    static final int INITIAL_HEADER_LENGTH = 3;
    static final int MAX_MESSAGE_LENGTH = 0xFFFF;

    private final int mMaxFragmentSize;

    FidoU2fFragmenter(int maxFragmentSize) {
        mMaxFragmentSize = maxFragmentSize;
    }

    Collection<byte[]> getFragmentedFrames(byte[] message) {
        final Collection<byte[]> frames = new ArrayList<>();
        appendFragmentedFrames(message, frames);
        return frames;
    }

    void appendFragmentedFrames(byte[] message, Collection<byte[]> out) {
        if (message.length > MAX_MESSAGE_LENGTH) {
            throw new IllegalArgumentException("Message of " + message.length + " bytes is too long to frame");
        }
        int offset = Math.min(message.length, mMaxFragmentSize - INITIAL_HEADER_LENGTH);
        final byte[] first = new byte[INITIAL_HEADER_LENGTH + offset];
        first[0] = CMD_MSG;
        first[1] = (byte) (message.length >> 8);
        first[2] = (byte) message.length;
        System.arraycopy(message, 0, first, INITIAL_HEADER_LENGTH, offset);
        out.add(first);

        int sequence = 0;
        while (offset < message.length) {
            final int length = Math.min(message.length - offset, mMaxFragmentSize - 1);
            final byte[] fragment = new byte[1 + length];
            fragment[0] = (byte) sequence;
            System.arraycopy(message, offset, fragment, 1, length);
            out.add(fragment);
            offset += length;
            sequence = (sequence + 1) & 0x7F;
        }
    }
}
