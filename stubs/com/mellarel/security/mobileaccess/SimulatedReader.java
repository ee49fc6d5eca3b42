package com.mellarel.security.mobileaccess;

import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder;
import com.mellarel.security.libtlv.Tlv;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a door reader's side of the authentication protocol (messages as {@link FidoTag} describes;
 * the transport, BLE or NFC, is the caller's). It keeps its own table: the credentials enrolled with their
 * FIDO public key, AAID, KeyID, last sign counter and whether this door grants them access, and the door's
 * reader actions. It answers the credential with a fresh challenge (or denies an unknown credential at once),
 * echoes pings, verifies the UAF authentication response (challenge with the credential and action bound in,
 * appID, facet ID, AAID, KeyID, final challenge hash, a rising counter, the ECDSA P-256 signature over the
 * signed data) and answers with its decision: access granted or denied, or for a reader action or
 * enumeration, the override response.
 */
public class SimulatedReader {
    private static final class Enrolment {
        byte[] aaid;
        byte[] keyId;
        PublicKey publicKey;
        boolean granted;
        long counter = -1;
    }

    private final String mAppId;
    private final String mTrustedFacetId;
    private final boolean mSecondFactorRequired;
    private final Map<String, Enrolment> mEnrolments = new HashMap<>();
    private final Map<Byte, String> mActions = new LinkedHashMap<>();
    private byte[] mCredentialId;
    private byte mActionId;
    private String mFacetId;
    private byte[] mChallenge;

    public SimulatedReader(String appId, String trustedFacetId, boolean secondFactorRequired) {
        mAppId = appId;
        mTrustedFacetId = trustedFacetId;
        mSecondFactorRequired = secondFactorRequired;
    }

    public void addAction(byte id, String name) {
        mActions.put(id, name);
    }

    /**
     * Enrols the key of a UAF RegistrationResponse for the credential, once its registration assertion
     * verifies: fcParams carries the expected challenge and this reader's appID, the final challenge hash
     * matches, and the surrogate attestation signature over the key registration data verifies with the
     * public key it carries. Returns that public key, or null when the registration does not verify.
     */
    public PublicKey enrol(byte[] credentialId, String uafRegistrationResponseJson, String expectedChallenge, boolean granted) throws Exception {
        final JSONObject response = new JSONArray(uafRegistrationResponseJson).getJSONObject(0);
        final String fcParams = response.getString("fcParams");
        final JSONObject finalChallenge = new JSONObject(new String(Util.decodeBase64UrlSafe(fcParams), StandardCharsets.UTF_8));
        final Tlv<Integer> registration = Tlv.parse(Util.decodeBase64UrlSafe(
                response.getJSONArray("assertions").getJSONObject(0).getString("assertion")), FidoAssertionBuilder.TAGS);
        final Tlv<Integer> krd = registration.get(FidoAssertionBuilder.TAG_UAFV1_KRD);
        final PublicKey publicKey = publicKey(krd.get(FidoAssertionBuilder.TAG_PUB_KEY).getValue());
        if (!finalChallenge.getString("challenge").equals(expectedChallenge) || !finalChallenge.getString("appID").equals(mAppId)
                || !Arrays.equals(krd.get(FidoAssertionBuilder.TAG_FINAL_CHALLENGE).getValue(), sha256(fcParams))
                || !verify(publicKey, krd, registration.get(FidoAssertionBuilder.TAG_ATTESTATION_BASIC_SURROGATE)
                .get(FidoAssertionBuilder.TAG_SIGNATURE).getValue())) {
            return null;
        }
        final Enrolment enrolment = new Enrolment();
        enrolment.aaid = krd.get(FidoAssertionBuilder.TAG_AAID).getValue();
        enrolment.keyId = krd.get(FidoAssertionBuilder.TAG_KEYID).getValue();
        enrolment.publicKey = publicKey;
        enrolment.granted = granted;
        mEnrolments.put(Util.byteArrayToHexString(credentialId), enrolment);
        return publicKey;
    }

    /** One whole message from the phone; returns the reader's replies, in order. */
    public List<byte[]> receive(byte[] message) {
        final Tlv<FidoTag> tlv = FidoTag.parse(message);
        if (tlv == null || tlv.getTag() == null) {
            return Collections.emptyList();
        }
        switch (tlv.getTag()) {
            case CUSTOM_READER_COMMAND:
                mCredentialId = tlv.get(FidoTag.CUSTOM_USER_ID).getValue();
                final Byte actionId = tlv.get(FidoTag.CUSTOM_ACTION_ID).getInt8(0);
                mActionId = actionId == null ? 0 : actionId;
                return Collections.emptyList();
            case CUSTOM_FIDO_FACET_ID_NO_NEWLINE:
                mFacetId = new String(tlv.getValue(), StandardCharsets.US_ASCII);
                if (mCredentialId == null || !mEnrolments.containsKey(Util.byteArrayToHexString(mCredentialId))) {
                    return reply(decision(false));
                }
                mChallenge = new byte[32];
                new SecureRandom().nextBytes(mChallenge);
                return reply(FidoTag.create(FidoTag.CUSTOM_FIDO_AUTH_REQUEST,
                        FidoTag.create(FidoTag.CUSTOM_FIDO_CHALLENGE, mChallenge),
                        FidoTag.create(FidoTag.CUSTOM_FIDO_APP_ID, mAppId.getBytes(StandardCharsets.UTF_8)),
                        FidoTag.create(FidoTag.CUSTOM_FIDO_SECOND_FACTOR_REQUIRED, new byte[]{(byte) (mSecondFactorRequired ? 1 : 0)})));
            case CUSTOM_PING:
                return reply(FidoTag.create(FidoTag.CUSTOM_PING_ECHO, tlv.getValue()));
            case CUSTOM_FIDO_AUTH_RESPONSE:
                return reply(decide(isAuthentic(tlv.getValue())));
            default:
                return Collections.emptyList();
        }
    }

