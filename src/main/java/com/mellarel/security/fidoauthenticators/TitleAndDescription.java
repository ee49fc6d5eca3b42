package com.mellarel.security.fidoauthenticators;

/** The title and description that the fingerprint prompt shows. */
public class TitleAndDescription {
    private final String mTitle;
    private final String mDescription;

    public TitleAndDescription(String title, String description) {
        mTitle = title;
        mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
