package com.mellarel.security.mobileaccess;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HCE endpoint readers talk to over NFC, on the main thread. A reader selects the SDK's AID
 * (res/xml/apduservice.xml), which starts a connection or resumes the suspended one; every other command carries one
 * fragment in its data field (none: a poll). Each answer is the next queued fragment (possibly empty) and 90 00, or
 * 61 00 while more are queued; 6A 82 when automatic access is off, 69 85 for a command without a connection.
 */
public class NfcBackgroundService extends HostApduService {
    private static final Logger LOG = LoggerFactory.getLogger(NfcBackgroundService.class);

    /** Unframed markers in the outgoing queue; their first byte is neither a sequence (0x00-0x7F) nor a command (0x83). */
    static final byte[] DROP_CONNECTION = {(byte) 0xF0};
    static final byte RESUME_CONNECTION = (byte) 0xF1;

    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_MORE_DATA = {0x61, 0x00};
    private static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_CONDITIONS_NOT_SATISFIED = {0x69, (byte) 0x85};
    private static final byte INS_SELECT = (byte) 0xA4;

    /** The connection of the current tap; kept while it is suspended for a return to the reader. */
    private static DefaultNfcConnection sConnection;

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (apdu.length >= 2 && apdu[1] == INS_SELECT) {
            if (sConnection != null && sConnection.isSuspendable()) {
                sConnection.resume();
            } else {
                sConnection = ((DefaultMobileAccess) MobileAccessProvider.getInstance()).createNfcConnection();
                if (sConnection == null) {
                    return SW_NOT_FOUND;
                }
            }
        } else if (sConnection == null) {
            return SW_CONDITIONS_NOT_SATISFIED;
        } else if (apdu.length > 5) {
            sConnection.enqueueFragment(Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))));
        }
        final byte[] fragment = sConnection.getResponse();
        final byte[] status = sConnection.getFragmentQueueSize() > 0 ? SW_MORE_DATA : SW_OK;
        final byte[] response = Arrays.copyOf(fragment, fragment.length + 2);
        System.arraycopy(status, 0, response, fragment.length, 2);
        return response;
    }

    /** The field is lost: a connection waiting for the FIDO result is suspended until the phone returns, else it ends. */
    @Override
    public void onDeactivated(int reason) {
        LOG.debug("NFC deactivated ({})", reason);
        if (sConnection == null) {
            return;
        }
        if (sConnection.isSuspendable()) {
            sConnection.suspend();
        } else {
            sConnection.disconnect();
            sConnection = null;
        }
    }
}
