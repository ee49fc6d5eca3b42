package com.mellarel.security.mobileaccess;

import java.net.URI;
import java.util.List;

/**
 * The access SDK as the app uses it (MobileAccessProvider.getInstance()). Listeners are called on the main thread.
 */
public interface MobileAccess {
    boolean isScanning();

    /** Starts or stops scanning for BLE readers; the SdkStateListeners are told. */
    void setScanning(boolean scanning);

    boolean isAutomaticAccessEnabled();

    boolean getAutomaticAccessEnabled();

    /** Enabled: readers in automatic range are connected to, and NFC taps are answered. */
    void setAutomaticAccessEnabled(boolean enabled);

    void setBluetoothBackgroundScanMode(BluetoothScanMode scanMode);

    void setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity sensitivity);

    void setIsNfcPreferred(boolean isNfcPreferred);

    /** Access at a reader in range, looked up by its id. */
    void requestAccess(Reader reader, AccessListener listener);

    void requestReaderAction(Reader reader, ReaderAction action, ReaderActionListener listener);

    void enumerateReaderActions(Reader reader, EnumerateReaderActionsListener listener);

    /** The credentials on this phone that are not revoked. May be called on any thread. */
    List<MobileCredential> getMobileCredentials();

    void sendNotificationToken(String token, List<MobileCredential> credentials, SendNotificationTokenListener listener);

    void registerCredential(URI invitation, SmsRegistrationListener listener);

    void deleteMobileCredential(MobileCredential credential, DeleteOption option, DeleteMobileCredentialListener listener);

    void authenticateCredential(MobileCredential credential, MobileCredentialAuthType authType, boolean isSecondFactor,
                                int timeoutSeconds, AuthenticationTokenListener listener);

    /** Calls the listener at once with the current state, then on every change. */
    void addSdkStateListener(SdkStateListener listener);

    void addAutomaticAccessListener(AutomaticAccessListener listener);

    void removeAutomaticAccessListener(AutomaticAccessListener listener);

    void addReaderUpdateListener(ReaderUpdateListener listener);

    interface ReaderActionListener {
        /** error is null when the reader performed the action. */
        void onCompleted(Reader reader, ReaderAction action, ReaderConnectionError error);
    }

    interface EnumerateReaderActionsListener {
        void onCompleted(Reader reader, List<ReaderAction> actions, ReaderConnectionError error);
    }

    interface SendNotificationTokenListener {
        void onCompleted(SendNotificationTokenResult result);
    }

    interface DeleteMobileCredentialListener {
        void onCompleted(MobileCredential deletedCredential, Throwable error);
    }

    interface AuthenticationTokenListener {
        void onCompleted(Jwt token, AuthenticationTokenError error);
    }
}
