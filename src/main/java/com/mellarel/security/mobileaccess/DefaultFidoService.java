/*
 * Connects the SDK's FidoService calls to the FidoASM authenticator layer and to the Database
 * credential table. Registration and authentication both read the first object of a UAF request
 * array and build a base64url final challenge from its appID, its challenge and this app's facet
 * ID. They pass that string to the ASM, and respond then wraps the ASM's assertion together with
 * the request's header and the same string, mapping ASM failures to FidoResult codes through
 * toFidoResult. Adding or deleting a credential changes the database first and then emits on a
 * shared subject, so subscribers can recheck hasCredentials. The static helpers build the
 * reader-side request and response and use no instance state.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;

import com.mellarel.security.fidoauthenticators.FidoASM;
import com.mellarel.security.fidoauthenticators.FidoAssertionBuilder;
import com.mellarel.security.fidoauthenticators.TitleAndDescription;
import com.mellarel.security.libtlv.Tlv;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * The FIDO UAF client over {@link FidoASM}: it turns UAF requests (from readers, through
 * {@link #generateAuthenticationRequest}, or from the access cloud) into final challenge parameters
 * (fcParams = base64url of {appID, challenge, facetID, channelBinding}), has the ASM sign them and answers
 * with the UAF response: [{header, fcParams, assertions: [{assertionScheme: "UAFV1TLV", assertion}]}].
 */
class DefaultFidoService implements FidoService {
    /**
     * Shown under the reader's name as the prompt for reader-initiated authentication.
     */
    private static final String PROMPT_DESCRIPTION = "Confirm with your fingerprint";

    private final Context mContext;
    private final Database mDatabase;
    private final FidoASM mFidoASM;
    /**
     * Carries only a signal, and the emitted value is null. A PublishSubject does not replay, so
     * only subscribers present at the moment of a change see it.
     */
    private final PublishSubject<Object> mCredentialAvailabilityChanged = PublishSubject.create();

    DefaultFidoService(Context context, Database database) {
        mContext = context;
        mDatabase = database;
        // The ASM is built on the same Context and Database as this service, so both see the same
        // stored credentials.
        mFidoASM = new FidoASM(context, database);
    }

