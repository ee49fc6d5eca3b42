package com.mellarel.security.mobileaccess;

import java.util.Date;

import rx.Observable;

/**
 * The UpdatesService while no SDK feature is enabled: there is nothing to sync, so it never has a cloud connection
 * error and never asks for a sync.
 */
class NoFeaturesUpdatesService implements UpdatesService {
    private final Database mDatabase;

    NoFeaturesUpdatesService(Database database) {
        mDatabase = database;
    }

    @Override
    public void addChildService(ChildUpdateServiceDelegate delegate) {
    }

    @Override
    public void removeChildService(ChildUpdateServiceDelegate delegate) {
    }

    @Override
    public Observable<Void> notifySyncRequired() {
        return Observable.never();
    }

    @Override
    public Date getLastUpdatedTime() {
        return mDatabase.getLastUpdateTime();
    }

    @Override
    public boolean hasCloudConnectionError() {
        return false;
    }

    @Override
    public Observable<Boolean> cloudConnectionErrorStateChanged() {
        return Observable.never();
    }
}
