/*
 * Creates or loads an EC P-256 key pair in the Android Keystore, stored under a name derived from
 * the key ID, and uses it to sign FIDO UAF registration and authentication assertions. The
 * constructor chooses the path: "Reg" replaces any stored key with a new one, and "Auth" reads the
 * stored one. Both paths initialize the single Signature for signing with that private key.
 * register and authenticate wrap FidoAssertionBuilder in cold Observables, so nothing is built or
 * signed until something subscribes, and both sign with that same Signature. deregister deletes
 * the keystore entry, and the static helpers compute the facet ID and the key ID that getKeyName
 * later reverses.
 */
package com.mellarel.security.fidoauthenticators;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.mellarel.sb.FatalError;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;

/**
 * Generates key pair and signature to make a Fido assertion from a UAF registration request.
 * Signs the assertion with the generated signature and note the key pair is stored within the
 * device key store for future authentication. Alternatively, the private/public key pair will
 * be recovered from the key store to generate a signed Fido authentication assertion from a
 * UAF authentication request.
 */
class FidoEngine {
    private static final Logger LOG = LoggerFactory.getLogger(FidoEngine.class);
    /**
     * Initialized for signing once, in the constructor. getSignature hands out this same instance,
     * and register and authenticate sign with it, so all three share its state.
     */
    private final Signature signature;
    private final FidoAuthenticatorParams mAuthenticatorParams;
    private final String mFinalChallengeParams;
    /**
     * Base64 URL-safe key ID in the form generateKeyID produces. It goes into assertions
     * unchanged, and its decoded form names the keystore alias.
     */
    private final byte[] mKeyID;
    /**
     * Holds the pair the constructor created or loaded. Its public half is what register puts into
     * the registration assertion.
     */
    KeyPair mKeyPair;
    final Context context;
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS7Padding";

    /**
     * Keystore work runs synchronously here, so the key exists before any Observable is created. A
     * keystore failure surfaces as a GeneralSecurityException from the constructor itself.
     */
    FidoEngine(Context context, FidoAuthenticatorParams authenticatorParams, String finalChallengeParams, byte[] keyID, String regOrAuth) throws GeneralSecurityException {
        this.context = context;
        mAuthenticatorParams = authenticatorParams;
        mFinalChallengeParams = finalChallengeParams;
        mKeyID = keyID;

        try {
            // A missing SHA256withECDSA provider is treated as unrecoverable: the checked
            // exception becomes a FatalError, so construction never continues without a Signature.
            signature = Signature.getInstance("SHA256withECDSA");
        } catch (NoSuchAlgorithmException e) {
            throw new FatalError("We only support SHA256withECDSA");
        }

        // The comparison is exact and case-sensitive. "Reg" generates a fresh key under
        // getKeyName() and deletes any earlier one. "Auth" needs the key to exist already and
        // throws GeneralSecurityException from loadKeyPair otherwise.
        if (regOrAuth.equals("Reg")) {
            mKeyPair = generateKeyPair(context, getKeyName(), authenticatorParams.isKeyEncryptionRequired, authenticatorParams.isUserAuthenticationRequired);
            signature.initSign(mKeyPair.getPrivate());
        } else if (regOrAuth.equals("Auth")) {
            mKeyPair = loadKeyPair(getKeyName());
            signature.initSign(mKeyPair.getPrivate());
        }
    }

    public Signature getSignature() {
        return this.signature;
    }

