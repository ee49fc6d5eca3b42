/*
 * Holds fixed defaults for the app: a list of candidate web app URLs whose first entry serves as
 * the default, and a list of external links the app is allowed to open.
 */
package com.mellarel.sb

object PreferenceDefaults {

    /**
     * Order matters here, because the entry at index 0 becomes DEFAULT_WEB_APP_URL below.
     */
    val DEFAULT_WEB_APP_URL_HISTORY = listOf(
        "https://app.portal.example/fido/index.html",
        "https://app.portal.example/customer/index.html",
        "https://ccp-staging-app.vendor.example/fido/index.html",
        "https://ccp-staging-app.vendor.example/customer/index.html",
        "https://ccp-integration-app.vendor.example/fido/index.html",
        "https://ccp-integration-app.vendor.example/customer/index.html",
        "http://localhost:8081/fido/index.html",
        "http://localhost:8081/customer/index.html",
        "http://192.168.20.21:3000/fakeccp/index.html",
    )

    /**
     * Reordering the history list changes this default, and first() would throw if the list were
     * ever emptied.
     */
    val DEFAULT_WEB_APP_URL = DEFAULT_WEB_APP_URL_HISTORY.first()

    // External links that the app is allowed to open
    val ALLOWED_OUTSIDE_LINKS = listOf(
        "https://portal.example/end-user-terms-and-conditions",
        "https://smb.vendor.example/end-user-terms-and-conditions",
        "https://app.portal.example/customer/help/",
        "https://portal.example/portal",
        "https://assistant.example/portal",
        "https://tst.portal.example/portal",
        "https://tst.assistant.example/portal",
        "https://dev.portal.example/portal",
        "https://dev.assistant.example/portal",
        "https://play.google.com/store/apps/details?id=com.mellarel.sb",
    )
}