    /**
     * The UAF AuthenticationRequest for a reader's CUSTOM_FIDO_AUTH_REQUEST (see {@link FidoTag}):
     * [{header: {upv, op: "Auth", appID}, challenge, policy: {accepted: [[{aaid: [..], keyIDs: [..]}] per credential]}}].
     * The challenge is base64url(the reader's challenge ‖ challengeBytes), so the signature covers the action.
     * A second factor is missing when the reader requires one and no credential's authenticator verifies the user.
     */
    static FidoJsonResult generateAuthenticationRequest(byte[] challengeTlv, byte[] challengeBytes, List<Database.FidoCredential> credentials) throws FidoParsingError {
        // A null parse result or any other top-level tag is rejected before any nested field is
        // read.
        final Tlv<FidoTag> request = FidoTag.parse(challengeTlv);
        if (request == null || request.getTag() != FidoTag.CUSTOM_FIDO_AUTH_REQUEST) {
            throw new FidoParsingError("Not a FIDO authentication request");
        }
        final byte[] challenge = request.get(FidoTag.CUSTOM_FIDO_CHALLENGE).getValue();
        final byte[] appId = request.get(FidoTag.CUSTOM_FIDO_APP_ID).getValue();
        // Both values must be present and nonempty, or the request is refused before any JSON is
        // built.
        if (challenge == null || challenge.length == 0 || appId == null || appId.length == 0) {
            throw new FidoParsingError("FIDO authentication request without a challenge or appID");
        }
        // Only a result equal to the byte 1 marks the second factor as required. Any other value,
        // including null, leaves the flag false, because Byte.equals returns false for it.
        final boolean isSecondFactorRequired = Byte.valueOf((byte) 1).equals(request.get(FidoTag.CUSTOM_FIDO_SECOND_FACTOR_REQUIRED).getInt8(0));
        // Worked example of the concatenation: a 16-byte reader challenge and 4 action bytes give
        // a 20-byte array, with the reader bytes at 0 to 15 and the action bytes at 16 to 19.
        final byte[] boundChallenge = new byte[challenge.length + challengeBytes.length];
        System.arraycopy(challenge, 0, boundChallenge, 0, challenge.length);
        System.arraycopy(challengeBytes, 0, boundChallenge, challenge.length, challengeBytes.length);
        try {
            final JSONArray accepted = new JSONArray();
            boolean isUserVerified = false;
            // Each credential becomes its own single-entry alternative in accepted, so the UAF
            // policy is met by any one of them. An empty list gives an empty accepted array and
            // leaves isUserVerified false.
            for (Database.FidoCredential credential : credentials) {
                final String aaid = new String(credential.aaid, StandardCharsets.UTF_8);
                // One user-verifying authenticator among all the credentials is enough to set the
                // flag.
                isUserVerified |= FidoASM.isUserVerifying(aaid);
                accepted.put(new JSONArray().put(new JSONObject()
                        .put("aaid", new JSONArray().put(aaid))
                        .put("keyIDs", new JSONArray().put(new String(credential.keyId, StandardCharsets.UTF_8)))));
            }
            // Declares UAF protocol version 1.0.
            final JSONObject header = new JSONObject()
                    .put("upv", new JSONObject().put("major", 1).put("minor", 0))
                    .put("op", "Auth")
                    .put("appID", new String(appId, StandardCharsets.UTF_8));
            final String json = new JSONArray().put(new JSONObject()
                    .put("header", header)
                    .put("challenge", Util.encodeBase64UrlSafe(boundChallenge))
                    .put("policy", new JSONObject().put("accepted", accepted))).toString();
            // Worked example: if a second factor is required and both credentials are
            // non-verifying, the flag is true; if one of them is verifying, the flag is false.
            return new FidoJsonResult(json, isSecondFactorRequired && !isUserVerified);
        } catch (JSONException e) {
            // The JSON failure is turned into the checked FidoParsingError, so callers handle a
            // single error type.
            throw new FidoParsingError("Cannot build the UAF request", e);
        }
    }

    /** The CUSTOM_FIDO_AUTH_RESPONSE value: the UAF AuthenticationResponse JSON in UTF-8. */
    static byte[] authenticationResponseJsonToByteArray(String json) {
        return json.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] findCredentialToUse(int facilityId) {
        // Answered from the database by facility ID.
        return mDatabase.findMobileCredentialToUse(facilityId);
    }

    @Override
    public List<Database.FidoCredential> getCredentials(byte[] credentialId) {
        return mDatabase.getFidoCredentials(credentialId);
    }

    @Override
    public Observable<String> authenticateForReader(String uafAuthenticationRequestJson, int facilityId, Reader reader) {
        // The facility ID is not used here; only the reader's name reaches the prompt.
        return authenticate(uafAuthenticationRequestJson, new TitleAndDescription(reader.getName(), PROMPT_DESCRIPTION));
    }

    @Override
    public boolean hasCredentials() {
        return mDatabase.containsFidoCredentials();
    }

    @Override
    public Observable<?> credentialAvailabilityChanged() {
        // Callers get the subject itself, so they see only the changes emitted after they
        // subscribe.
        return mCredentialAvailabilityChanged;
    }

