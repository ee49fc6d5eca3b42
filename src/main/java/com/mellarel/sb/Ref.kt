package com.mellarel.sb

/**
 * A mutable box, so a value can be replaced from inside a callback.
 */
class Ref<T>(var value: T)
