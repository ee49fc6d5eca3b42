/*
 * Declares the storage contract for the mobile access store. It holds mobile credentials keyed by
 * byte-array credential ids and integer facility ids, together with their TOTP secrets, digital
 * ids, server-issued keys, shared credentials, FIDO credentials, site end-to-end keys and
 * broadcast notifications. It also keeps update-time bookkeeping and the FIDO ASM registration
 * calls that come with FidoASMPersistence. The nested classes are plain field holders passed into
 * and returned from these methods. Per-credential records are tied back to their mobile credential
 * by the credentialId byte array they carry, and the delete-by-credential methods remove them in
 * bulk.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.security.fidoauthenticators.FidoASMPersistence;
import com.mellarel.security.fidoauthenticators.FidoASMPersistenceAppRegistration;

import java.io.Closeable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

interface Database extends Closeable, FidoASMPersistence {

    /**
     * Narrows Closeable.close by dropping IOException, so callers can close the store without
     * catching a checked exception.
     */
    @Override
    void close();

    Transaction beginTransaction();

    /**
     * Finds a mobile credential that should be used for a given site.
     *
     * @param facilityId The target site's facility id
     * @return A mobile credential id to use at the given site
     */
    byte[] findMobileCredentialToUse(int facilityId);

    /**
     * Gets a mobile credential from its id.
     * @param credentialId The mobile credential's id
     * @return A mobile credential with the given id
     */
    MobileCredential getMobileCredential(byte[] credentialId);

    /**
     * Gets mobile credentials that match the given filter
     * @param filter Filter to apply to the query
     * @return All mobile credentials that match the given filter
     */
    List<MobileCredential> getMobileCredentials(MobileCredentialFilter filter);

    /**
     * Adds a mobile credential to the database
     * @param credential The mobile credential to add
     */
    void addMobileCredential(MobileCredential credential);

    /**
     * Deletes by the site's facility id, while the overload below deletes by the credential's own
     * id.
     */
    void deleteMobileCredential(int facilityId);

    void deleteMobileCredential(byte[] credentialId);

    /**
     * Separate from the delete methods; MobileCredential carries a revoked flag alongside its
     * other fields.
     */
    void markMobileCredentialRevoked(byte[] credentialId);

    void setMobileCredentialSessionUri(byte[] credentialId, URI sessionUri);

    List<TotpSecret> getTotpSecrets();

    void addTotpSecret(TotpSecret secret);

    void deleteTotpSecret(byte[] credentialId);

    /**
     * Store-wide timestamp, while the URI pair below is kept per credential id.
     */
    Date getLastUpdateTime();

    void setLastUpdateTime(Date time);

    URI getLastUpdateUri(byte[] credentialId);

    void setLastUpdateUri(byte[] credentialId, URI uri);

    List<DigitalId> getDigitalIds();

    void addDigitalId(DigitalId digitalId);

    void deleteDigitalIdsForCredential(byte[] credentialId);

    void deleteDigitalId(byte[] credentialId, byte[] digitalId);

    /**
     * Returns a primitive array of facility ids rather than a List, unlike the other list queries.
     */
    int[] getRegisteredFacilityIds();

    void addSaltoKey(SaltoKey saltoKey);

    List<SaltoKey> getSaltoKeys();

    void deleteSaltoKey(byte[] credentialId, UUID serverId);

    void deleteSaltoKeysForCredential(byte[] credentialId);

    List<SharedCredential> getSharedCredentials(byte[] credentialId);

    void deleteSharedCredential(byte[] credentialId, int facilityId);

    void deleteSharedCredentials(byte[] credentialId);

    void addSharedCredential(byte[] credentialId, SharedCredential sharedCredential);

    /**
     * The encrypted key is handled as a String here; the matching IV is read and written
     * separately through getE2eIv and setE2eIv.
     */
    String getEncryptedE2eSecretKey();

    void setEncryptedE2eSecretKey(String encryptedSiteE2eKey);

    List<FidoCredential> getFidoCredentials(byte[] credentialId);

    List<FidoCredential> getFidoCredentials(int siteFacilityId);

    void addFidoCredential(FidoCredential fidoCredential);

    void deleteFidoCredential(byte[] credentialId);

    boolean containsFidoCredentials();

    String getE2eIv();

    void setE2eIv(String e2eIv);

    List<SiteE2eKey> getSiteE2eKeys();

    void addSiteE2eKey(SiteE2eKey siteE2eKey);

    void deleteSiteE2eKeysForCredential(byte[] credentialId);

    List<BroadcastNotification> getNotifications();

    /**
     * Takes a boxed Long, while BroadcastNotification keeps its id as a primitive long.
     */
    BroadcastNotification getNotification(Long id);

    void deleteNotifications(Long[] ids);

    /**
     * Field holder for one digital id; credentialId ties it to its mobile credential, which is how
     * deleteDigitalIdsForCredential selects rows, and sourceSiteFacilityId records a facility id.
     */
    class DigitalId {
        byte[] credentialId;
        byte[] id;
        String name;
        Date activationTime;
        Date expiryTime;
        String statusValue;
        String statusType;
        int sourceSiteFacilityId;

        DigitalId(byte[] credentialId, byte[] id, String name, Date activationTime, Date expiryTime, String statusValue, String statusType, int sourceSiteFacilityId) {
            this.credentialId = credentialId;
            this.id = id;
            this.name = name;
            this.activationTime = activationTime;
            this.expiryTime = expiryTime;
            this.statusValue = statusValue;
            this.statusType = statusType;
            this.sourceSiteFacilityId = sourceSiteFacilityId;
        }
    }

    class MobileCredential {
        /**
         * Builds the record from already-parsed objects; the overload below takes the raw stored
         * form.
         */
        public MobileCredential(byte[] credentialId, int facilityId, String name, Date registrationDate, URI sessionUri, boolean revoked) {
            this.credentialId = credentialId;
            this.facilityId = facilityId;
            this.name = name;
            this.registrationDate = registrationDate;
            this.sessionUri = sessionUri;
            this.revoked = revoked;
        }

        /**
         * Builds the record from its stored form: seconds since the epoch and a nullable URI
         * string.
         */
        public MobileCredential(byte[] credentialId, int facilityId, String name, long registrationSeconds, String sessionUriString, boolean revoked) {
            this.credentialId = credentialId;
            this.facilityId = facilityId;
            this.name = name;
            // Date expects milliseconds, so seconds are scaled by 1000; for example 1500000000
            // becomes 1500000000000 ms, and the long arithmetic keeps this from overflowing.
            this.registrationDate = new Date(registrationSeconds * 1000);
            this.revoked = revoked;

            try {
                // A null string gives a null sessionUri rather than an error. A string that fails
                // URI parsing raises IllegalStateException, and the parse exception is not
                // attached as its cause.
                this.sessionUri = sessionUriString != null ? new URI(sessionUriString) : null;
            } catch (URISyntaxException e) {
                throw new IllegalStateException("The database has a malformed URI stored in it");
            }
        }

        byte[] credentialId;
        int facilityId;
        String name;
        Date registrationDate;

        boolean revoked;
        URI sessionUri;
    }

    class TotpSecret {
        TotpSecret(byte[] credentialId, byte[] value) {
            this.credentialId = credentialId;
            this.value = value;
        }

        /**
         * Unlike the other holders, these fields are final, so a secret cannot be reassigned after
         * construction.
         */
        final byte[] credentialId;
        final byte[] value;
    }

    /**
     * Field holder for a key issued by the server that saltoServerId identifies. deleteSaltoKey
     * selects on the pair of credentialId and saltoServerId.
     */
    class SaltoKey {
        SaltoKey(byte[] credentialId, UUID saltoServerId, String name, String value, Date issueTime, Date expiryTime, int sourceSiteFacilityId) {
            this.credentialId = credentialId;
            this.saltoServerId = saltoServerId;
            this.name = name;
            this.value = value;
            this.issueTime = issueTime;
            this.expiryTime = expiryTime;
            this.sourceSiteFacilityId = sourceSiteFacilityId;
        }

        byte[] credentialId;
        UUID saltoServerId;
        String name;
        String value;
        Date issueTime;
        Date expiryTime;
        int sourceSiteFacilityId;
    }

    class FidoCredential {
        byte[] credentialId;
        String appId;
        byte[] aaid;
        byte[] keyId;

        FidoCredential(byte[] credentialId, String appId, byte[] aaid, byte[] keyId) {
            this.credentialId = credentialId;
            this.appId = appId;
            this.aaid = aaid;
            this.keyId = keyId;
        }
    }

    class SharedCredential {
        int facilityId;
        String name;

        /**
         * Parameters come name first, then facility id, which is the reverse of the field order;
         * callers must pass them in this order.
         */
        SharedCredential(String name, int facilityId) {
            this.facilityId = facilityId;
            this.name = name;
        }
    }

    class SiteE2eKey {
        SiteE2eKey(byte[] credentialId, byte[] siteE2eKey) {
            this.credentialId = credentialId;
            this.siteE2eKey = siteE2eKey;
        }

        byte[] credentialId;
        byte[] siteE2eKey;
    }

    class BroadcastNotification {
        BroadcastNotification(long id, byte[] credentialId, String title, String body, Date occurrenceTime, NotificationStatus status) {
            this.id = id;
            this.credentialId = credentialId;
            this.title = title;
            this.body = body;
            this.occurrenceTime = occurrenceTime;
            this.status = status;
        }

        /**
         * Returns a shallow copy: the credentialId array, the Date and the status object are the
         * same references as in this instance. An id of 0 keeps the current id. For example, on id
         * 7, copy(0) yields id 7 and copy(12) yields id 12.
         */
        BroadcastNotification copy(long id) {
            if (id == 0) {
                id = this.id;
            }
            return new BroadcastNotification(id, this.credentialId, this.title, this.body, occurrenceTime, status);
        }

        long id;
        byte[] credentialId;
        String title;
        String body;
        Date occurrenceTime;
        NotificationStatus status;
    }

    /**
     * These registration calls use plain String identifiers, and the registration count is also
     * stored and returned as a String.
     */
    void addRegistration(String username, String accountName, String appId, String facetId, String keyHandle);

    void updateKeyHandle(String username, String appId, String keyHandle);

    void deleteRegistration(String username, String accountName, String appId, String fidoModelHash);

    String getRegistrationCount(String username);

    void setRegistrationCount(String username, String registrationCount);

    FidoASMPersistenceAppRegistration[] getRegistrations(String username, String appId);

    void setNotificationStatus(Long notificationId, NotificationStatus status);

    /**
     * Returns a BroadcastNotification instead of void, so callers should use the returned object
     * rather than the one they passed in.
     */
    BroadcastNotification addNotification(BroadcastNotification notification);
}