    /** The request: [{header: {upv, op: "Reg", appID, serverData?}, challenge, username, policy?}]. */
    @Override
    public Observable<String> register(String uafRegistrationRequestJson, TitleAndDescription prompt) {
        try {
            // Only the first request in the array is handled. An empty array or a missing field
            // throws JSONException, which ends in an error Observable instead of a thrown
            // exception.
            final JSONObject request = new JSONArray(uafRegistrationRequestJson).getJSONObject(0);
            final JSONObject header = request.getJSONObject("header");
            final String appId = header.getString("appID");
            // This app's facet ID goes both into fcParams and, separately, to the ASM.
            final String facetId = Util.getApplicationFacetId(mContext);
            final String fcParams = finalChallengeParams(appId, request.getString("challenge"), facetId);
            // The same fcParams string is signed by the ASM and copied into the response, so what
            // the server receives matches what was signed.
            return respond(mFidoASM.register(appId, facetId, request.getString("username"), fcParams, prompt), header, fcParams);
        } catch (JSONException e) {
            return Observable.error(new FidoAuthenticationException("Invalid UAF registration request", FidoResult.ERROR, e));
        }
    }

    /** Reads the appID from the response's header and the AAID and KeyID from its registration assertion. */
    @Override
    public void addCredential(byte[] credentialId, String uafRegistrationResponseJson) throws FidoParsingError {
        try {
            final JSONObject response = new JSONArray(uafRegistrationResponseJson).getJSONObject(0);
            // Only the first assertion of the first response is read.
            final String assertion = response.getJSONArray("assertions").getJSONObject(0).getString("assertion");
            // Any IllegalArgumentException raised while decoding or parsing becomes a
            // FidoParsingError in the catch below.
            final Tlv<Integer> registration = Tlv.parse(Util.decodeBase64UrlSafe(assertion), FidoAssertionBuilder.TAGS);
            if (registration == null) {
                throw new FidoParsingError("Invalid registration assertion");
            }
            // The AAID and the KeyID both sit inside the key registration data element of the
            // assertion.
            final Tlv<Integer> krd = registration.get(FidoAssertionBuilder.TAG_UAFV1_KRD);
            final byte[] aaid = krd.get(FidoAssertionBuilder.TAG_AAID).getValue();
            final byte[] keyId = krd.get(FidoAssertionBuilder.TAG_KEYID).getValue();
            if (aaid == null || keyId == null) {
                throw new FidoParsingError("Registration assertion without AAID or KeyID");
            }
            // Stored under the caller's credentialId, which is the key that getCredentials and
            // deleteCredential look up.
            mDatabase.addFidoCredential(new Database.FidoCredential(credentialId, response.getJSONObject("header").getString("appID"), aaid, keyId));
        } catch (JSONException | IllegalArgumentException e) {
            throw new FidoParsingError("Invalid UAF registration response", e);
        }
        // Emitted only after a successful store; any parsing error throws before this line, so
        // nothing is emitted.
        mCredentialAvailabilityChanged.onNext(null);
    }

    /** The request: [{header: {upv, op: "Auth", appID, serverData?}, challenge, policy: {accepted: [[{keyIDs: [..]}]]}}]. */
    @Override
    public Observable<String> authenticate(String uafAuthenticationRequestJson, TitleAndDescription prompt) {
        try {
            final JSONObject request = new JSONArray(uafAuthenticationRequestJson).getJSONObject(0);
            final JSONObject header = request.getJSONObject("header");
            final String appId = header.getString("appID");
            final String fcParams = finalChallengeParams(appId, request.getString("challenge"), Util.getApplicationFacetId(mContext));
            final List<String> keyIDs = new ArrayList<>();
            // The policy and its accepted array are required here; a request without them fails
            // with JSONException.
            final JSONArray accepted = request.getJSONObject("policy").getJSONArray("accepted");
            // Every keyID of every alternative is flattened into one ordered list, and entries
            // without keyIDs add nothing. Example: [[{keyIDs:[a]},{aaid:[x]}],[{keyIDs:[b,c]}]]
            // gives [a, b, c].
            for (int i = 0; i < accepted.length(); i++) {
                for (int j = 0; j < accepted.getJSONArray(i).length(); j++) {
                    final JSONArray ids = accepted.getJSONArray(i).getJSONObject(j).optJSONArray("keyIDs");
                    for (int k = 0; ids != null && k < ids.length(); k++) {
                        keyIDs.add(ids.getString(k));
                    }
                }
            }
            return respond(mFidoASM.authenticate(appId, keyIDs, fcParams, prompt), header, fcParams);
        } catch (JSONException e) {
            return Observable.error(new FidoAuthenticationException("Invalid UAF authentication request", FidoResult.ERROR, e));
        }
    }

