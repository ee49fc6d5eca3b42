/*
 * Keeps credentials, keys, notifications, FIDO registrations and settings in one SQLite database
 * reached through a SQLiteOpenHelper. Each public method runs one SQL statement, or a loop of
 * them, through two helpers: query() for reads, which binds every argument as text, and exec() for
 * writes, which binds values by their Java type. Small converters turn byte arrays into hex text
 * and back, Dates into epoch milliseconds and back, and stored text into URIs. Statements run on
 * their own unless the caller wraps them in beginTransaction() on the same thread.
 */
package com.mellarel.security.mobileaccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellarel.security.fidoauthenticators.FidoASMPersistenceAppRegistration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The Database over SQLite, in the app's private database folder. One table per value class, plus
 * fido_registrations, registration_counts, update_uris and a key/value settings table; credential ids are stored as
 * upper-case hex text (the form MobileCredential.getId() gives), other byte arrays as blobs, times in milliseconds
 * except a mobile credential's registration time, which is in seconds.
 */
class DefaultDatabase implements Database {
    /**
     * Keys of rows in the settings table; each setting is one row whose value is text.
     */
    private static final String LAST_UPDATE_TIME = "last_update_time";
    private static final String ENCRYPTED_E2E_SECRET_KEY = "encrypted_e2e_secret_key";
    private static final String E2E_IV = "e2e_iv";

    /**
     * Building the helper opens nothing; the file is created or opened only when db() first asks
     * for it.
     */
    private final SQLiteOpenHelper mHelper;

