package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * The authenticator-specific module (UAF ASM): registers, authenticates with and deregisters the keys of
 * its authenticators, and keeps their key handles through {@link FidoASMPersistence}. Its one authenticator
 * is the fingerprint one (AAID 0041#A004). A key's UAF KeyID is base64url(appID + username + AAID).
 */
public class FidoASM {
    private static final Logger LOG = LoggerFactory.getLogger(FidoASM.class);
    public static final String FINGERPRINT_AAID = FidoFingerprintAuthenticator.AAID_STRING;

    private final Context mContext;
    private final FidoASMPersistence mPersistence;

    public FidoASM(Context context, FidoASMPersistence persistence) {
        mContext = context;
        mPersistence = persistence;
    }

    /** Whether the authenticator with this AAID verifies the user (a second factor). */
    public static boolean isUserVerifying(String aaid) {
        return FINGERPRINT_AAID.equals(aaid) && FidoFingerprintAuthenticator.authenticatorParams.isUserAuthenticationRequired;
    }

    /** Makes a new key for the username and appID; emits the base64url UAF registration assertion. */
    public Observable<String> register(final String appId, final String facetId, final String username,
                                       String finalChallengeParams, TitleAndDescription prompt) {
        final FidoEngine engine;
        try {
            engine = new FidoEngine(mContext, FidoFingerprintAuthenticator.authenticatorParams, finalChallengeParams,
                    FidoEngine.generateKeyID(appId, username, FINGERPRINT_AAID), "Reg");
        } catch (GeneralSecurityException e) {
            return Observable.error(new AuthenticatorException("Key generation failed", e));
        }
        final String count = mPersistence.getRegistrationCount(username);
        return FidoFingerprintAuthenticator.register(engine, prompt, username, count == null ? "1" : count)
                .map(new Func1<FidoRegistrationAndMetadata, String>() {
                    @Override
                    public String call(FidoRegistrationAndMetadata registration) {
                        mPersistence.addRegistration(username, username, appId, facetId, registration.getEncryptedKeyHandle());
                        mPersistence.setRegistrationCount(username, registration.getNewRegistrationCountPacket());
                        return registration.getFidoRegData();
                    }
                });
    }

    /**
     * Signs with the first of the KeyIDs that has a registration for the appID; emits the base64url UAF
     * authentication assertion.
     */
    public Observable<String> authenticate(String appId, List<String> keyIDs, String finalChallengeParams, TitleAndDescription prompt) {
        for (String keyID : keyIDs) {
            final String username = getUsername(appId, keyID);
            final FidoASMPersistenceAppRegistration[] registrations = username == null ? null : mPersistence.getRegistrations(username, appId);
            if (registrations == null || registrations.length == 0) {
                continue;
            }
            final FidoEngine engine;
            try {
                engine = new FidoEngine(mContext, FidoFingerprintAuthenticator.authenticatorParams, finalChallengeParams,
                        keyID.getBytes(FidoAssertionBuilder.UTF8), "Auth");
            } catch (GeneralSecurityException e) {
                LOG.error("FIDO key unusable", e);
                return Observable.error(new FidoAuthenticationException("Key unusable: " + e, FidoASMStatusCode.UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY));
            }
            // The latest registration holds the current key's handle.
            final FidoASMPersistenceKeyHandle keyHandle = new FidoASMPersistenceKeyHandle(keyID, registrations[registrations.length - 1].keyHandle);
            return FidoFingerprintAuthenticator.authenticate(engine, keyHandle, this, prompt, username);
        }
        return Observable.error(new FidoAuthenticationException("No registered key", FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED));
    }

    /** Deletes the key and its registration. */
    public void deregister(final String appId, String keyID) {
        final String username = getUsername(appId, keyID);
        if (username == null) {
            return;
        }
        mPersistence.deleteRegistration(username, username, appId, FINGERPRINT_AAID);
        try {
            FidoFingerprintAuthenticator.deregister(new FidoEngine(mContext, FidoFingerprintAuthenticator.authenticatorParams, null,
                    keyID.getBytes(FidoAssertionBuilder.UTF8), "Dereg")).subscribe(new Action1<Void>() {
                @Override
                public void call(Void dummy) {
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    LOG.error("Failed to delete FIDO key", e);
                }
            });
        } catch (GeneralSecurityException e) {
            LOG.error("Failed to delete FIDO key", e);
        }
    }

    void updateKeyHandle(Context context, String aaid, String username, String keyID, String encryptedKeyHandleB64Url) {
        final String keyName = new String(Base64.decodeBase64UrlSafe(keyID), FidoAssertionBuilder.UTF8);
        mPersistence.updateKeyHandle(username, keyName.substring(0, keyName.length() - username.length() - aaid.length()), encryptedKeyHandleB64Url);
    }

    /** The username in a KeyID made for the appID, or null when the KeyID is not one. */
    private static String getUsername(String appId, String keyID) {
        try {
            final String keyName = new String(Base64.decodeBase64UrlSafe(keyID), FidoAssertionBuilder.UTF8);
            if (keyName.startsWith(appId) && keyName.endsWith(FINGERPRINT_AAID) && keyName.length() >= appId.length() + FINGERPRINT_AAID.length()) {
                return keyName.substring(appId.length(), keyName.length() - FINGERPRINT_AAID.length());
            }
        } catch (IllegalArgumentException e) {
            LOG.warn("KeyID {} is not base64url", keyID);
        }
        return null;
    }
}