    @Override
    public void deleteCredential(byte[] credentialId) {
        // Each credential is deregistered from the ASM while its appID and KeyID can still be read
        // from the database; the rows are deleted only afterwards.
        for (Database.FidoCredential credential : mDatabase.getFidoCredentials(credentialId)) {
            mFidoASM.deregister(credential.appId, new String(credential.keyId, StandardCharsets.UTF_8));
        }
        mDatabase.deleteFidoCredential(credentialId);
        // Emitted even when no credential matched the ID.
        mCredentialAvailabilityChanged.onNext(null);
    }

    /**
     * channelBinding is always an empty object. The encoded string is made once per operation and
     * reused for both signing and the response, so the two can't differ.
     */
    private static String finalChallengeParams(String appId, String challenge, String facetId) throws JSONException {
        final JSONObject fcParams = new JSONObject()
                .put("appID", appId)
                .put("challenge", challenge)
                .put("facetID", facetId)
                .put("channelBinding", new JSONObject());
        return Util.encodeBase64UrlSafe(fcParams.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The UAF response for the ASM's assertion; ASM errors become FidoAuthenticationExceptions. */
    private static Observable<String> respond(Observable<String> assertion, final JSONObject header, final String fcParams) {
        // Each assertion the ASM emits becomes a one-element UAF response array. The header is the
        // request's own object, so serverData and any other fields pass through unchanged.
        return assertion.map(new Func1<String, String>() {
            @Override
            public String call(String assertion) {
                try {
                    return new JSONArray().put(new JSONObject()
                            .put("header", header)
                            .put("fcParams", fcParams)
                            .put("assertions", new JSONArray().put(new JSONObject()
                                    .put("assertionScheme", "UAFV1TLV")
                                    .put("assertion", assertion)))).toString();
                } catch (JSONException e) {
                    // A JSON failure here becomes an unchecked exception, which the error handler
                    // below wraps with result ERROR.
                    throw new IllegalStateException(e);
                }
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<String>>() {
            @Override
            public Observable<String> call(Throwable e) {
                // Both upstream ASM errors and mapping errors are wrapped; the original message is
                // kept, and the error's kind decides the FidoResult.
                return Observable.error(new FidoAuthenticationException("FIDO operation failed: " + e.getMessage(), toFidoResult(e), e));
            }
        });
    }

    /** ASM status to FidoResult: a cancel is CANCELED, a refusal or lockout NO_MATCH, anything else ERROR. */
    private static FidoResult toFidoResult(Throwable e) {
        // Errors from outside the ASM, such as the IllegalStateException thrown in respond, carry
        // no status code.
        if (!(e instanceof com.mellarel.security.fidoauthenticators.FidoAuthenticationException)) {
            return FidoResult.ERROR;
        }
        switch (((com.mellarel.security.fidoauthenticators.FidoAuthenticationException) e).getStatusCode()) {
            case UAF_ASM_STATUS_USER_CANCELLED:
                return FidoResult.CANCELED;
            case UAF_ASM_STATUS_ACCESS_DENIED:
            case UAF_ASM_STATUS_USER_LOCKOUT:
                return FidoResult.NO_MATCH;
            // The two statuses below map to results of the same name; every other status falls to
            // ERROR.
            case UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY:
                return FidoResult.KEY_DISAPPEARED_PERMANENTLY;
            case UAF_ASM_STATUS_USER_NOT_ENROLLED:
                return FidoResult.USER_NOT_ENROLLED;
            default:
                return FidoResult.ERROR;
        }
    }
}
