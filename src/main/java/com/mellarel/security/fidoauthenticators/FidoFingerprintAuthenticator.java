/*
 * Runs FIDO UAF registration and authentication behind a fingerprint prompt, using a FidoEngine
 * for keystore signing and key handles encrypted and HMAC-protected for per-user state. Each flow
 * starts FidoUiHostActivity and asks a FidoFingerprintAuthenticationManager for a fingerprint. The
 * signing flows then sign on a new thread, and every flow delivers its result on the Android main
 * thread. A Ref carries the activity through the chain so that unsubscribing can finish it after
 * 200 ms. Registration checks a registration counter protected by HMAC and returns an encrypted
 * key handle holding the username. Authentication decrypts the stored handle, raises its sign
 * count and writes it back before prompting.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;
import android.os.Build;

import com.mellarel.sb.AndroidMainThreadScheduler;
import com.mellarel.security.mobileaccess.Clock;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

class FidoFingerprintAuthenticator {
    private static final Logger LOG = LoggerFactory.getLogger(FidoFingerprintAuthenticator.class);
    /**
     * Serves both as the AAID sent in assertions and as the suffix of both key aliases below.
     * Changing it makes the methods look up different keys from those that encrypted the stored
     * handles.
     */
    static final String AAID_STRING = "0041#A004";
    /**
     * Fixed parameters for every assertion this authenticator builds: ECDSA over P-256 with
     * SHA-256, a raw signature, and a raw X9.62 public key encoding.
     */
    static final FidoAuthenticatorParams authenticatorParams = new FidoAuthenticatorParams(
            AAID_STRING.getBytes(FidoAssertionBuilder.UTF8),
            (short) 1,
            FidoAuthenticationAlgorithm.ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW,
            FidoPublicKeyEncoding.ALG_KEY_ECC_X962_RAW,
            true,
            true
    );
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static final String KEYHANDLE_ENCRYPTOR_ALIAS = "KeyhandleEncryptor-" + AAID_STRING;
    private static final String HMAC_ALIAS = "HMAC-" + AAID_STRING;

    static Observable<FidoRegistrationAndMetadata> register(final FidoEngine engine, final TitleAndDescription titleAndDescription, final String username, final String HMACVerificationPacket) {
        final SecretKey HMACKey;
        final long registrationCount;
        try {
            // If the HMAC key cannot be obtained, an error Observable is returned at once instead
            // of register throwing.
            HMACKey = Utils.getHmacKey(HMAC_ALIAS);
        } catch (Exception e) {
            LOG.error("Failed to obtain HMAC key", e);
            return Observable.error(e);
        }

        // First, check if the regCounter passed to us is valid for use with the package (perform an HMAC verification)
        if (HMACVerificationPacket.equals("1")) {
            //Not encrypted is always 1
            registrationCount = 1;
        } else {
            // Otherwise, perform a check on the regCounter passed to us
            registrationCount = Utils.verifyAndReturnRegistrationCount(HMACKey, HMACVerificationPacket);
        }

        // Any count below 1 counts as a rejected packet. The literal "1" skips verification and
        // stands for the first registration.
        if (registrationCount < 1) {
            return Observable.error(new AuthenticatorException("HMAC verification failed!", null));
        }

        // Now we know that the reg counter passed to us is authentic, build the new registration count packet.
        final String newRegistrationCountPacket = Utils.getRegistrationCountPacket(registrationCount, HMACKey);

        // A null packet means Utils could not build it, and the flow stops before any UI appears.
        if (newRegistrationCountPacket == null) {
            return Observable.error(new AuthenticatorException("Failed to get HMAC verification packet!", null));
        }

        // This version check comes after the HMAC work, so on older devices the counter is
        // verified and a packet built before the error is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Observable.error(new FidoRegistrationException("Fingerprint registration requires Android 6.0 or higher"));
        }

        // Receives the activity once start emits it, so the unsubscribe action can finish the
        // activity even when the chain ends in error.
        final Ref<FidoUiHostActivity> hostActivity = new Ref<>(null);

        return FidoUiHostActivity.start(engine.context).flatMap(new Func1<FidoUiHostActivity, Observable<Void>>() {
            @Override
            public Observable<Void> call(FidoUiHostActivity activity) {
                hostActivity.set(activity);
                FidoFingerprintAuthenticationManager authenticationManager = new FidoFingerprintAuthenticationManager(activity, titleAndDescription.getTitle(), titleAndDescription.getDescription());
                if (!authenticationManager.canAuthenticate()) {
                    return Observable.error(new FidoRegistrationException("Fingerprint registration not available"));
                }
                // The prompt receives the engine's Signature, already initialized for signing.
                // engine.register is called only when this step emits, so signing never starts
                // before the fingerprint step succeeds.
                return authenticationManager.authenticate(engine.getSignature());
            }
        }).observeOn(Clock.wrap(Schedulers.newThread())).flatMap(new Func1<Void, Observable<String>>() {
            @Override
            public Observable<String> call(Void dummy) {
                // Keystore signing and key-handle encryption run on a fresh thread rather than on
                // the main thread.
                return engine.register(registrationCount);
            }
        }).map(new Func1<String, FidoRegistrationAndMetadata>() {
            @Override
            public FidoRegistrationAndMetadata call(String fidoRegData) {
                // Here the key handle records only the username. Its byte packet is encrypted with
                // the key-handle key and protected with the HMAC key.
                FidoASMUnwrappedKeyHandle fidoASMUnwrappedKeyHandle = new FidoASMUnwrappedKeyHandle(username);

                EncryptedKeyHandle encryptedKeyHandle;

                // Encrypt the new key handle
                try {
                    encryptedKeyHandle = Utils.encrypt(fidoASMUnwrappedKeyHandle.getBytePacket(), Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS), AES_TRANSFORMATION, HMACKey);
                } catch (Exception e) {
                    LOG.error("Failed to encrypt key handle", e);
                    // map cannot throw checked exceptions, so the failure is wrapped and delivered
                    // downstream as onError.
                    throw Exceptions.propagate(new AuthenticatorException("Failed to encrypt key handle", e));
                }

                // Return the fidoRegData, the encrypted key handle and the new registration count packet
                return new FidoRegistrationAndMetadata(fidoRegData, encryptedKeyHandle.getBase64UrlSafe(), newRegistrationCountPacket);
            }
        }).observeOn(Clock.wrap(AndroidMainThreadScheduler.instance())).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                FidoUiHostActivity activity = hostActivity.get();

                if (activity != null) {
                    // Runs on unsubscribe, which covers completion, error and cancellation, and
                    // closes the host activity after 200 ms rather than at once.
                    activity.finish(200 /* ms */);
                }
            }
        });
    }

    static Observable<String> authenticate(final FidoEngine engine, final FidoASMPersistenceKeyHandle fidoPersistenceKeyHandle, FidoASM fidoASM, final TitleAndDescription titleAndDescription, String userName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Observable.error(new FidoRegistrationException("Fingerprint authentication requires Android 6.0 or higher"));
        }

        final FidoASMUnwrappedKeyHandle finalUnwrappedKeyHandle;

        try {
            // Decryption needs both the key-handle key and the HMAC key. A handle that cannot be
            // decrypted returns an error before any UI is shown.
            finalUnwrappedKeyHandle = Utils.decryptKeyHandle(fidoPersistenceKeyHandle, Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS), AES_TRANSFORMATION, Utils.getHmacKey(HMAC_ALIAS));
        } catch (Exception e) {
            LOG.error("Failed to decrypt keyhandle!");
            return Observable.error(e);
        }

        // The sign count goes up by one before signing; for example, a stored 4 becomes 5, and 5
        // is the value the assertion carries.
        finalUnwrappedKeyHandle.incrementSignCount();

        final EncryptedKeyHandle encryptedKeyHandle;

        try {
            encryptedKeyHandle = getEncryptedKeyHandle(finalUnwrappedKeyHandle);
        } catch (Exception e) {
            LOG.error("Failed to encrypt key handle");

            return Observable.error(e);
        }

        // The re-encrypted handle is persisted before the prompt, so the stored count advances
        // even if the fingerprint step is cancelled or fails.
        fidoASM.updateKeyHandle(engine.context, AAID_STRING, userName, fidoPersistenceKeyHandle.keyID, encryptedKeyHandle.getBase64UrlSafe());

        final Ref<FidoUiHostActivity> hostActivity = new Ref<>(null);

        return FidoUiHostActivity.start(engine.context).flatMap(new Func1<FidoUiHostActivity, Observable<Void>>() {
            @Override
            public Observable<Void> call(FidoUiHostActivity activity) {
                hostActivity.set(activity);
                FidoFingerprintAuthenticationManager authenticationManager = new FidoFingerprintAuthenticationManager(activity, titleAndDescription.getTitle(), titleAndDescription.getDescription());
                if (!authenticationManager.canAuthenticate()) {
                    return Observable.error(new FidoAuthenticationException("Fingerprint authentication not available", FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED));
                }
                return authenticationManager.authenticate(engine.getSignature());
            }
        }).observeOn(Clock.wrap(Schedulers.newThread())).flatMap(new Func1<Void, Observable<String>>() {
            @Override
            public Observable<String> call(Void dummy) {
                // Passes the incremented count that was just persisted, so the stored counter and
                // the signed counter are equal.
                return engine.authenticate(finalUnwrappedKeyHandle.getSignCount());
            }
        }).observeOn(Clock.wrap(AndroidMainThreadScheduler.instance())).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                FidoUiHostActivity activity = hostActivity.get();

                if (activity != null) {
                    activity.finish(200 /* ms */);
                }

            }
        });
    }

    /**
     * A fingerprint check with no key or Signature involved. It calls the manager's authenticate()
     * without a Signature and emits once the user is confirmed.
     */
    static Observable<Void> authenticate(final Context context, final TitleAndDescription titleAndDescription) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Observable.error(new FidoRegistrationException("Fingerprint authentication requires Android 6.0 or higher"));
        }

        final Ref<FidoUiHostActivity> hostActivity = new Ref<>(null);

        return FidoUiHostActivity.start(context).flatMap(new Func1<FidoUiHostActivity, Observable<Void>>() {
            @Override
            public Observable<Void> call(FidoUiHostActivity activity) {
                hostActivity.set(activity);
                FidoFingerprintAuthenticationManager authenticationManager = new FidoFingerprintAuthenticationManager(activity, titleAndDescription.getTitle(), titleAndDescription.getDescription());
                if (!authenticationManager.canAuthenticate()) {
                    return Observable.error(new FidoAuthenticationException("Fingerprint authentication not available", FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED));
                }
                return authenticationManager.authenticate();
            }
        }).doOnNext(new Action1<Void>() {
            @Override
            public void call(Void dummy) {
                // On success the host activity is finished at once. The unsubscribe action below
                // may later call finish(200) on the same activity.
                FidoUiHostActivity activity = hostActivity.get();
                if (activity != null) {
                    activity.finish();
                }
            }
        }).observeOn(Clock.wrap(AndroidMainThreadScheduler.instance())).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                FidoUiHostActivity activity = hostActivity.get();

                if (activity != null) {
                    activity.finish(200 /* ms */);
                }

            }
        });
    }

    static Observable<Void> deregister(FidoEngine engine) {
        // Delete the key from the keystore on a new thread and deliver the result on the main thread
        return engine.deregister()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidMainThreadScheduler.instance());
    }

    public static EncryptedKeyHandle getEncryptedKeyHandle(FidoASMUnwrappedKeyHandle unwrappedKeyHandleWithUpdatedSignCount) throws Exception {
        // Encrypt the key handle's incremented sign count
        return Utils.encrypt(unwrappedKeyHandleWithUpdatedSignCount.getBytePacket(), Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS), AES_TRANSFORMATION, Utils.getHmacKey(HMAC_ALIAS));
    }

    /**
     * Decrypts a batch of stored handles with the same two keys to recover key IDs and usernames.
     * Any failure is thrown to the caller.
     */
    public static KeyIDAndUsername[] getDecryptedKeyAndUsernames(FidoASMPersistenceKeyHandle[] fidoASMPersistenceKeyHandles) throws Exception {
        return Utils.getDecryptedKeyAndUsernames(fidoASMPersistenceKeyHandles, Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS), AES_TRANSFORMATION, Utils.getHmacKey(HMAC_ALIAS));
    }
}
