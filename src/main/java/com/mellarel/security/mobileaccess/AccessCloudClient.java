package com.mellarel.security.mobileaccess;

import com.mellarel.sb.AndroidMainThreadScheduler;
import com.mellarel.security.fidoauthenticators.TitleAndDescription;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action2;
import rx.schedulers.Schedulers;

/**
 * The access cloud behind the credential members of MobileAccess: registration by invitation, deletion, authentication
 * tokens and push tokens. The invitation URL names the cloud; after registration every call goes to the credential's
 * session URI. Exchanges run on an IO thread; the FIDO steps on the main thread; every listener is called on the main
 * thread.
 * <p>
 * JSON objects over HTTPS; UAF messages travel as strings, as the UAF transport does.
 * <pre>
 * GET    {invitation}                   → {"smsCodeLength": n}
 * POST   {invitation}/sms                 {"code": the n digits, zero-padded} → {}
 * GET    {invitation}/registration      → {"uafRequest": UAF RegistrationRequest}        (once the SMS code was accepted)
 * POST   {invitation}/registration        {"secondFactor": "PIN" | "FINGERPRINT", "uafResponse": UAF RegistrationResponse}
 *                                       → {"credentialId": hex, "facilityId": int, "facilityName", "sessionUri"}
 * DELETE {sessionUri}                   → {}
 * GET    {sessionUri}/authentication    → {"uafRequest": UAF AuthenticationRequest}
 * POST   {sessionUri}/authentication      {"uafResponse": UAF AuthenticationResponse} → {"token": compact JWT}
 * PUT    {sessionUri}/notificationToken   {"token": push token} → {}
 * </pre>
 * An error is an HTTP status: 404 no such invitation or credential, 410 the invitation is used or expired, 400 a wrong
 * SMS code, 429 too many SMS messages sent; the error kinds follow from it (see {@link #registrationError} and the two
 * after it). PIN and FINGERPRINT register the same key (the phone's one authenticator verifies the user with a
 * fingerprint); the cloud records which second factor two-factor doors ask for.
 * <p>
 * In the one mode, GALLAGHER_CERTIFICATE_REQUIRED, only a server whose certificate chains to the CA
 * certificate (PEM or DER) in the file that the system property {@link #TRUSTED_CA_PROPERTY} names is trusted, and its
 * name is checked; without that setting no server is.
 */
class AccessCloudClient {
    static final String TRUSTED_CA_PROPERTY = "com.mellarel.security.mobileaccess.cloudCaCertificate";
    private static final int TIMEOUT_SECONDS = 30;
    private static final TitleAndDescription REGISTRATION_PROMPT = new TitleAndDescription("Register credential", "Confirm with your fingerprint");
    private static final TitleAndDescription AUTHENTICATION_PROMPT = new TitleAndDescription("Confirm it is you", "Confirm with your fingerprint");

    private final CloudTlsValidationMode mTlsValidationMode;
    private final Database mDatabase;
    private final FidoService mFidoService;

    AccessCloudClient(CloudTlsValidationMode tlsValidationMode, Database database, FidoService fidoService) {
        mTlsValidationMode = tlsValidationMode;
        mDatabase = database;
        mFidoService = fidoService;
    }

