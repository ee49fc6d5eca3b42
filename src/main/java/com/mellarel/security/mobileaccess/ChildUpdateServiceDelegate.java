package com.mellarel.security.mobileaccess;

/** A feature service that takes part in the cloud sync of UpdatesService. */
interface ChildUpdateServiceDelegate {
}
