package com.mellarel.security.fidoauthenticators;

/** Where {@link FidoASM} keeps registrations and registration counts; the access SDK implements it over its database. */
public interface FidoASMPersistence {
    void addRegistration(String username, String accountName, String appId, String facetId, String keyHandle);

    void updateKeyHandle(String username, String appId, String keyHandle);

    void deleteRegistration(String username, String accountName, String appId, String fidoModelHash);

    /** The stored registration count packet, or null. */
    String getRegistrationCount(String username);

    void setRegistrationCount(String username, String registrationCount);

    FidoASMPersistenceAppRegistration[] getRegistrations(String username, String appId);
}
