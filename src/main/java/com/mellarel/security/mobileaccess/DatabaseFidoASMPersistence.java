package com.mellarel.security.mobileaccess;

import com.mellarel.security.fidoauthenticators.FidoASMPersistence;
import com.mellarel.security.fidoauthenticators.FidoASMPersistenceAppRegistration;

/** Keeps the FIDO ASM's registrations and counts in the SDK's database. */
class DatabaseFidoASMPersistence implements FidoASMPersistence {
    private final Database mDatabase;

    DatabaseFidoASMPersistence(Database database) {
        mDatabase = database;
    }

    @Override
    public void addRegistration(String username, String accountName, String appId, String facetId, String keyHandle) {
        mDatabase.addRegistration(username, accountName, appId, facetId, keyHandle);
    }

    @Override
    public void updateKeyHandle(String username, String appId, String keyHandle) {
        mDatabase.updateKeyHandle(username, appId, keyHandle);
    }

    @Override
    public void deleteRegistration(String username, String accountName, String appId, String fidoModelHash) {
        mDatabase.deleteRegistration(username, accountName, appId, fidoModelHash);
    }

    @Override
    public String getRegistrationCount(String username) {
        return mDatabase.getRegistrationCount(username);
    }

    @Override
    public void setRegistrationCount(String username, String registrationCount) {
        mDatabase.setRegistrationCount(username, registrationCount);
    }

    @Override
    public FidoASMPersistenceAppRegistration[] getRegistrations(String username, String appId) {
        return mDatabase.getRegistrations(username, appId);
    }
}