    private Tlv<FidoTag> decide(boolean authentic) {
        final ReaderActionType type = ReaderActionType.fromId(mActionId);
        if (type == ReaderActionType.REQUEST_ACCESS) {
            return decision(authentic && mEnrolments.get(Util.byteArrayToHexString(mCredentialId)).granted);
        }
        final List<Tlv<FidoTag>> children = new ArrayList<>();
        final boolean succeeded = authentic && (type == ReaderActionType.ENUMERATE || mActions.containsKey(mActionId));
        children.add(FidoTag.create(FidoTag.CUSTOM_OVERRIDE_SUCCEEDED, new byte[]{(byte) (succeeded ? 1 : 0)}));
        if (succeeded && type == ReaderActionType.ENUMERATE) {
            for (Map.Entry<Byte, String> action : mActions.entrySet()) {
                children.add(FidoTag.create(FidoTag.CUSTOM_OVERRIDE_DETAIL,
                        FidoTag.create(FidoTag.CUSTOM_ACTION_ID, new byte[]{action.getKey()}),
                        FidoTag.create(FidoTag.CUSTOM_ACTION_NAME, action.getValue().getBytes(StandardCharsets.UTF_8))));
            }
        }
        return FidoTag.create(FidoTag.CUSTOM_OVERRIDE_RESPONSE, children.toArray(new Tlv[0]));
    }

    private static Tlv<FidoTag> decision(boolean granted) {
        return FidoTag.create(FidoTag.CUSTOM_ACCESS_DECISION, new byte[]{(byte) (granted
                ? AccessResult.AccessDecision.GRANTED : AccessResult.AccessDecision.DENIED).getValue()});
    }

    private boolean isAuthentic(byte[] responseJson) {
        try {
            final Enrolment enrolment = mEnrolments.get(Util.byteArrayToHexString(mCredentialId));
            final JSONObject response = new JSONArray(new String(responseJson, StandardCharsets.UTF_8)).getJSONObject(0);
            final String fcParams = response.getString("fcParams");
            final JSONObject finalChallenge = new JSONObject(new String(Util.decodeBase64UrlSafe(fcParams), StandardCharsets.UTF_8));
            final byte[] bound = ByteBuffer.allocate(mChallenge.length + mCredentialId.length + 1)
                    .put(mChallenge).put(mCredentialId).put(mActionId).array();
            final Tlv<Integer> assertion = Tlv.parse(Util.decodeBase64UrlSafe(
                    response.getJSONArray("assertions").getJSONObject(0).getString("assertion")), FidoAssertionBuilder.TAGS);
            final Tlv<Integer> signedData = assertion.get(FidoAssertionBuilder.TAG_UAFV1_SIGNED_DATA);
            final long counter = ByteBuffer.wrap(signedData.get(FidoAssertionBuilder.TAG_COUNTERS).getValue())
                    .order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            final boolean authentic = finalChallenge.getString("challenge").equals(Util.encodeBase64UrlSafe(bound))
                    && finalChallenge.getString("appID").equals(mAppId)
                    && finalChallenge.getString("facetID").equals(mFacetId) && mFacetId.equals(mTrustedFacetId)
                    && Arrays.equals(signedData.get(FidoAssertionBuilder.TAG_AAID).getValue(), enrolment.aaid)
                    && Arrays.equals(signedData.get(FidoAssertionBuilder.TAG_KEYID).getValue(), enrolment.keyId)
                    && Arrays.equals(signedData.get(FidoAssertionBuilder.TAG_FINAL_CHALLENGE).getValue(), sha256(fcParams))
                    && counter > enrolment.counter
                    && verify(enrolment.publicKey, signedData, assertion.get(FidoAssertionBuilder.TAG_SIGNATURE).getValue());
            if (authentic) {
                enrolment.counter = counter;
            }
            return authentic;
        } catch (Exception e) {
            return false;
        } finally {
            mChallenge = null;
        }
    }

    /** A registered key, raw X9.62 (04 ‖ X ‖ Y) on P-256. The access cloud stand-in reads keys with it too. */
    public static PublicKey publicKey(byte[] raw) throws Exception {
        final AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)), new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))),
                parameters.getParameterSpec(ECParameterSpec.class)));
    }

    /** ECDSA over the serialized TLV; the signature is raw r‖s. The access cloud stand-in verifies with it too. */
    public static boolean verify(PublicKey publicKey, Tlv<Integer> signed, byte[] rawSignature) throws Exception {
        final Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(publicKey);
        verifier.update(signed.serialize());
        return verifier.verify(rawSignature);
    }

    public static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<byte[]> reply(Tlv<FidoTag> message) {
        return Collections.singletonList(message.serialize());
    }
}
