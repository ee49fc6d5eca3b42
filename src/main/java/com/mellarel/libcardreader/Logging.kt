/*
 * Abstracts logging into five level methods, each taking a preformatted message string.
 */
package com.mellarel.libcardreader

/**
 * A minimal logging abstraction.
 */
public interface Logging {
    public fun debug(msg: String)
    public fun error(msg: String)
    public fun info(msg: String)
    public fun verbose(msg: String)
    public fun warn(msg: String)
}
