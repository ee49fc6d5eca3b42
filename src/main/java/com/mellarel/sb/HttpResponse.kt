/*
 * Extends the raw response with a value decoded into type T, which may be null.
 */
package com.mellarel.sb

import java.net.URI

class HttpResponse<T>(requestUrl: URI, statusCode: Int, headers : Map<String, List<String>>, body: ByteArray?, val decoded: T?) : HttpResponseBase(requestUrl, statusCode, headers, body) {

}
