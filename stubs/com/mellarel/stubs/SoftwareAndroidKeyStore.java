/*
 * Generated keys sit in one static map for the whole process, so every KeyStore instance of this
 * type sees them until install() clears it. The keys are plain software keys whose encodings can
 * be read, unlike the platform's keys.
 */
package com.mellarel.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the platform's "AndroidKeyStore" JCA provider, which Robolectric lacks: a software key store
 * kept in memory for the process, with the generators the FIDO code asks it for (EC P-256 key pairs from a
 * KeyGenParameterSpec, AES and HmacSHA256 secret keys), each storing its key under the spec's alias. Keys are
 * plain software keys, so signing, MACs and ciphers run in the JDK's providers; user authentication and
 * StrongBox settings are not enforced. {@link #install()} registers it (the tests, and Fingerprint.enrol).
 */
public final class SoftwareAndroidKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    public SoftwareAndroidKeyStore() {
        super(NAME, "1.0", "Software stand-in for AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyGenerator.HmacSHA256", HmacGenerator.class.getName());
    }

    /** Registers a fresh provider with an empty store, replacing one registered before. */
    public static void install() {
        ENTRIES.clear();
        Security.removeProvider(NAME);
        Security.addProvider(new SoftwareAndroidKeyStore());
    }

    private static String alias(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (!(spec instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            final KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            final KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            final Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the time of the call, not the key's creation time as the platform does.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The platform accepts imported keys through setEntry, but this store always throws.
            throw new UnsupportedOperationException("Keys are made by the generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Keys are made by the generators");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private String mAlias;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            mAlias = alias(params);
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec names the key");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // an earlier provider than this one (it is registered last)
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // The curve is always P-256, and any key size or curve in the KeyGenParameterSpec
                // is ignored, which the platform honours.
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                final KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(mAlias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Carries the public key, as the platform's self-signed certificate does. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey mPublicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            mPublicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return mPublicKey;
        }

        @Override
        public byte[] getEncoded() {
            // The platform's certificate encodes as a DER self-signed X.509 certificate. This one
            // gives only the public key's encoding, and both verify methods check nothing.
            return mPublicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "KeyCertificate{" + mPublicKey + "}";
        }
    }

    private abstract static class SecretGenerator extends KeyGeneratorSpi {
        private final String mAlgorithm;
        private String mAlias;

        SecretGenerator(String algorithm) {
            mAlgorithm = algorithm;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            mAlias = alias(params);
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec names the key");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec names the key");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The key is always 32 bytes whatever key size the spec sets, unlike the platform.
            final byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            final SecretKey key = new SecretKeySpec(bytes, mAlgorithm);
            ENTRIES.put(mAlias, new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }

    public static final class AesGenerator extends SecretGenerator {
        public AesGenerator() {
            super("AES");
        }
    }

    public static final class HmacGenerator extends SecretGenerator {
        public HmacGenerator() {
            super("HmacSHA256");
        }
    }
}
