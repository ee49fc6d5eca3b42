package com.mellarel.security.fidoauthenticators;

/** One stored registration: the values of {@link FidoASMPersistence#addRegistration}, as stored. */
public class FidoASMPersistenceAppRegistration {
    public final String username;
    public final String accountName;
    public final String appId;
    public final String facetId;
    /** The encrypted key handle, base64url. */
    public final String keyHandle;

    public FidoASMPersistenceAppRegistration(String username, String accountName, String appId, String facetId, String keyHandle) {
        this.username = username;
        this.accountName = accountName;
        this.appId = appId;
        this.facetId = facetId;
        this.keyHandle = keyHandle;
    }
}
