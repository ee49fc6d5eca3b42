/*
 * Kinds of child service, as plain enum constants with no data.
 */
package com.mellarel.security.mobileaccess;

enum ChildServiceType {
    NOTIFICATIONS,
    SALTO,
    TOTP,
    DIGITAL_ID,

    E2E_ENCRYPTION,
    SHARED_CREDENTIALS,
};
