package com.mellarel.security.mobileaccess;

import com.mellarel.security.fidoauthenticators.TitleAndDescription;

import java.util.List;

import rx.Observable;

/**
 * The phone's FIDO UAF client: it answers readers' and the access cloud's UAF requests with the keys of the
 * registered credentials. Failures come as error Observables (never thrown); authentication and
 * registration errors are {@link FidoAuthenticationException}s.
 */
interface FidoService {
    /** The credential id to use at the site, or null when there is none. */
    byte[] findCredentialToUse(int facilityId);

    List<Database.FidoCredential> getCredentials(byte[] credentialId);

    /**
     * Signs a UAF AuthenticationRequest (JSON) from a reader; emits the UAF AuthenticationResponse JSON once,
     * or an error. The reader's name titles the fingerprint prompt.
     */
    Observable<String> authenticateForReader(String uafAuthenticationRequestJson, int facilityId, Reader reader);

    boolean hasCredentials();

    /** Hot: emits when a credential is added or deleted. */
    Observable<?> credentialAvailabilityChanged();

    /**
     * Makes a new key for a UAF RegistrationRequest (JSON) from the access cloud and stores its key handle;
     * emits the UAF RegistrationResponse JSON once, or an error.
     */
    Observable<String> register(String uafRegistrationRequestJson, TitleAndDescription prompt);

    /** Links the registration in a UAF RegistrationResponse (from {@link #register}) to the credential issued for it. */
    void addCredential(byte[] credentialId, String uafRegistrationResponseJson) throws FidoParsingError;

    /** As {@link #authenticateForReader}, for a UAF AuthenticationRequest from the access cloud. */
    Observable<String> authenticate(String uafAuthenticationRequestJson, TitleAndDescription prompt);

    /** Deletes the credential's FIDO keys and records. */
    void deleteCredential(byte[] credentialId);
}
