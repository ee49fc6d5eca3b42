package com.mellarel.security.fidoauthenticators;

/** A mutable holder, for values set inside callbacks. */
class Ref<T> {
    private T mValue;

    Ref(T value) {
        mValue = value;
    }

    T get() {
        return mValue;
    }

    void set(T value) {
        mValue = value;
    }
}
