/*
 * Assembles the two UAF assertions as nested TLV trees. Each builder fills a signed block from the
 * authenticator's values, the SHA-256 of the final challenge, the KeyID and the counters. It then
 * signs that block's serialized bytes with the caller's Signature, turns the DER signature into
 * raw r||s and base64url-encodes the outer TLV. The Signature must already be initialised for
 * signing, since update and sign are called on it directly.
 */
package com.mellarel.security.fidoauthenticators;

import com.mellarel.security.libtlv.Tlv;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

/**
 * Builds UAF V1 TLV assertions ("UAFV1TLV", FIDO UAF authenticator commands), base64url encoded. Integers
 * are little-endian; the signature is raw r||s and the public key raw X9.62 (0x04||X||Y), 32 bytes a
 * coordinate, for ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW and ALG_KEY_ECC_X962_RAW.
 */
public final class FidoAssertionBuilder {
    static final Charset UTF8 = StandardCharsets.UTF_8;

    /** UAF TLV tags (FIDO registry). */
    public static final int TAG_UAFV1_REG_ASSERTION = 0x3E01;
    public static final int TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
    public static final int TAG_UAFV1_KRD = 0x3E03;
    public static final int TAG_UAFV1_SIGNED_DATA = 0x3E04;
    public static final int TAG_SIGNATURE = 0x2E06;
    public static final int TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
    public static final int TAG_KEYID = 0x2E09;
    public static final int TAG_FINAL_CHALLENGE = 0x2E0A;
    public static final int TAG_AAID = 0x2E0B;
    public static final int TAG_PUB_KEY = 0x2E0C;
    public static final int TAG_COUNTERS = 0x2E0D;
    public static final int TAG_ASSERTION_INFO = 0x2E0E;
    public static final int TAG_AUTHENTICATOR_NONCE = 0x2E0F;
    public static final int TAG_TRANSACTION_CONTENT_HASH = 0x2E10;

    /** Tags as plain numbers, for parsing assertions with {@link Tlv#parse}. */
    public static final Tlv.TagResolver<Integer> TAGS = new Tlv.TagResolver<Integer>() {
        @Override
        public Integer resolve(int tagNumber) {
            return tagNumber;
        }
    };

    /**
     * P-256: each coordinate, and each of r and s, is 32 bytes.
     */
    private static final int COORDINATE_LENGTH = 32;
    private static final byte AUTHENTICATION_MODE_USER_VERIFIED = 0x01;

    private FidoAssertionBuilder() {
    }

    /**
     * REG_ASSERTION{KRD{AAID, ASSERTION_INFO(version, mode, algorithm, key encoding), FINAL_CHALLENGE, KEYID,
     * COUNTERS(sign count 0, registration count), PUB_KEY}, ATTESTATION_BASIC_SURROGATE{SIGNATURE over KRD}}.
     */
    static String buildRegAssertion(byte[] aaid, short version, FidoAuthenticationAlgorithm authenticationAlgorithm,
                                    FidoPublicKeyEncoding publicKeyEncoding, String finalChallengeParams, byte[] keyID,
                                    PublicKey publicKey, Signature signer, long regCount)
            throws GeneralSecurityException, FidoAuthenticationException {
        // ASSERTION_INFO is 7 bytes: version 2, mode 1, algorithm 2, key encoding 2. COUNTERS is 8
        // bytes: sign count 0, then the registration count cast to a 32-bit int. The public key
        // must be an EC key because of the cast.
        final Tlv<Integer> krd = constructed(TAG_UAFV1_KRD,
                primitive(TAG_AAID, aaid),
                primitive(TAG_ASSERTION_INFO, littleEndian(7).putShort(version).put(AUTHENTICATION_MODE_USER_VERIFIED)
                        .putShort((short) authenticationAlgorithm.value).putShort((short) publicKeyEncoding.value).array()),
                primitive(TAG_FINAL_CHALLENGE, sha256(finalChallengeParams)),
                primitive(TAG_KEYID, keyID),
                primitive(TAG_COUNTERS, littleEndian(8).putInt(0).putInt((int) regCount).array()),
                primitive(TAG_PUB_KEY, rawPublicKey((ECPublicKey) publicKey)));
        // The signature covers the whole serialized KRD, its tag and length included, and the same
        // KRD is then embedded unchanged beside it.
        return Base64.encodeBase64UrlSafe(constructed(TAG_UAFV1_REG_ASSERTION, krd,
                constructed(TAG_ATTESTATION_BASIC_SURROGATE, primitive(TAG_SIGNATURE, sign(signer, krd)))).serialize());
    }

