package com.mellarel.security.mobileaccess;

import java.net.URI;
import java.util.List;

/**
 * The access cloud behind the credential members of MobileAccess: registration by invitation, deletion, authentication
 * tokens and push tokens. The cloud's HTTP client is not part of the SDK yet: until it is, each call ends at once, on
 * the caller's thread, with the Unexpected kind of its error and an UnsupportedOperationException that says so.
 */
class AccessCloudClient {
    private final CloudTlsValidationMode mTlsValidationMode;

    AccessCloudClient(CloudTlsValidationMode tlsValidationMode) {
        mTlsValidationMode = tlsValidationMode;
    }

    private UnsupportedOperationException noClient() {
        return new UnsupportedOperationException("No access cloud client (TLS mode " + mTlsValidationMode + ")");
    }

    void registerCredential(URI invitation, SmsRegistrationListener listener) {
        listener.onRegistrationCompleted(null, new RegistrationError.Unexpected(noClient()));
    }

    void deleteMobileCredential(MobileCredential credential, DeleteOption option,
                                MobileAccess.DeleteMobileCredentialListener listener) {
        listener.onCompleted(null, noClient());
    }

    void authenticateCredential(MobileCredential credential, MobileCredentialAuthType authType, boolean isSecondFactor,
                                int timeoutSeconds, MobileAccess.AuthenticationTokenListener listener) {
        listener.onCompleted(null, new AuthenticationTokenError.Unexpected(noClient()));
    }

    void sendNotificationToken(String token, List<MobileCredential> credentials,
                               MobileAccess.SendNotificationTokenListener listener) {
        listener.onCompleted(new SendNotificationTokenResult.Failure(noClient()));
    }
}
