package com.mellarel.security.mobileaccess;

import android.nfc.cardemulation.HostApduService;
import android.os.Handler;
import android.os.Looper;

import com.mellarel.stubs.ReaderFrames;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.Robolectric;

/**
 * Stand-in for a door's NFC reader (a device: the reader in front of the phone's HCE service). Tapping the phone
 * brings it into the reader's field: the reader SELECTs the access AID F04D4F42494C45 at NfcBackgroundService (set
 * up as the platform binds it), then exchanges a command every POLL_INTERVAL_MS on the main looper while the phone
 * stays, at once while either side has more: each command carries the reader's next fragment (250-byte framing, as
 * ReaderFrames) in its data field or nothing (a poll), each answer the phone's next fragment and status. A transaction
 * opens with the configuration packet (facility id, door name, a fresh connection id, the two-factor flag), then the
 * protocol is spoken through the door, which verifies the phone and decides. Lifting the phone ends the field
 * (onDeactivated); tapping again SELECTs again: when the phone answers with its resume marker and this transaction's
 * connection id, the transaction goes on, else a new one starts. A transaction ends with the door's decision, the
 * phone's drop marker or a refusing status.
 */
public class SimulatedNfcReader {
    static final byte[] SELECT_AID = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x4D, 0x4F, 0x42, 0x49, 0x4C, 0x45, 0x00};
    private static final byte[] EXCHANGE = {(byte) 0x80, 0x10, 0x00, 0x00};
    private static final byte DROP_CONNECTION = (byte) 0xF0;
    private static final byte RESUME_CONNECTION = (byte) 0xF1;
    static final long POLL_INTERVAL_MS = 20;

    private final SimulatedReader mDoor;
    private final int mFacilityId;
    private final String mDoorName;
    private final boolean mTwoFactor;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ReaderFrames mFrames = new ReaderFrames(250);
    private final ArrayDeque<byte[]> mOutgoing = new ArrayDeque<>();
    private final Runnable mExchange = new Runnable() {
        @Override
        public void run() {
            exchange();
        }
    };
    private NfcBackgroundService mPhone;
    /** The transaction in progress, else null. */
    private byte[] mConnectionId;
    private boolean mDecided;

    public SimulatedNfcReader(SimulatedReader door, int facilityId, String doorName, boolean twoFactor) {
        mDoor = door;
        mFacilityId = facilityId;
        mDoorName = doorName;
        mTwoFactor = twoFactor;
    }

    /** The phone comes into the field. */
    public void tap() {
        if (mPhone == null) {
            mPhone = Robolectric.setupService(NfcBackgroundService.class);
        }
        final byte[] answer = mPhone.processCommandApdu(SELECT_AID, null);
        if (!isOk(answer)) {
            mConnectionId = null;
            return;
        }
        final boolean resumed = mConnectionId != null && answer.length == mConnectionId.length + 3
                && answer[0] == RESUME_CONNECTION && Arrays.equals(Arrays.copyOfRange(answer, 1, answer.length - 2), mConnectionId);
        if (!resumed) {
            mConnectionId = new byte[4];
            new SecureRandom().nextBytes(mConnectionId);
            mDecided = false;
            mOutgoing.clear();
            mOutgoing.addAll(mFrames.split(FidoTag.create(FidoTag.NFC_CONFIG_PACKET,
                    FidoTag.create(FidoTag.NFC_FACILITY_ID, new byte[]{(byte) mFacilityId, (byte) (mFacilityId >> 8), (byte) (mFacilityId >> 16)}),
                    FidoTag.create(FidoTag.NFC_DOOR_NAME, mDoorName.getBytes(StandardCharsets.UTF_8)),
                    FidoTag.create(FidoTag.NFC_CONNECTION_ID, mConnectionId),
                    FidoTag.create(FidoTag.NFC_SECOND_FACTOR, new byte[]{(byte) (mTwoFactor ? 1 : 0)})).serialize()));
        }
        mHandler.post(mExchange);
    }

    /** The phone leaves the field. */
    public void lift() {
        mHandler.removeCallbacks(mExchange);
        if (mPhone != null) {
            mPhone.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        }
    }

    private void exchange() {
        final byte[] fragment = mOutgoing.poll();
        byte[] command = EXCHANGE;
        if (fragment != null) {
            command = Arrays.copyOf(EXCHANGE, EXCHANGE.length + 1 + fragment.length);
            command[EXCHANGE.length] = (byte) fragment.length;
            System.arraycopy(fragment, 0, command, EXCHANGE.length + 1, fragment.length);
        }
        final byte[] answer = mPhone.processCommandApdu(command, null);
        final byte[] body = Arrays.copyOf(answer, Math.max(0, answer.length - 2));
        if (!isOk(answer) || (body.length > 0 && body[0] == DROP_CONNECTION)) {
            mConnectionId = null;
            return;
        }
        final byte[] message = body.length > 0 && body[0] != RESUME_CONNECTION ? mFrames.add(body) : null;
        if (message != null) {
            for (byte[] reply : mDoor.receive(message)) {
                final FidoTag tag = FidoTag.parse(reply).getTag();
                mDecided |= tag == FidoTag.CUSTOM_ACCESS_DECISION || tag == FidoTag.CUSTOM_OVERRIDE_RESPONSE;
                mOutgoing.addAll(mFrames.split(reply));
            }
        }
        if (mDecided && mOutgoing.isEmpty()) {
            mConnectionId = null;
            return;
        }
        final boolean more = answer[answer.length - 2] == 0x61 || !mOutgoing.isEmpty();
        mHandler.postDelayed(mExchange, more ? 0 : POLL_INTERVAL_MS);
    }

    /** 90 00, or 61 xx: more to come. */
    private static boolean isOk(byte[] answer) {
        return answer.length >= 2 && (answer[answer.length - 2] == 0x61
                || (answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0));
    }
}
