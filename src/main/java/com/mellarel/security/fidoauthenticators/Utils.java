/*
 * Protects stored key handles and registration counters with two AndroidKeyStore keys, each
 * fetched or created by alias: an AES-CBC key and an HMAC-SHA256 key. encrypt produces IV ‖
 * ciphertext ‖ MAC, and decryptKeyHandle reverses it, rejecting any handle whose MAC fails before
 * the cipher runs; getDecryptedKeyAndUsernames applies that to an array. Counter packets are an
 * 8-byte big-endian count followed by its MAC; getRegistrationCountPacket issues them and
 * verifyAndReturnRegistrationCount reads them back.
 */
package com.mellarel.security.fidoauthenticators;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Key handle and counter protection with two keys kept in AndroidKeyStore: an AES key encrypts key handles
 * and an HMAC-SHA256 key authenticates them (encrypt-then-MAC) and the registration count packets.
 */
final class Utils {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String HMAC = "HmacSHA256";
    private static final int IV_LENGTH = 16;
    /**
     * HMAC-SHA256 output length; both the packet layout and the key handle layout end in a MAC of
     * this size.
     */
    private static final int MAC_LENGTH = 32;

    private Utils() {
    }

    static SecretKey getHmacKey(String alias) throws Exception {
        return getOrCreateKey(alias, HMAC, new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).build());
    }

    static SecretKey getKeyHandleEncryptorKey(String alias) throws Exception {
        return getOrCreateKey(alias, KeyProperties.KEY_ALGORITHM_AES,
                new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
    }

    private static SecretKey getOrCreateKey(String alias, String algorithm, KeyGenParameterSpec spec) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // AndroidKeyStore needs load(null) before use; it takes no stream or password.
        keyStore.load(null);
        final Key key = keyStore.getKey(alias, null);
        // A missing alias gives null, so the first call for an alias generates the key, which the
        // provider stores under that alias for later calls.
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        final KeyGenerator generator = KeyGenerator.getInstance(algorithm, KEY_STORE);
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * A registration count packet is base64url(count UINT64 ‖ HMAC(count UINT64)). Returns the count, or -1
     * when the packet is not authentic.
     */
    static long verifyAndReturnRegistrationCount(SecretKey hmacKey, String packet) {
        try {
            final byte[] bytes = Base64.decodeBase64UrlSafe(packet);
            // copyOf zero-pads a short buffer, so a truncated packet still reaches the length
            // check below, which requires exactly 8 + 32 = 40 bytes.
            final byte[] count = Arrays.copyOf(bytes, 8);
            if (bytes.length != 8 + MAC_LENGTH || !MessageDigest.isEqual(mac(hmacKey, count), Arrays.copyOfRange(bytes, 8, bytes.length))) {
                return -1;
            }
            // ByteBuffer reads big-endian, matching how getRegistrationCountPacket writes the
            // count.
            return ByteBuffer.wrap(count).getLong();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The packet that the next registration presents: count + 1. Null on failure. */
    static String getRegistrationCountPacket(long count, SecretKey hmacKey) {
        try {
            // The packet carries the next count: for count 5 it holds 6 followed by the HMAC of
            // those 8 bytes.
            final byte[] next = ByteBuffer.allocate(8).putLong(count + 1).array();
            return Base64.encodeBase64UrlSafe(ByteBuffer.allocate(8 + MAC_LENGTH).put(next).put(mac(hmacKey, next)).array());
        } catch (Exception e) {
            return null;
        }
    }

    /** The IV comes from the cipher: AndroidKeyStore keys do not take one from the caller. */
    static EncryptedKeyHandle encrypt(byte[] plain, SecretKey aesKey, String transformation, SecretKey hmacKey) throws Exception {
        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        // The IV goes first so decryptKeyHandle can take it back as the first 16 bytes; the MAC
        // covers IV and ciphertext together.
        final byte[] ivAndCiphertext = concat(cipher.getIV(), cipher.doFinal(plain));
        return new EncryptedKeyHandle(concat(ivAndCiphertext, mac(hmacKey, ivAndCiphertext)));
    }

    /** Checks the MAC before decrypting. */
    static FidoASMUnwrappedKeyHandle decryptKeyHandle(FidoASMPersistenceKeyHandle keyHandle, SecretKey aesKey, String transformation, SecretKey hmacKey) throws Exception {
        final byte[] bytes = Base64.decodeBase64UrlSafe(keyHandle.keyHandle);
        // The last 32 bytes are the MAC; a decoded handle shorter than that makes copyOf throw.
        final byte[] ivAndCiphertext = Arrays.copyOf(bytes, bytes.length - MAC_LENGTH);
        if (!MessageDigest.isEqual(mac(hmacKey, ivAndCiphertext), Arrays.copyOfRange(bytes, ivAndCiphertext.length, bytes.length))) {
            throw new AuthenticatorException("Key handle not authentic", null);
        }
        final Cipher cipher = Cipher.getInstance(transformation);
        // For an 80-byte handle, 48 bytes are IV and ciphertext: bytes 0 to 15 form the IV and
        // bytes 16 to 47 are decrypted.
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(ivAndCiphertext, 0, IV_LENGTH));
        return FidoASMUnwrappedKeyHandle.fromBytePacket(cipher.doFinal(ivAndCiphertext, IV_LENGTH, ivAndCiphertext.length - IV_LENGTH));
    }

    /**
     * Decrypts every handle to pair its KeyID with the username inside; if one handle fails its
     * MAC, the method throws and no array is returned.
     */
    static KeyIDAndUsername[] getDecryptedKeyAndUsernames(FidoASMPersistenceKeyHandle[] keyHandles, SecretKey aesKey, String transformation, SecretKey hmacKey) throws Exception {
        final KeyIDAndUsername[] result = new KeyIDAndUsername[keyHandles.length];
        for (int i = 0; i < keyHandles.length; i++) {
            result[i] = new KeyIDAndUsername(keyHandles[i].keyID, decryptKeyHandle(keyHandles[i], aesKey, transformation, hmacKey).getUsername());
        }
        return result;
    }

    private static byte[] mac(SecretKey hmacKey, byte[] data) throws Exception {
        final Mac mac = Mac.getInstance(HMAC);
        mac.init(hmacKey);
        return mac.doFinal(data);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
    }
}