    DefaultDatabase(Context context, String name) {
        // Schema version 1 with the default cursor factory; onCreate runs once, when the database
        // file does not exist yet.
        mHelper = new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // There are no foreign keys. mobile_credentials, registration_counts, update_uris
                // and settings are keyed, so INSERT OR REPLACE overwrites by key; notifications
                // gets a fresh AUTOINCREMENT id per row; the other tables have no key and keep
                // duplicates, so adding the same TOTP secret twice yields two rows.
                db.execSQL("CREATE TABLE mobile_credentials (credential_id TEXT PRIMARY KEY, facility_id INTEGER, name TEXT,"
                        + " registration_time INTEGER, session_uri TEXT, revoked INTEGER)");
                db.execSQL("CREATE TABLE fido_credentials (credential_id TEXT, app_id TEXT, aaid BLOB, key_id BLOB)");
                db.execSQL("CREATE TABLE shared_credentials (credential_id TEXT, facility_id INTEGER, name TEXT)");
                db.execSQL("CREATE TABLE totp_secrets (credential_id TEXT, value BLOB)");
                db.execSQL("CREATE TABLE salto_keys (credential_id TEXT, salto_server_id TEXT, name TEXT, value TEXT,"
                        + " issue_time INTEGER, expiry_time INTEGER, source_site_facility_id INTEGER)");
                db.execSQL("CREATE TABLE digital_ids (credential_id TEXT, id TEXT, name TEXT, activation_time INTEGER,"
                        + " expiry_time INTEGER, status_value TEXT, status_type TEXT, source_site_facility_id INTEGER)");
                db.execSQL("CREATE TABLE site_e2e_keys (credential_id TEXT, site_e2e_key BLOB)");
                // Notification status is held as an integer code and occurrence_time as epoch
                // milliseconds.
                db.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, credential_id TEXT, title TEXT,"
                        + " body TEXT, occurrence_time INTEGER, status INTEGER)");
                db.execSQL("CREATE TABLE fido_registrations (username TEXT, account_name TEXT, app_id TEXT, facet_id TEXT,"
                        + " key_handle TEXT)");
                // The registration count is kept as text, one row per username.
                db.execSQL("CREATE TABLE registration_counts (username TEXT PRIMARY KEY, count TEXT)");
                db.execSQL("CREATE TABLE update_uris (credential_id TEXT PRIMARY KEY, uri TEXT)");
                db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
            }

            // The helper is always built with version 1 here, so the stored version never falls
            // below the requested one and this is never called.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * getWritableDatabase() opens or creates the file on first use and returns the same open
     * instance afterwards, so every method and a running transaction share one connection.
     */
    private SQLiteDatabase db() {
        return mHelper.getWritableDatabase();
    }

    /**
     * rawQuery takes only String arguments, so each value becomes its String.valueOf text, e.g.
     * facility id 42 is bound as "42"; SQLite applies the compared column's INTEGER affinity to
     * it, so it still matches the stored number.
     */
    private Cursor query(String sql, Object... args) {
        final String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        return db().rawQuery(sql, strings);
    }

    /**
     * execSQL binds each argument by its Java type: Strings as text, Integer and Long as integers,
     * byte[] as blobs and null as NULL, so blob columns such as totp_secrets.value receive raw
     * bytes.
     */
    private void exec(String sql, Object... args) {
        db().execSQL(sql, args);
    }

    /**
     * Storing ids as hex text lets query(), which binds only strings, match them with =; a null
     * array stores NULL.
     */
    private static String hex(byte[] bytes) {
        return bytes == null ? null : Util.byteArrayToHexString(bytes);
    }

    /**
     * Inverse of hex() for one column; a NULL column gives null without reaching the hex decoder.
     */
    private static byte[] bytes(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : Util.hexStringToByteArray(cursor.getString(column));
    }

    /**
     * A null Date stores NULL, and date() reads a NULL column back as null.
     */
    private static Long millis(Date date) {
        return date == null ? null : date.getTime();
    }

    private static Date date(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : new Date(cursor.getLong(column));
    }

    /**
     * A stored URI that no longer parses surfaces as an unchecked IllegalStateException instead of
     * URISyntaxException; null text gives a null URI.
     */
    private static URI uri(String text) {
        try {
            return text == null ? null : new URI(text);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("The database has a malformed URI stored in it");
        }
    }

    /**
     * A missing key and a key stored with a NULL value both give null.
     */
    private String getSetting(String key) {
        try (Cursor cursor = query("SELECT value FROM settings WHERE key = ?", key)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * INSERT OR REPLACE on the key column overwrites an earlier value; a null value keeps the row
     * but stores NULL in it.
     */
    private void setSetting(String key, String value) {
        exec("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", key, value);
    }

    /**
     * A later call that reaches db() opens the database again through the helper.
     */
    @Override
    public void close() {
        mHelper.close();
    }

    /**
     * Every statement issued through db() on the calling thread until close() belongs to this
     * transaction. close() commits only if setSuccessful() ran first; otherwise all those
     * statements are rolled back.
     */
    @Override
    public Transaction beginTransaction() {
        final SQLiteDatabase db = db();
        db.beginTransaction();
        return new Transaction() {
            @Override
            public void setSuccessful() {
                db.setTransactionSuccessful();
            }

            @Override
            public void close() {
                db.endTransaction();
            }
        };
    }

    /** The most recently registered active credential of the site, else an active one the site is shared with. */
    @Override
    public byte[] findMobileCredentialToUse(int facilityId) {
        // Column 2 is 0 for the site's own credential and 1 for a shared one, so ORDER BY 2, 3
        // DESC puts own credentials first and the newest first within each group. The shared
        // branch takes its registration time from the owning mobile credential. Example: an own
        // credential registered at 100 and a shared one at 200 gives the own one; with no active
        // own credential, of shared ones at 200 and 300 the 300 one wins. No row gives null.
        try (Cursor cursor = query("SELECT credential_id, 0, registration_time FROM mobile_credentials"
                + " WHERE facility_id = ? AND revoked = 0 UNION ALL SELECT s.credential_id, 1, m.registration_time"
                + " FROM shared_credentials s JOIN mobile_credentials m ON s.credential_id = m.credential_id"
                + " WHERE s.facility_id = ? AND m.revoked = 0 ORDER BY 2, 3 DESC", facilityId, facilityId)) {
            return cursor.moveToFirst() ? bytes(cursor, 0) : null;
        }
    }

    /**
     * The column order here is the order mobileCredentials() reads by index; the two must change
     * together.
     */
    private static final String MOBILE_CREDENTIAL_COLUMNS =
            "SELECT credential_id, facility_id, name, registration_time, session_uri, revoked FROM mobile_credentials";

    /**
     * The registration time passes through as the stored seconds value, and revoked is true for
     * any non-zero integer.
     */
    private static List<MobileCredential> mobileCredentials(Cursor cursor) {
        final List<MobileCredential> credentials = new ArrayList<>();
        while (cursor.moveToNext()) {
            credentials.add(new MobileCredential(bytes(cursor, 0), cursor.getInt(1), cursor.getString(2), cursor.getLong(3),
                    cursor.getString(4), cursor.getInt(5) != 0));
        }
        return credentials;
    }

    @Override
    public MobileCredential getMobileCredential(byte[] credentialId) {
        // credential_id is the primary key, so there is at most one row; an unknown id gives null.
        try (Cursor cursor = query(MOBILE_CREDENTIAL_COLUMNS + " WHERE credential_id = ?", hex(credentialId))) {
            final List<MobileCredential> credentials = mobileCredentials(cursor);
            return credentials.isEmpty() ? null : credentials.get(0);
        }
    }

    @Override
    public List<MobileCredential> getMobileCredentials(MobileCredentialFilter filter) {
        // ACTIVE and REVOKED select by the revoked flag; any other filter value, null included,
        // returns every credential. Each list is ordered newest registration first.
        final String where = filter == MobileCredentialFilter.ACTIVE ? " WHERE revoked = 0"
                : filter == MobileCredentialFilter.REVOKED ? " WHERE revoked = 1" : "";
        try (Cursor cursor = query(MOBILE_CREDENTIAL_COLUMNS + where + " ORDER BY registration_time DESC")) {
            return mobileCredentials(cursor);
        }
    }

    @Override
    public void addMobileCredential(MobileCredential credential) {
        // Values follow the table's column order. The Date is cut to whole seconds, e.g. 5,999 ms
        // stores 5, so sub-second precision is lost; a credential with an id already stored
        // replaces the earlier row.
        exec("INSERT OR REPLACE INTO mobile_credentials VALUES (?, ?, ?, ?, ?, ?)", hex(credential.credentialId),
                credential.facilityId, credential.name, credential.registrationDate.getTime() / 1000,
                credential.sessionUri == null ? null : credential.sessionUri.toString(), credential.revoked ? 1 : 0);
    }

    @Override
    public void deleteMobileCredential(int facilityId) {
        // Removes every own credential of the site; rows in other tables that name those
        // credentials stay, since there are no foreign keys.
        exec("DELETE FROM mobile_credentials WHERE facility_id = ?", facilityId);
    }

    @Override
    public void deleteMobileCredential(byte[] credentialId) {
        exec("DELETE FROM mobile_credentials WHERE credential_id = ?", hex(credentialId));
    }

    @Override
    public void markMobileCredentialRevoked(byte[] credentialId) {
        // The row is kept and only flagged, so queries that filter on revoked = 0 stop returning
        // it while getMobileCredential() still finds it.
        exec("UPDATE mobile_credentials SET revoked = 1 WHERE credential_id = ?", hex(credentialId));
    }

    @Override
    public void setMobileCredentialSessionUri(byte[] credentialId, URI sessionUri) {
        // Null clears the stored session URI; an unknown credential id updates nothing.
        exec("UPDATE mobile_credentials SET session_uri = ? WHERE credential_id = ?",
                sessionUri == null ? null : sessionUri.toString(), hex(credentialId));
    }

    @Override
    public List<TotpSecret> getTotpSecrets() {
        final List<TotpSecret> secrets = new ArrayList<>();
        try (Cursor cursor = query("SELECT credential_id, value FROM totp_secrets")) {
            while (cursor.moveToNext()) {
                // The secret is read as a raw blob; only the credential id is hex text.
                secrets.add(new TotpSecret(bytes(cursor, 0), cursor.getBlob(1)));
            }
        }
        return secrets;
    }

    @Override
    public void addTotpSecret(TotpSecret secret) {
        exec("INSERT INTO totp_secrets VALUES (?, ?)", hex(secret.credentialId), secret.value);
    }

    @Override
    public void deleteTotpSecret(byte[] credentialId) {
        exec("DELETE FROM totp_secrets WHERE credential_id = ?", hex(credentialId));
    }

    @Override
    public Date getLastUpdateTime() {
        final String value = getSetting(LAST_UPDATE_TIME);
        // The setting holds epoch milliseconds as decimal text; never set, or set to null, gives
        // null.
        return value == null ? null : new Date(Long.parseLong(value));
    }

    @Override
    public void setLastUpdateTime(Date time) {
        setSetting(LAST_UPDATE_TIME, time == null ? null : String.valueOf(time.getTime()));
    }

    @Override
    public URI getLastUpdateUri(byte[] credentialId) {
        try (Cursor cursor = query("SELECT uri FROM update_uris WHERE credential_id = ?", hex(credentialId))) {
            return cursor.moveToFirst() ? uri(cursor.getString(0)) : null;
        }
    }

    @Override
    public void setLastUpdateUri(byte[] credentialId, URI uri) {
        // One URI per credential: INSERT OR REPLACE keeps only the latest, and a null URI stores
        // NULL, which reads back as null.
        exec("INSERT OR REPLACE INTO update_uris VALUES (?, ?)", hex(credentialId), uri == null ? null : uri.toString());
    }

    @Override
    public List<DigitalId> getDigitalIds() {
        final List<DigitalId> digitalIds = new ArrayList<>();
        try (Cursor cursor = query("SELECT credential_id, id, name, activation_time, expiry_time, status_value, status_type,"
                + " source_site_facility_id FROM digital_ids")) {
            while (cursor.moveToNext()) {
                // The digital id's own id is hex text like the credential id, so both go through
                // bytes(); NULL times give null Dates.
                digitalIds.add(new DigitalId(bytes(cursor, 0), bytes(cursor, 1), cursor.getString(2), date(cursor, 3),
                        date(cursor, 4), cursor.getString(5), cursor.getString(6), cursor.getInt(7)));
            }
        }
        return digitalIds;
    }

    @Override
    public void addDigitalId(DigitalId digitalId) {
        exec("INSERT INTO digital_ids VALUES (?, ?, ?, ?, ?, ?, ?, ?)", hex(digitalId.credentialId), hex(digitalId.id),
                digitalId.name, millis(digitalId.activationTime), millis(digitalId.expiryTime), digitalId.statusValue,
                digitalId.statusType, digitalId.sourceSiteFacilityId);
    }

    @Override
    public void deleteDigitalIdsForCredential(byte[] credentialId) {
        exec("DELETE FROM digital_ids WHERE credential_id = ?", hex(credentialId));
    }

    @Override
    public void deleteDigitalId(byte[] credentialId, byte[] digitalId) {
        // Both ids must match, so the same digital id under another credential is kept.
        exec("DELETE FROM digital_ids WHERE credential_id = ? AND id = ?", hex(credentialId), hex(digitalId));
    }

    /** The sites of the active credentials and the sites they are shared with, each once. */
    @Override
    public int[] getRegisteredFacilityIds() {
        // UNION, unlike UNION ALL, drops duplicates, so a site with its own credential that is
        // also shared to appears once: own site 5 plus shares to 5 and 9 gives two ids.
        try (Cursor cursor = query("SELECT facility_id FROM mobile_credentials WHERE revoked = 0"
                + " UNION SELECT s.facility_id FROM shared_credentials s JOIN mobile_credentials m"
                + " ON s.credential_id = m.credential_id WHERE m.revoked = 0")) {
            // getCount() sizes the array before reading and the loop fills it row by row; no rows
            // give an empty array, not null.
            final int[] facilityIds = new int[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                facilityIds[i] = cursor.getInt(0);
            }
            return facilityIds;
        }
    }

    @Override
    public void addSaltoKey(SaltoKey saltoKey) {
        // The server UUID is stored in its standard text form and read back with
        // UUID.fromString(); issue and expiry times are epoch milliseconds.
        exec("INSERT INTO salto_keys VALUES (?, ?, ?, ?, ?, ?, ?)", hex(saltoKey.credentialId),
                saltoKey.saltoServerId.toString(), saltoKey.name, saltoKey.value, millis(saltoKey.issueTime),
                millis(saltoKey.expiryTime), saltoKey.sourceSiteFacilityId);
    }

    @Override
    public List<SaltoKey> getSaltoKeys() {
        final List<SaltoKey> keys = new ArrayList<>();
        try (Cursor cursor = query("SELECT credential_id, salto_server_id, name, value, issue_time, expiry_time,"
                + " source_site_facility_id FROM salto_keys")) {
            while (cursor.moveToNext()) {
                keys.add(new SaltoKey(bytes(cursor, 0), UUID.fromString(cursor.getString(1)), cursor.getString(2),
                        cursor.getString(3), date(cursor, 4), date(cursor, 5), cursor.getInt(6)));
            }
        }
        return keys;
    }

    @Override
    public void deleteSaltoKey(byte[] credentialId, UUID serverId) {
        // Removes only the key from that server for that credential; keys of other servers stay.
        exec("DELETE FROM salto_keys WHERE credential_id = ? AND salto_server_id = ?", hex(credentialId), serverId.toString());
    }

    @Override
    public void deleteSaltoKeysForCredential(byte[] credentialId) {
        exec("DELETE FROM salto_keys WHERE credential_id = ?", hex(credentialId));
    }

    @Override
    public List<SharedCredential> getSharedCredentials(byte[] credentialId) {
        final List<SharedCredential> sharedCredentials = new ArrayList<>();
        // Sites come back in table order, unsorted; an unknown credential gives an empty list.
        try (Cursor cursor = query("SELECT name, facility_id FROM shared_credentials WHERE credential_id = ?", hex(credentialId))) {
            while (cursor.moveToNext()) {
                sharedCredentials.add(new SharedCredential(cursor.getString(0), cursor.getInt(1)));
            }
        }
        return sharedCredentials;
    }

    @Override
    public void deleteSharedCredential(byte[] credentialId, int facilityId) {
        // Only the share to that one site goes; the credential's other shares stay.
        exec("DELETE FROM shared_credentials WHERE credential_id = ? AND facility_id = ?", hex(credentialId), facilityId);
    }

    @Override
    public void deleteSharedCredentials(byte[] credentialId) {
        exec("DELETE FROM shared_credentials WHERE credential_id = ?", hex(credentialId));
    }

    @Override
    public void addSharedCredential(byte[] credentialId, SharedCredential sharedCredential) {
        exec("INSERT INTO shared_credentials VALUES (?, ?, ?)", hex(credentialId), sharedCredential.facilityId,
                sharedCredential.name);
    }

    @Override
    public String getEncryptedE2eSecretKey() {
        // The key text goes through the settings table unchanged, the same way as the IV in
        // getE2eIv().
        return getSetting(ENCRYPTED_E2E_SECRET_KEY);
    }

    @Override
    public void setEncryptedE2eSecretKey(String encryptedSiteE2eKey) {
        setSetting(ENCRYPTED_E2E_SECRET_KEY, encryptedSiteE2eKey);
    }

    /**
     * aaid and key_id are raw blobs; only credential_id is hex text.
     */
    private static List<FidoCredential> fidoCredentials(Cursor cursor) {
        final List<FidoCredential> credentials = new ArrayList<>();
        while (cursor.moveToNext()) {
            credentials.add(new FidoCredential(bytes(cursor, 0), cursor.getString(1), cursor.getBlob(2), cursor.getBlob(3)));
        }
        return credentials;
    }

    @Override
    public List<FidoCredential> getFidoCredentials(byte[] credentialId) {
        try (Cursor cursor = query("SELECT credential_id, app_id, aaid, key_id FROM fido_credentials WHERE credential_id = ?",
                hex(credentialId))) {
            return fidoCredentials(cursor);
        }
    }

    @Override
    public List<FidoCredential> getFidoCredentials(int siteFacilityId) {
        // Matches through the owning mobile credential's site, so credentials only shared to the
        // site are not included, and revoked credentials are not filtered out.
        try (Cursor cursor = query("SELECT f.credential_id, f.app_id, f.aaid, f.key_id FROM fido_credentials f"
                + " JOIN mobile_credentials m ON f.credential_id = m.credential_id WHERE m.facility_id = ?", siteFacilityId)) {
            return fidoCredentials(cursor);
        }
    }

    @Override
    public void addFidoCredential(FidoCredential fidoCredential) {
        exec("INSERT INTO fido_credentials VALUES (?, ?, ?, ?)", hex(fidoCredential.credentialId), fidoCredential.appId,
                fidoCredential.aaid, fidoCredential.keyId);
    }

    @Override
    public void deleteFidoCredential(byte[] credentialId) {
        exec("DELETE FROM fido_credentials WHERE credential_id = ?", hex(credentialId));
    }

    @Override
    public boolean containsFidoCredentials() {
        // LIMIT 1 stops at the first row; moveToFirst() is true exactly when the table has any
        // row.
        try (Cursor cursor = query("SELECT 1 FROM fido_credentials LIMIT 1")) {
            return cursor.moveToFirst();
        }
    }

    @Override
    public String getE2eIv() {
        return getSetting(E2E_IV);
    }

    @Override
    public void setE2eIv(String e2eIv) {
        setSetting(E2E_IV, e2eIv);
    }

    @Override
    public List<SiteE2eKey> getSiteE2eKeys() {
        final List<SiteE2eKey> keys = new ArrayList<>();
        try (Cursor cursor = query("SELECT credential_id, site_e2e_key FROM site_e2e_keys")) {
            while (cursor.moveToNext()) {
                keys.add(new SiteE2eKey(bytes(cursor, 0), cursor.getBlob(1)));
            }
        }
        return keys;
    }

    @Override
    public void addSiteE2eKey(SiteE2eKey siteE2eKey) {
        exec("INSERT INTO site_e2e_keys VALUES (?, ?)", hex(siteE2eKey.credentialId), siteE2eKey.siteE2eKey);
    }

    @Override
    public void deleteSiteE2eKeysForCredential(byte[] credentialId) {
        exec("DELETE FROM site_e2e_keys WHERE credential_id = ?", hex(credentialId));
    }

    private static final String NOTIFICATION_COLUMNS =
            "SELECT id, credential_id, title, body, occurrence_time, status FROM notifications";

    /**
     * Status goes through NotificationStatus.fromCode() on the integer code that
     * setNotificationStatus() and addNotification() write.
     */
    private static List<BroadcastNotification> notifications(Cursor cursor) {
        final List<BroadcastNotification> notifications = new ArrayList<>();
        while (cursor.moveToNext()) {
            notifications.add(new BroadcastNotification(cursor.getLong(0), bytes(cursor, 1), cursor.getString(2),
                    cursor.getString(3), date(cursor, 4), NotificationStatus.fromCode(cursor.getInt(5))));
        }
        return notifications;
    }

    @Override
    public List<BroadcastNotification> getNotifications() {
        // Newest occurrence first.
        try (Cursor cursor = query(NOTIFICATION_COLUMNS + " ORDER BY occurrence_time DESC")) {
            return notifications(cursor);
        }
    }

    @Override
    public BroadcastNotification getNotification(Long id) {
        // The Long id is bound as its decimal text and matches the integer id column.
        try (Cursor cursor = query(NOTIFICATION_COLUMNS + " WHERE id = ?", id)) {
            final List<BroadcastNotification> notifications = notifications(cursor);
            return notifications.isEmpty() ? null : notifications.get(0);
        }
    }

    @Override
    public void deleteNotifications(Long[] ids) {
        // One DELETE per id, outside any transaction unless the caller began one on this thread;
        // an empty array deletes nothing and ids with no row are passed over.
        for (Long id : ids) {
            exec("DELETE FROM notifications WHERE id = ?", id);
        }
    }

    @Override
    public void addRegistration(String username, String accountName, String appId, String facetId, String keyHandle) {
        // Plain INSERT: registering the same account twice adds a second row, which
        // getRegistrations() then returns as well.
        exec("INSERT INTO fido_registrations VALUES (?, ?, ?, ?, ?)", username, accountName, appId, facetId, keyHandle);
    }

    @Override
    public void updateKeyHandle(String username, String appId, String keyHandle) {
        // Updates every registration of the user at the app, whatever the account name.
        exec("UPDATE fido_registrations SET key_handle = ? WHERE username = ? AND app_id = ?", keyHandle, username, appId);
    }

    /** The registration of the account at the app; the model hash is not stored, so it selects nothing more. */
    @Override
    public void deleteRegistration(String username, String accountName, String appId, String fidoModelHash) {
        exec("DELETE FROM fido_registrations WHERE username = ? AND account_name = ? AND app_id = ?", username, accountName, appId);
    }

    @Override
    public String getRegistrationCount(String username) {
        // One row per username; no row gives null.
        try (Cursor cursor = query("SELECT count FROM registration_counts WHERE username = ?", username)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public void setRegistrationCount(String username, String registrationCount) {
        // INSERT OR REPLACE on the username key overwrites the earlier count.
        exec("INSERT OR REPLACE INTO registration_counts VALUES (?, ?)", username, registrationCount);
    }

    @Override
    public FidoASMPersistenceAppRegistration[] getRegistrations(String username, String appId) {
        // An empty array when the user has no registration at the app.
        final List<FidoASMPersistenceAppRegistration> registrations = new ArrayList<>();
        try (Cursor cursor = query("SELECT username, account_name, app_id, facet_id, key_handle FROM fido_registrations"
                + " WHERE username = ? AND app_id = ?", username, appId)) {
            while (cursor.moveToNext()) {
                registrations.add(new FidoASMPersistenceAppRegistration(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4)));
            }
        }
        return registrations.toArray(new FidoASMPersistenceAppRegistration[0]);
    }

    @Override
    public void setNotificationStatus(Long notificationId, NotificationStatus status) {
        // Stores the status's integer code, the one fromCode() turns back; an unknown id updates
        // nothing.
        exec("UPDATE notifications SET status = ? WHERE id = ?", status.getCode(), notificationId);
    }

    /** Stores the notification under a new id and returns it with that id. */
    @Override
    public BroadcastNotification addNotification(BroadcastNotification notification) {
        // insert() returns the row id that the AUTOINCREMENT column assigns, which exec() cannot
        // give; any id already in the given notification is not written.
        final ContentValues values = new ContentValues();
        values.put("credential_id", hex(notification.credentialId));
        values.put("title", notification.title);
        values.put("body", notification.body);
        values.put("occurrence_time", millis(notification.occurrenceTime));
        values.put("status", notification.status.getCode());
        return notification.copy(db().insert("notifications", null, values));
    }
}