    Observable<String> register(final long registrationCount) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The assertion is built only when the Observable is subscribed. The generated
                // public key and registrationCount go into it, and any signing or builder failure
                // is delivered as onError wrapped in AuthenticatorException rather than thrown.
                try {
                    subscriber.onNext(FidoAssertionBuilder.buildRegAssertion(
                            mAuthenticatorParams.aaid,
                            mAuthenticatorParams.version,
                            mAuthenticatorParams.authenticationAlgorithm,
                            mAuthenticatorParams.publicKeyEncoding,
                            mFinalChallengeParams,
                            mKeyID,
                            mKeyPair.getPublic(),
                            signature,
                            registrationCount
                    ));
                    subscriber.onCompleted();
                } catch (GeneralSecurityException | FidoAuthenticationException e) {
                    subscriber.onError(new AuthenticatorException("Registration failed", e));
                }
            }
        });
    }

    /**
     * The alias from getKeyName is removed only when this Observable runs, and any keystore
     * failure arrives as onError.
     */
    Observable<Void> deregister() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    deleteEntry(getKeyName());
                    subscriber.onNext(null); // error used to signify failure, so null ok. Void => null only value.
                    subscriber.onCompleted();
                } catch (GeneralSecurityException e) {
                    subscriber.onError(new AuthenticatorException("Deregister failed", e));
                }
            }
        });
    }

    Observable<String> authenticate(final long signCount) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Same shape as register but without the public key. signCount is the counter the
                // caller has already incremented and persisted before the user was prompted.
                try {
                    subscriber.onNext(FidoAssertionBuilder.buildAuthAssertion(
                            mAuthenticatorParams.aaid,
                            mAuthenticatorParams.version,
                            mAuthenticatorParams.authenticationAlgorithm,
                            mFinalChallengeParams,
                            mKeyID,
                            signature,
                            signCount
                    ));
                    subscriber.onCompleted();
                } catch (GeneralSecurityException | FidoAuthenticationException e) {
                    subscriber.onError(new AuthenticatorException("Authentication failed", e));
                }
            }
        });
    }

    /*
     * Decode KeyID from Base64 URL safe to bytes to get the key name otherwise if the keyID is not encoded in
     * Base64 URL safe format return keyID.
     */
    String getKeyName() {
        // Example: a keyID built by generateKeyID from "a", "b" and "c" is stored as "YWJj", and
        // the name returned is "abc". The constructor and deregister both call this method, so
        // they agree on the alias.
        try {
            return new String(Base64.decodeBase64UrlSafe(new String(mKeyID)));
        } catch (IllegalArgumentException e) {
            return new String(mKeyID);
        }
    }

    private static android.content.pm.Signature getApplicationSignature(Context context, String packageName) throws PackageManager.NameNotFoundException {
        final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

        // Only the first signing certificate is used, so an app with several certificates still
        // yields a single facet ID.
        return packageInfo.signatures[0];
    }

    static String getApplicationFacetId(Context context, String packageName) {
        if (packageName != null && context != null) {
            MessageDigest md = null;
            try {
                // The SHA-1 digest of that certificate is Base64-encoded without padding or line
                // breaks and appended to the android:apk-key-hash: prefix. An unknown package or
                // missing algorithm is rethrown as an unchecked RuntimeException.
                md = MessageDigest.getInstance("SHA1");
                md.update(getApplicationSignature(context, packageName).toByteArray());

                return "android:apk-key-hash:" + android.util.Base64.encodeToString(md.digest(), android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException | PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Unable to generate facetID.", e);
            }
        } else {
            // Fallback when no context or package name is given
            return "android:apk-key-hash:123908412098213490281390210391";
        }
    }

    static byte[] generateKeyID(String appID, String username, String authenticatorID) {
        // The three strings are joined with no separator, so the ID depends only on their
        // concatenation: "ab"+"c" and "a"+"bc" both give "abc".
        String keyIDCandidate = appID + username + authenticatorID;
        // The Base64 URL-safe text is kept as UTF-8 bytes, which is the form getKeyName decodes
        // back into the alias.
        return Base64.encodeBase64UrlSafe(keyIDCandidate.getBytes(FidoAssertionBuilder.UTF8)).getBytes(FidoAssertionBuilder.UTF8);
    }

    /*
        Create a KeyPair for an ECC SECP256R1-ECDSA-SHA256 signature algorithm and store it.
        Protect it with user authentication if requested.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static KeyPair generateKeyPair(Context context, String keyName, boolean keyEncryptionRequired, boolean userAuthenticationRequired) throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        try {
            // load(null) initializes the Android Keystore without a stream. Its IOException is
            // folded into GeneralSecurityException so callers handle a single checked type.
            keyStore.load(null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }

        // Removing any entry under this alias first means a new registration replaces the earlier
        // key instead of reusing it.
        keyStore.deleteEntry(keyName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // android M or higher
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

            // The key is limited to signing and verifying with SHA-256, which matches the
            // SHA256withECDSA Signature created in the constructor.
            KeyGenParameterSpec.Builder params =
                    new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_SHA256);
            if (userAuthenticationRequired) {
                // With this flag the Keystore will not let the private key sign until the user has
                // authenticated, so signing has to follow the fingerprint step.
                params.setUserAuthenticationRequired(true);
            }

            // Use StrongBox support on Android P if supported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
                // StrongBox is tried first on P and later when the device reports the feature. Any
                // failure from initialize or generateKeyPair clears the flag, and the code falls
                // through to the attempt below without StrongBox.
                params.setIsStrongBoxBacked(true);
                try {
                    keyPairGenerator.initialize(params.build());
                    return keyPairGenerator.generateKeyPair();
                } catch (Exception e) {
                    params.setIsStrongBoxBacked(false);
                }
            }

            keyPairGenerator.initialize(params.build());
            return keyPairGenerator.generateKeyPair();
        } else {
            // pre-android M
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            // Pre-M specs need a self-signed certificate. It is valid from now until 20 years
            // later, has serial 1, and its subject has CN set to the key name and OU set to the
            // package name.
            cal.add(Calendar.YEAR, 20);

            KeyPairGeneratorSpec.Builder specBuilder = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keyName)
                    .setKeyType("EC")
                    .setKeySize(256)
                    .setSubject(new X500Principal(String.format(Locale.US, "CN=%s, OU=%s", keyName, context.getPackageName())))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(date)
                    .setEndDate(cal.getTime());

            // keyEncryptionRequired is read only on this pre-M path.
            if (keyEncryptionRequired) {
                specBuilder.setEncryptionRequired();
            }
            KeyPairGeneratorSpec spec = specBuilder.build();

            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            kpGenerator.initialize(spec);
            return kpGenerator.generateKeyPair();
        }
    }

    static KeyPair loadKeyPair(String keyName) throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        try {
            keyStore.load(null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }

        // getEntry gives null for an unknown alias, and that null becomes a
        // GeneralSecurityException. An entry of another kind under the alias would fail the cast
        // with ClassCastException.
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyName, null);

        if (entry == null) {
            throw new GeneralSecurityException("Failed to load key");
        }

        PrivateKey privateKey = entry.getPrivateKey();
        // The Android Keystore keeps the public key inside the entry's certificate, so it is read
        // from there.
        PublicKey publicKey = entry.getCertificate().getPublicKey();
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Called only by deregister. It runs on whichever thread subscribes, and
     * FidoFingerprintAuthenticator moves that work to a new thread.
     */
    private static void deleteEntry(String keyName) throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        try {
            keyStore.load(null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }

        keyStore.deleteEntry(keyName);
    }
}
