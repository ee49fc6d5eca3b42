/*
 * Holds one HTTP reply: the request URI, the status code, multi-valued headers and an optional raw
 * body.
 */
package com.mellarel.sb

import java.net.URI

open class HttpResponseBase(val requestUrl: URI, val statusCode: Int, val headers: Map<String, List<String>>, val body: ByteArray?) {

}
