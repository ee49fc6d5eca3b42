/*
 * Wraps the fingerprint sensor in Observables that do nothing until subscribed. Each subscription
 * checks enrolment, shows a cancelable dialog, starts the sensor with a CancellationSignal and
 * ties both to an Attempt. Whichever comes first (sensor success, sensor error, Cancel or back, or
 * unsubscription) ends the Attempt, which stops the sensor and dismisses the dialog; later events
 * are ignored. Subscribe on the main thread, since subscribing builds and shows a dialog.
 */
package com.mellarel.security.fidoauthenticators;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import java.security.Signature;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Asks for a fingerprint in a dialog on the host activity (title, description and a Cancel button). Each
 * authenticate emits one null on success; failures are {@link FidoAuthenticationException}s with the ASM status.
 */
@SuppressWarnings("deprecation")
class FidoFingerprintAuthenticationManager {
    private final Activity mActivity;
    private final String mTitle;
    private final String mDescription;
    private final FingerprintManager mFingerprintManager;

    FidoFingerprintAuthenticationManager(Activity activity, String title, String description) {
        mActivity = activity;
        mTitle = title;
        mDescription = description;
        // May be null on a device without the fingerprint feature; authenticate uses it without a
        // check, so callers test canAuthenticate first.
        mFingerprintManager = activity.getSystemService(FingerprintManager.class);
    }

    boolean canAuthenticate() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected();
    }

    /** Unlocks the signature's key for one use. */
    Observable<Void> authenticate(Signature signature) {
        // The Signature must already be initialised for signing; the emitted null marks when its
        // key may be used.
        return authenticate(new FingerprintManager.CryptoObject(signature));
    }

    /** Checks the user's presence only. */
    Observable<Void> authenticate() {
        // With no crypto object, success shows only that an enrolled finger was recognised.
        return authenticate((FingerprintManager.CryptoObject) null);
    }

    private Observable<Void> authenticate(final FingerprintManager.CryptoObject cryptoObject) {
        // Each subscription starts its own prompt.
        return Observable.unsafeCreate(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                if (!mFingerprintManager.hasEnrolledFingerprints()) {
                    subscriber.onError(new FidoAuthenticationException("No fingerprint enrolled", FidoASMStatusCode.UAF_ASM_STATUS_USER_NOT_ENROLLED));
                    return;
                }
                final Attempt attempt = new Attempt(subscriber);
                // mDialog is set before any path can call end(), which dismisses it.
                attempt.mDialog = new AlertDialog.Builder(mActivity)
                        .setTitle(mTitle)
                        .setMessage(mDescription)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                attempt.fail(FidoASMStatusCode.UAF_ASM_STATUS_USER_CANCELLED, "Cancelled by the user");
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel() rather than dismiss(), so the cancel listener above
                                // handles both this button and the back key.
                                dialog.cancel();
                            }
                        })
                        .show();
                // Unsubscribing before a result stops the sensor and closes the dialog; after a
                // result it does nothing, because the attempt has already ended.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        attempt.end();
                    }
                }));
                mFingerprintManager.authenticate(cryptoObject, attempt.mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // Emits only if nothing ended the attempt first, for example a cancel just
                        // before the sensor reported.
                        if (attempt.end()) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }

                    /** A fingerprint that is not recognised leaves the prompt up for another try; errors end it. */
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence message) {
                        final FidoASMStatusCode status;
                        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                            status = FidoASMStatusCode.UAF_ASM_STATUS_USER_LOCKOUT;
                        } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                            // The CANCELED error that follows end()'s own signal cancel reaches
                            // fail after the attempt has ended, so it emits nothing.
                            status = FidoASMStatusCode.UAF_ASM_STATUS_USER_CANCELLED;
                        } else {
                            // Any other error code maps to the generic ASM error.
                            status = FidoASMStatusCode.UAF_ASM_STATUS_ERROR;
                        }
                        attempt.fail(status, String.valueOf(message));
                    }
                }, null);
            }
        });
    }

    /** One prompt: it ends once, by success, failure or unsubscription, and then cancels the sensor and closes the dialog. */
    private static final class Attempt {
        /**
         * A cancelled signal stays cancelled, so each subscription gets a new Attempt and signal.
         */
        final CancellationSignal mCancellationSignal = new CancellationSignal();
        final Subscriber<? super Void> mSubscriber;
        AlertDialog mDialog;
        private boolean mEnded;

        Attempt(Subscriber<? super Void> subscriber) {
            mSubscriber = subscriber;
        }

        /** False when it had already ended. */
        boolean end() {
            if (mEnded) {
                return false;
            }
            mEnded = true;
            // The sensor is stopped first, then the dialog closed; dismiss() does not fire the
            // cancel listener, so end() never re-enters fail.
            mCancellationSignal.cancel();
            mDialog.dismiss();
            return true;
        }

        void fail(FidoASMStatusCode status, String message) {
            if (end()) {
                // Only the first ending reports; a failure after success or unsubscription is
                // dropped.
                mSubscriber.onError(new FidoAuthenticationException(message, status));
            }
        }
    }
}
