package com.mellarel.security.mobileaccess;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes reader and automatic-connection events (of the HCE service and of automatic BLE access) to the app's
 * listeners by plain in-process calls, since the HCE service runs in the app's process on the main thread.
 */
class BackgroundBroadcastService {
    private final List<AutomaticAccessListener> mAutomaticAccessListeners = new CopyOnWriteArrayList<>();
    private final List<ReaderUpdateListener> mReaderUpdateListeners = new CopyOnWriteArrayList<>();

    void addAutomaticAccessListener(AutomaticAccessListener listener) {
        mAutomaticAccessListeners.add(listener);
    }

    void removeAutomaticAccessListener(AutomaticAccessListener listener) {
        mAutomaticAccessListeners.remove(listener);
    }

    void addReaderUpdateListener(ReaderUpdateListener listener) {
        mReaderUpdateListeners.add(listener);
    }

    void broadcastReaderUpdate(DefaultReader reader) {
        for (ReaderUpdateListener listener : mReaderUpdateListeners) {
            listener.onReaderUpdated(reader, ReaderUpdateType.ATTRIBUTES_CHANGED);
        }
    }

    void broadcastReaderUnavailable(DefaultReader reader) {
        for (ReaderUpdateListener listener : mReaderUpdateListeners) {
            listener.onReaderUpdated(reader, ReaderUpdateType.READER_UNAVAILABLE);
        }
    }

    /**
     * An automatic connection: CONNECTED starts the access, DISCONNECTED with an AuthenticationResult or a
     * ReaderConnectionError completes it; the other stages have no listener event.
     */
    void broadcastDeviceConnectionStateChanged(DefaultReader reader, ConnectReason reason, ReaderConnectionState state,
                                               Object resultOrError) {
        if (reason != ConnectReason.AUTO) {
            return;
        }
        for (AutomaticAccessListener listener : mAutomaticAccessListeners) {
            if (state == ReaderConnectionState.CONNECTED) {
                listener.onAccessStarted(reader);
            } else if (state == ReaderConnectionState.DISCONNECTED) {
                listener.onAccessCompleted(reader,
                        resultOrError instanceof AuthenticationResult ? ((AuthenticationResult) resultOrError).getAccessResult() : null,
                        resultOrError instanceof ReaderConnectionError ? (ReaderConnectionError) resultOrError : null);
            }
        }
    }

    void broadcastReturnToReaderRequired(DefaultReader reader) {
        for (AutomaticAccessListener listener : mAutomaticAccessListeners) {
            listener.onReturnToReaderRequired(reader);
        }
    }

    void broadcastNfcReturnedToReader(DefaultReader reader) {
        for (AutomaticAccessListener listener : mAutomaticAccessListeners) {
            listener.onReturnedToReader(reader);
        }
    }
}
