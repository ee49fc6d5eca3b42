package com.mellarel.sb

/**
 * The HTTP request methods the network client sends; value is the method name on the wire.
 */
enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST"),
    DELETE("DELETE")
}
