/*
 * Rebuilds whole messages from a stream of fragments and publishes each one through a shared
 * PublishSubject. Callers push fragments in arrival order through enqueueFragment. An initial
 * fragment sets the expected length and starts a buffer, and continuation fragments must follow
 * with sequence numbers counting up from 0. Once the buffer reaches the expected length, the
 * message is emitted and the state is cleared. A broken rule throws and drops the partial message,
 * so the next message must begin with a fresh initial fragment.
 */
package com.mellarel.security.mobileaccess;

import java.io.ByteArrayOutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

/**
 * Reassembles fragments framed as {@link FidoU2fFragmenter} makes them; hot, it emits each whole message.
 * An empty fragment carries nothing and is skipped.
 */
class FidoU2fDefragmenter extends Observable<byte[]> {
    private final PublishSubject<byte[]> mMessages;
    private final int mMaxFragmentSize;
    /**
     * Null between messages; non-null while a message is partly assembled.
     */
    private ByteArrayOutputStream mMessage;
    private int mExpectedLength;
    private int mNextSequence;

    private FidoU2fDefragmenter(final PublishSubject<byte[]> messages, int maxFragmentSize) {
        super(new OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {
                // Subscribers attach straight to the subject, so they only receive messages
                // completed after they subscribe.
                messages.unsafeSubscribe(subscriber);
            }
        });
        mMessages = messages;
        mMaxFragmentSize = maxFragmentSize;
    }

    static FidoU2fDefragmenter create(int maxFragmentSize) {
        return new FidoU2fDefragmenter(PublishSubject.<byte[]>create(), maxFragmentSize);
    }

    /** On an invalid fragment the message being reassembled is dropped. */
    void enqueueFragment(byte[] fragment) throws FrameInvalidFragmentsException {
        if (fragment.length == 0) {
            return;
        }
        if (fragment.length > mMaxFragmentSize) {
            fail("Fragment of " + fragment.length + " bytes exceeds " + mMaxFragmentSize);
        }
        final int offset;
        if (fragment[0] == FidoU2fFragmenter.CMD_MSG) {
            if (mMessage != null) {
                fail("Initial fragment while a message is incomplete");
            }
            if (fragment.length < FidoU2fFragmenter.INITIAL_HEADER_LENGTH) {
                fail("Initial fragment too short");
            }
            // The length is bytes 1 and 2, big-endian: bytes 0x01 and 0x2C give 300.
            mExpectedLength = ((fragment[1] & 0xFF) << 8) | (fragment[2] & 0xFF);
            mMessage = new ByteArrayOutputStream(mExpectedLength);
            mNextSequence = 0;
            offset = FidoU2fFragmenter.INITIAL_HEADER_LENGTH;
        } else {
            if (mMessage == null) {
                fail("Continuation fragment without an initial fragment");
            }
            if (fragment[0] != mNextSequence) {
                fail("Fragment sequence " + fragment[0] + ", expected " + mNextSequence);
            }
            // Wraps within seven bits, so after 0x7F the next expected sequence is 0.
            mNextSequence = (mNextSequence + 1) & 0x7F;
            offset = 1;
        }
        // Counts only the payload after the header; a fragment that overshoots the expected length
        // is rejected rather than trimmed.
        if (mMessage.size() + fragment.length - offset > mExpectedLength) {
            fail("Fragments exceed the message length " + mExpectedLength);
        }
        mMessage.write(fragment, offset, fragment.length - offset);
        if (mMessage.size() == mExpectedLength) {
            final byte[] message = mMessage.toByteArray();
            // Cleared before emitting, so the next initial fragment is accepted.
            mMessage = null;
            mMessages.onNext(message);
        }
    }

    /**
     * Always throws, so each check above stops before any state is touched.
     */
    private void fail(String message) throws FrameInvalidFragmentsException {
        mMessage = null;
        throw new FrameInvalidFragmentsException(message);
    }
}