    /**
     * AUTH_ASSERTION{SIGNED_DATA{AAID, ASSERTION_INFO(version, mode, algorithm), AUTHENTICATOR_NONCE,
     * FINAL_CHALLENGE, TRANSACTION_CONTENT_HASH (empty), KEYID, COUNTERS(sign count)}, SIGNATURE over SIGNED_DATA}.
     */
    static String buildAuthAssertion(byte[] aaid, short version, FidoAuthenticationAlgorithm authenticationAlgorithm,
                                     String finalChallengeParams, byte[] keyID, Signature signer, long signCount)
            throws GeneralSecurityException, FidoAuthenticationException {
        // 8 random bytes for each assertion, so repeated assertions over one challenge and counter
        // still differ.
        final byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        // Here ASSERTION_INFO is 5 bytes (no key encoding), COUNTERS is 4 bytes with only the sign
        // count, and the transaction content hash is present but empty.
        final Tlv<Integer> signedData = constructed(TAG_UAFV1_SIGNED_DATA,
                primitive(TAG_AAID, aaid),
                primitive(TAG_ASSERTION_INFO, littleEndian(5).putShort(version).put(AUTHENTICATION_MODE_USER_VERIFIED)
                        .putShort((short) authenticationAlgorithm.value).array()),
                primitive(TAG_AUTHENTICATOR_NONCE, nonce),
                primitive(TAG_FINAL_CHALLENGE, sha256(finalChallengeParams)),
                primitive(TAG_TRANSACTION_CONTENT_HASH, new byte[0]),
                primitive(TAG_KEYID, keyID),
                primitive(TAG_COUNTERS, littleEndian(4).putInt((int) signCount).array()));
        // The signature sits directly beside SIGNED_DATA, without the attestation wrapper that
        // registration uses.
        return Base64.encodeBase64UrlSafe(constructed(TAG_UAFV1_AUTH_ASSERTION, signedData,
                primitive(TAG_SIGNATURE, sign(signer, signedData))).serialize());
    }

    private static Tlv<Integer> primitive(int tag, byte[] value) {
        return Tlv.primitive(tag, tag, value);
    }

    @SafeVarargs
    private static Tlv<Integer> constructed(int tag, Tlv<Integer>... children) {
        return Tlv.constructed(tag, tag, Arrays.asList(children));
    }

    private static ByteBuffer littleEndian(int length) {
        // UAF integers are little-endian, unlike ByteBuffer's default. Callers size the buffer
        // exactly, since array() returns the whole backing array.
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        // Only this 32-byte digest of the challenge's UTF-8 text enters the assertion.
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8));
    }

    private static byte[] rawPublicKey(ECPublicKey publicKey) {
        // 65 bytes: 0x04, X, Y. Each coordinate is normalised because toByteArray may add a sign
        // byte or drop leading zeros.
        return ByteBuffer.allocate(1 + 2 * COORDINATE_LENGTH).put((byte) 0x04)
                .put(toCoordinate(publicKey.getW().getAffineX().toByteArray()))
                .put(toCoordinate(publicKey.getW().getAffineY().toByteArray())).array();
    }

    /** The signer's DER signature (SEQUENCE{INTEGER r, INTEGER s}) over the serialized TLV, as raw r||s. */
    private static byte[] sign(Signature signer, Tlv<Integer> data) throws GeneralSecurityException, FidoAuthenticationException {
        signer.update(data.serialize());
        final byte[] der = signer.sign();
        final ByteBuffer raw = ByteBuffer.allocate(2 * COORDINATE_LENGTH);
        // Skips the SEQUENCE header: 0x30 plus a short length byte gives offset 2, and a long-form
        // length adds as many bytes as its low 7 bits count. Typical output 30 44 02 20 <r> 02 20
        // <s> gives offset 2. Input not starting with 0x30 puts the offset at the end, so the
        // check below throws.
        int offset = der.length > 1 && der[0] == 0x30 ? ((der[1] & 0x80) != 0 ? 2 + (der[1] & 0x7F) : 2) : der.length;
        for (int i = 0; i < 2; i++) {
            // Each INTEGER needs a 0x02 tag, a length byte and that many bytes inside the array.
            if (offset + 2 > der.length || der[offset] != 0x02 || offset + 2 + der[offset + 1] > der.length) {
                throw new FidoAuthenticationException("Unexpected signature encoding", FidoASMStatusCode.UAF_ASM_STATUS_ERROR);
            }
            // A 33-byte r with a leading 0x00 (02 21 00 ...) is cut to 32 bytes by toCoordinate.
            raw.put(toCoordinate(Arrays.copyOfRange(der, offset + 2, offset + 2 + der[offset + 1])));
            // Moves past tag, length and value to the s INTEGER; in the example, from offset 2 to
            // 36.
            offset += 2 + der[offset + 1];
        }
        return raw.array();
    }

    /** A big-endian integer, left-padded or stripped of its sign byte to 32 bytes. */
    private static byte[] toCoordinate(byte[] value) {
        // Signum 1 makes the bytes an unsigned value, and toByteArray returns its minimal form,
        // with a 0x00 in front only when the top bit is set.
        final byte[] unsigned = new BigInteger(1, value).toByteArray();
        final byte[] result = new byte[COORDINATE_LENGTH];
        final int length = Math.min(unsigned.length, COORDINATE_LENGTH);
        // Copies the low-order bytes right-aligned: a 31-byte value lands at index 1 after one
        // zero, and a 33-byte value loses its leading sign byte.
        System.arraycopy(unsigned, unsigned.length - length, result, COORDINATE_LENGTH - length, length);
        return result;
    }
}
