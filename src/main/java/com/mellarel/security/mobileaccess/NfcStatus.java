/*
 * Reports whether the phone has an NFC adapter and whether it is switched on, asking the default
 * adapter anew on each call.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.nfc.NfcAdapter;

class NfcStatus {
    private final Context mContext;

    NfcStatus(Context context) {
        mContext = context;
    }

    boolean isNfcCapable() {
        return NfcAdapter.getDefaultAdapter(mContext) != null;
    }

    boolean isNfcCapableAndEnabled() {
        // With no adapter the phone is not capable, so isEnabled is asked only of a present
        // adapter.
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mContext);
        return adapter != null && adapter.isEnabled();
    }
}