    void registerCredential(final URI invitation, final SmsRegistrationListener listener) {
        inBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return exchange("GET", invitation.toString(), TIMEOUT_SECONDS).getInt("smsCodeLength");
            }
        }, new Action2<Integer, Throwable>() {
            @Override
            public void call(final Integer smsCodeLength, Throwable error) {
                if (error != null) {
                    listener.onRegistrationCompleted(null, registrationError(error));
                } else {
                    listener.onSmsVerificationCodeRequested(new SmsCodeVerifier() {
                        @Override
                        public void checkVerificationCode(int code, SmsVerificationResultListener resultListener) {
                            verifySmsCode(invitation, String.format(Locale.US, "%0" + smsCodeLength + "d", code), resultListener, listener);
                        }
                    });
                }
            }
        });
    }

    private void verifySmsCode(final URI invitation, final String code, final SmsVerificationResultListener resultListener,
                               final SmsRegistrationListener listener) {
        inBackground(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return exchange("POST", invitation + "/sms", TIMEOUT_SECONDS, "code", code);
            }
        }, new Action2<JSONObject, Throwable>() {
            @Override
            public void call(JSONObject ignored, Throwable error) {
                if (error != null) {
                    resultListener.onSmsVerificationError(smsVerificationError(error));
                    return;
                }
                resultListener.onSmsVerificationSucceeded();
                listener.onAuthenticationTypeSelectionRequested(new SecondFactorAuthenticationTypeSelector() {
                    @Override
                    public void select(boolean succeeded, SecondFactorAuthenticationType type) {
                        register(invitation, succeeded ? type : null, listener);
                    }
                });
            }
        });
    }

    /** FIDO registration for the invitation, then the credential the cloud issues is stored; no type: the user cancelled. */
    private void register(final URI invitation, final SecondFactorAuthenticationType type, final SmsRegistrationListener listener) {
        inBackground(new Callable<MobileCredential>() {
            @Override
            public MobileCredential call() throws Exception {
                if (type == null) {
                    throw new RegistrationError.UserCancelledRegistration(null);
                }
                final String request = exchange("GET", invitation + "/registration", TIMEOUT_SECONDS).getString("uafRequest");
                final String response = onMainThread(mFidoService.register(request, REGISTRATION_PROMPT));
                final JSONObject issued = exchange("POST", invitation + "/registration", TIMEOUT_SECONDS,
                        "secondFactor", type.name(), "uafResponse", response);
                final byte[] credentialId = Util.hexStringToByteArray(issued.getString("credentialId"));
                final Database.MobileCredential credential = new Database.MobileCredential(credentialId, issued.getInt("facilityId"),
                        issued.getString("facilityName"), new Date(), URI.create(issued.getString("sessionUri")), false);
                mDatabase.addMobileCredential(credential);
                mFidoService.addCredential(credentialId, response);
                return new MobileCredentialService.StoredMobileCredential(credential, true);
            }
        }, new Action2<MobileCredential, Throwable>() {
            @Override
            public void call(MobileCredential credential, Throwable error) {
                listener.onRegistrationCompleted(credential, error == null ? null : registrationError(error));
            }
        });
    }

    /** De-registers the credential at the cloud (one it no longer knows counts as done), then deletes it from the phone. */
    void deleteMobileCredential(final MobileCredential credential, DeleteOption option,
                                final MobileAccess.DeleteMobileCredentialListener listener) {
        inBackground(new Callable<MobileCredential>() {
            @Override
            public MobileCredential call() throws Exception {
                try {
                    exchange("DELETE", credential.getSessionUri().toString(), TIMEOUT_SECONDS);
                } catch (CloudStatusException e) {
                    if (e.mStatus != 404) {
                        throw e;
                    }
                }
                final byte[] credentialId = Util.hexStringToByteArray(credential.getId());
                mFidoService.deleteCredential(credentialId);
                mDatabase.deleteMobileCredential(credentialId);
                return credential;
            }
        }, new Action2<MobileCredential, Throwable>() {
            @Override
            public void call(MobileCredential deleted, Throwable error) {
                listener.onCompleted(deleted, error);
            }
        });
    }

    /**
     * A UAF authentication against the cloud, answered with a token. authType and isSecondFactor choose nothing: the
     * one authenticator verifies the user, so every token comes from a second-factor authentication.
     */
    void authenticateCredential(final MobileCredential credential, MobileCredentialAuthType authType, boolean isSecondFactor,
                                final int timeoutSeconds, final MobileAccess.AuthenticationTokenListener listener) {
        inBackground(new Callable<Jwt>() {
            @Override
            public Jwt call() throws Exception {
                final String authentication = credential.getSessionUri() + "/authentication";
                final String request = exchange("GET", authentication, timeoutSeconds).getString("uafRequest");
                final String response = onMainThread(mFidoService.authenticate(request, AUTHENTICATION_PROMPT));
                return new Jwt(exchange("POST", authentication, timeoutSeconds, "uafResponse", response).getString("token"));
            }
        }, new Action2<Jwt, Throwable>() {
            @Override
            public void call(Jwt token, Throwable error) {
                listener.onCompleted(token, error == null ? null : authenticationTokenError(error));
            }
        });
    }

    /** Success with the credentials the token was recorded for, or a Failure with the last error when none was. */
    void sendNotificationToken(final String token, final List<MobileCredential> credentials,
                               final MobileAccess.SendNotificationTokenListener listener) {
        inBackground(new Callable<List<MobileCredential>>() {
            @Override
            public List<MobileCredential> call() throws Exception {
                final List<MobileCredential> sent = new ArrayList<>();
                Exception error = null;
                for (MobileCredential credential : credentials) {
                    try {
                        exchange("PUT", credential.getSessionUri() + "/notificationToken", TIMEOUT_SECONDS, "token", token);
                        sent.add(credential);
                    } catch (Exception e) {
                        error = e;
                    }
                }
                if (sent.isEmpty() && error != null) {
                    throw error;
                }
                return sent;
            }
        }, new Action2<List<MobileCredential>, Throwable>() {
            @Override
            public void call(List<MobileCredential> sent, Throwable error) {
                listener.onCompleted(error == null ? new SendNotificationTokenResult.Success(sent) : new SendNotificationTokenResult.Failure(error));
            }
        });
    }

    static RegistrationError registrationError(Throwable error) {
        final int status = status(error);
        final FidoResult fidoResult = fidoResult(error);
        if (error instanceof RegistrationError) {
            return (RegistrationError) error;
        } else if (status == 404) {
            return new RegistrationError.InvitationNotFound(error);
        } else if (status == 410) {
            return new RegistrationError.InvitationGone(error);
        } else if (fidoResult == FidoResult.CANCELED) {
            return new RegistrationError.UserCancelledRegistration(error);
        } else if (fidoResult == FidoResult.USER_NOT_ENROLLED) {
            return new RegistrationError.UserNotEnrolled(error);
        } else if (error instanceof JSONException) {
            return new RegistrationError.InvalidResponse(error);
        } else if (error instanceof IOException) {
            return new RegistrationError.NetworkFailure(error);
        }
        return new RegistrationError.Unexpected(error);
    }

    static SmsVerificationError smsVerificationError(Throwable error) {
        switch (status(error)) {
            case 400:
                return new SmsVerificationError.VerificationCodeIncorrect(error);
            case 410:
                return new SmsVerificationError.InvitationExpired(error);
            case 429:
                return new SmsVerificationError.TooManySmsMessagesSent(error);
            default:
                return new SmsVerificationError.Unexpected(error);
        }
    }

    static AuthenticationTokenError authenticationTokenError(Throwable error) {
        final int status = status(error);
        if (status == 404 || status == 410) {
            return new AuthenticationTokenError.CredentialNotFound(error);
        } else if (fidoResult(error) == FidoResult.CANCELED) {
            return new AuthenticationTokenError.Cancelled(error);
        } else if (error instanceof IOException) {
            return new AuthenticationTokenError.NetworkError(error);
        }
        return new AuthenticationTokenError.Unexpected(error);
    }

    private static int status(Throwable error) {
        return error instanceof CloudStatusException ? ((CloudStatusException) error).mStatus : 0;
    }

    /** The FIDO reason of a failure, also when it comes wrapped (as a blocking wait wraps it). */
    private static FidoResult fidoResult(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof FidoAuthenticationException) {
                return ((FidoAuthenticationException) cause).getResult();
            }
        }
        return null;
    }

    /** The cloud answered with an error status. */
    static final class CloudStatusException extends Exception {
        final int mStatus;

        CloudStatusException(int status, String uri) {
            super("HTTP " + status + " from " + uri);
            mStatus = status;
        }
    }

    /** Runs work on an IO thread; its result or error goes to done on the main thread. */
    private static <T> void inBackground(Callable<T> work, final Action2<T, Throwable> done) {
        Observable.fromCallable(work).subscribeOn(Schedulers.io()).observeOn(AndroidMainThreadScheduler.instance())
                .subscribe(new NextErrorSubscriber<T>() {
                    @Override
                    public void onNext(T result) {
                        done.call(result, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        done.call(null, e);
                    }
                });
    }

    /** Waits (off the main thread) for a FIDO operation, which runs on the main thread. */
    private static String onMainThread(Observable<String> fidoOperation) {
        return fidoOperation.subscribeOn(AndroidMainThreadScheduler.instance()).toBlocking().single();
    }

    /** One exchange: the body is the JSON object of the given name/value pairs (none: no body); the answer's object. */
    private JSONObject exchange(String method, String uri, int timeoutSeconds, String... body)
            throws IOException, JSONException, CloudStatusException {
        final URLConnection opened = URI.create(uri).toURL().openConnection();
        if (!(opened instanceof HttpsURLConnection)) {
            throw new SSLException("The access cloud is reached over HTTPS only: " + uri);
        }
        final HttpsURLConnection connection = (HttpsURLConnection) opened;
        try {
            connection.setSSLSocketFactory(trustedSocketFactory());
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestMethod(method);
            if (body.length > 0) {
                final JSONObject json = new JSONObject();
                for (int i = 0; i < body.length; i += 2) {
                    json.put(body[i], body[i + 1]);
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            final int status = connection.getResponseCode();
            if (status >= 300) {
                throw new CloudStatusException(status, uri);
            }
            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.size() == 0 ? new JSONObject() : new JSONObject(answer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** Trusts the configured CA alone (see the class comment). */
    private SSLSocketFactory trustedSocketFactory() throws IOException {
        final String caFile = System.getProperty(TRUSTED_CA_PROPERTY);
        if (caFile == null) {
            throw new SSLException("No access cloud CA is set (" + TRUSTED_CA_PROPERTY + ") for " + mTlsValidationMode);
        }
        try (InputStream in = new FileInputStream(caFile)) {
            final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("access-cloud-ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
            final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new SSLException("Cannot trust the access cloud CA in " + caFile, e);
        }
    }
}
