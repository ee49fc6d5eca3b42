/*
 * Checks that a message cut into frames by FidoU2fFragmenter comes back whole from
 * FidoU2fDefragmenter, and that the defragmenter refuses frames that break the framing by throwing
 * FrameInvalidFragmentsException. A first frame carries a leading byte, a two-byte length and the
 * start of the message, as {0x83, 0, 2, 1, 2} carries the message {1, 2}. Frames are fed one at a
 * time through enqueueFragment, and completed messages are read from the list a subscriber fills.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import rx.functions.Action1;

/** U2F-style framing at the BLE (20) and NFC (250) fragment sizes. */
public class FidoU2fFramingTest {
    @Test
    public void messagesRoundTripAt20And250Bytes() throws Exception {
        for (int max : new int[]{20, 250}) {
            final FidoU2fDefragmenter defragmenter = FidoU2fDefragmenter.create(max);
            // One defragmenter per size serves every length in turn, so each message must leave it
            // ready for the next.
            final List<byte[]> received = received(defragmenter);
            // 3000 bytes at 20 a fragment take more than 128 continuations, so the sequence number wraps
            for (int length : new int[]{0, 1, max - 3, max - 2, 3000}) {
                final byte[] message = new byte[length];
                for (int i = 0; i < length; i++) {
                    // Bytes that differ from position to position, so a misplaced or dropped
                    // fragment changes the result.
                    message[i] = (byte) (i * 7);
                }
                final Collection<byte[]> frames = new FidoU2fFragmenter(max).getFragmentedFrames(message);
                assertEquals((byte) 0x83, frames.iterator().next()[0]);
                for (byte[] frame : frames) {
                    assertTrue(frame.length <= max);
                    defragmenter.enqueueFragment(frame);
                }
                // Each message is delivered as soon as its last frame is in.
                assertArrayEquals(message, received.remove(0));
            }
            assertTrue(received.isEmpty());
        }
    }

    @Test
    public void invalidFragmentsAreRefusedAndTheNextMessageStillArrives() throws Exception {
        final FidoU2fDefragmenter defragmenter = FidoU2fDefragmenter.create(20);
        final List<byte[]> received = received(defragmenter);
        // A first frame for a 30-byte message that carries only 2 bytes, so the message stays
        // open.
        final byte[] start = {(byte) 0x83, 0, 30, 1, 2};
        // A continuation with no message started.
        assertRefused(defragmenter, new byte[]{0, 1, 2});
        // 21 bytes, one over the fragment size.
        assertRefused(defragmenter, new byte[21]);
        defragmenter.enqueueFragment(start);
        // Sequence 1 where the first continuation must be 0; the refusal drops the open message,
        // which is why the same start is accepted next.
        assertRefused(defragmenter, new byte[]{1, 1, 2});
        defragmenter.enqueueFragment(start);
        // A second first frame while the 30-byte message is still open.
        assertRefused(defragmenter, start);
        defragmenter.enqueueFragment(new byte[]{(byte) 0x83, 0, 2, 1});
        // Two bytes where only one is missing, more than the stated length of 2.
        assertRefused(defragmenter, new byte[]{0, 2, 3});
        defragmenter.enqueueFragment(new byte[]{(byte) 0x83, 0, 2, 1, 2});
        // Only the last, complete message arrives; no refused or unfinished one is delivered.
        assertEquals(1, received.size());
        assertArrayEquals(new byte[]{1, 2}, received.get(0));
    }

    /**
     * Fails unless enqueueFragment throws FrameInvalidFragmentsException; any other exception
     * propagates.
     */
    private static void assertRefused(FidoU2fDefragmenter defragmenter, byte[] fragment) {
        try {
            defragmenter.enqueueFragment(fragment);
            fail("accepted " + java.util.Arrays.toString(fragment));
        } catch (FrameInvalidFragmentsException expected) {
            // refused
        }
    }

    /**
     * Messages land in the list in the order the defragmenter completes them.
     */
    private static List<byte[]> received(FidoU2fDefragmenter defragmenter) {
        final List<byte[]> received = new ArrayList<>();
        defragmenter.subscribe(new Action1<byte[]>() {
            @Override
            public void call(byte[] message) {
                received.add(message);
            }
        });
        return received;
    }
}
