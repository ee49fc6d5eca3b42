package com.mellarel.security.mobileaccess;

import android.content.Context;

import com.mellarel.stubs.SimulatedBleReader;

/**
 * Part of the door reader stand-ins, for the start: the doors of one site, each reader with its own table. BLE readers
 * "Front door" (grants the site's credentials; reader actions Arm and Gate) and "Back door" (denies them), and the
 * two-factor NFC reader "Side door" (grants). enrol gives them a credential that the access cloud registered for the
 * site, as the site's server does; they trust the app's facet ID and the cloud's appID.
 */
public class SimulatedSite {
    public final SimulatedBleReader front;
    public final SimulatedBleReader back;
    public final SimulatedNfcReader side;
    private final SimulatedReader mFront;
    private final SimulatedReader mBack;
    private final SimulatedReader mSide;

    public SimulatedSite(Context context, String appId, int facilityId) {
        final String facetId = Util.getApplicationFacetId(context);
        mFront = new SimulatedReader(appId, facetId, false);
        mFront.addAction((byte) 1, "Arm");
        mFront.addAction((byte) 12, "Gate");
        mBack = new SimulatedReader(appId, facetId, false);
        mSide = new SimulatedReader(appId, facetId, true);
        front = new SimulatedBleReader("AA:00:00:00:00:01", "Front door", facilityId, 10, 50, 80, false, false, mFront);
        back = new SimulatedBleReader("AA:00:00:00:00:02", "Back door", facilityId, 10, 50, 80, false, false, mBack);
        side = new SimulatedNfcReader(mSide, facilityId, "Side door", true);
    }

    /** The credential's registration (its id in hex, the UAF registration response and its challenge). */
    public void enrol(String credentialId, String uafRegistrationResponse, String challenge) throws Exception {
        final byte[] id = Util.hexStringToByteArray(credentialId);
        mFront.enrol(id, uafRegistrationResponse, challenge, true);
        mBack.enrol(id, uafRegistrationResponse, challenge, false);
        mSide.enrol(id, uafRegistrationResponse, challenge, true);
    }
}
