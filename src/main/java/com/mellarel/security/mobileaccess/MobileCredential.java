package com.mellarel.security.mobileaccess;

import java.net.URI;
import java.util.Date;

/** A credential registered on this phone for one site (facility). */
public interface MobileCredential {
    String getId();

    int getFacilityId();

    String getFacilityName();

    boolean isSecondFactor();

    Date getRegisteredDate();

    URI getSessionUri();
}
