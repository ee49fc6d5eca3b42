package com.mellarel.security.mobileaccess;

import android.app.Application;

import java.util.EnumSet;

/**
 * Builds the SDK once, in Application.onCreate, and hands it out. Of configure's arguments, the second is
 * the database file name, the sixth the initial background scan mode; null gives DEFAULT_DATABASE_NAME and
 * FOREGROUND_ONLY.
 */
public final class MobileAccessProvider {
    static final String DEFAULT_DATABASE_NAME = "mobileaccess.db";

    private static volatile MobileAccess sInstance;

    private MobileAccessProvider() {
    }

    /**
     * The background scanning service's notification has the app's icon, a fixed
     * text and the foreground channel and intent of the configuration.
     */
    public static synchronized MobileAccess configure(Application application, String databaseName,
                                                      NotificationsConfiguration notificationsConfiguration,
                                                      EnumSet<SdkFeature> features, CloudTlsValidationMode tlsValidationMode,
                                                      BluetoothScanMode backgroundScanMode) {
        final Database database = new DefaultDatabase(application, databaseName != null ? databaseName : DEFAULT_DATABASE_NAME);
        final FidoService fidoService = new DefaultFidoService(application, database);
        final ActivityMonitoringService activityMonitoringService = new ActivityMonitoringService(application);
        final Environment environment = new DefaultEnvironment(application, new NfcStatus(application), fidoService,
                activityMonitoringService, new NoFeaturesUpdatesService(database), new NotificationService(application), features);
        final BleServiceWrapper bleServiceWrapper = new BleServiceWrapper(application);
        bleServiceWrapper.setForegroundNotification(new ForegroundNotification(notificationsConfiguration.foregroundChannelId,
                "Looking for doors nearby", 0, application.getApplicationInfo().icon, notificationsConfiguration.foregroundIntent));
        sInstance = new DefaultMobileAccess(application, environment, activityMonitoringService,
                new DefaultBluetoothService(application, environment), bleServiceWrapper, database, fidoService,
                new MobileCredentialService(database), new ApplicationState(), new BackgroundBroadcastService(),
                new NotificationScheduler(application, environment, activityMonitoringService, notificationsConfiguration),
                new AccessCloudClient(tlsValidationMode, database, fidoService),
                backgroundScanMode != null ? backgroundScanMode : BluetoothScanMode.FOREGROUND_ONLY);
        return sInstance;
    }

    /** The SDK that configure built; IllegalStateException before configure. */
    public static MobileAccess getInstance() {
        final MobileAccess instance = sInstance;
        if (instance == null) {
            throw new IllegalStateException("MobileAccessProvider.configure has not been called");
        }
        return instance;
    }
}
