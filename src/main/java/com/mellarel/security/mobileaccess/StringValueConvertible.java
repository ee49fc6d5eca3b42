/*
 * Gives a value's code as a string, such as an error's kind.
 */
package com.mellarel.security.mobileaccess;

public interface StringValueConvertible {
    String stringValue();
}
