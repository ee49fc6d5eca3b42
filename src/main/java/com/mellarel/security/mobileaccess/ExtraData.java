package com.mellarel.security.mobileaccess;

/** Extra fields a credential may carry from its registration, as a JSON-able value. */
public interface ExtraData {
    Object getExtraData();
}
