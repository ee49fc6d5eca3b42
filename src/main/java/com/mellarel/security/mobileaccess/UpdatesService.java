/*
 * Declares registration of child update delegates, a sync-required signal, the last update time,
 * and a cloud-connection error flag with a stream of its changes.
 */
package com.mellarel.security.mobileaccess;

import java.util.Date;

import rx.Observable;

interface UpdatesService {
    void addChildService(ChildUpdateServiceDelegate delegate);
    void removeChildService(ChildUpdateServiceDelegate delegate);
    Observable<Void> notifySyncRequired();
    Date getLastUpdatedTime();
    boolean hasCloudConnectionError();
    Observable<Boolean> cloudConnectionErrorStateChanged();
}
