package com.mellarel.security.mobileaccess;

import java.io.Closeable;

/** A database transaction: close() commits it if setSuccessful() was called, else rolls it back. */
interface Transaction extends Closeable {
    void setSuccessful();

    @Override
    void close();
}
