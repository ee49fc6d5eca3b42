package com.mellarel.security.mobileaccess;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The credentials stored on the phone, as the SDK's public MobileCredential. */
class MobileCredentialService {
    private final Database mDatabase;

    MobileCredentialService(Database database) {
        mDatabase = database;
    }

    boolean isCredentialRegisteredForFacilityId(int facilityId) {
        return ArrayUtils.contains(mDatabase.getRegisteredFacilityIds(), facilityId);
    }

    /** The credentials that are not revoked, newest first. */
    List<MobileCredential> getMobileCredentials() {
        final List<MobileCredential> credentials = new ArrayList<>();
        for (Database.MobileCredential stored : mDatabase.getMobileCredentials(MobileCredentialFilter.ACTIVE)) {
            credentials.add(new StoredMobileCredential(stored, !mDatabase.getFidoCredentials(stored.credentialId).isEmpty()));
        }
        return credentials;
    }

    /**
     * The id is the credential id in upper-case hex. A credential counts as second factor when a FIDO key is
     * stored for it, since the only authenticator verifies the user (fingerprint).
     */
    static final class StoredMobileCredential implements MobileCredential {
        private final Database.MobileCredential mStored;
        private final boolean mSecondFactor;

        StoredMobileCredential(Database.MobileCredential stored, boolean secondFactor) {
            mStored = stored;
            mSecondFactor = secondFactor;
        }

        @Override
        public String getId() {
            return Util.byteArrayToHexString(mStored.credentialId);
        }

        @Override
        public int getFacilityId() {
            return mStored.facilityId;
        }

        @Override
        public String getFacilityName() {
            return mStored.name;
        }

        @Override
        public boolean isSecondFactor() {
            return mSecondFactor;
        }

        @Override
        public Date getRegisteredDate() {
            return mStored.registrationDate;
        }

        @Override
        public URI getSessionUri() {
            return mStored.sessionUri;
        }
    }
}
