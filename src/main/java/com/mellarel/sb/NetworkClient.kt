/*
 * Declares an Rx-based HTTP client with two request styles. Typed calls take an Encodable body and
 * a Decoder and return HttpResponse with the decoded value. Data calls send raw bytes plus extra
 * headers and return the undecoded HttpResponseBase. Each style has a background counterpart with
 * the same parameters. The extension functions below fix the method and pass the other arguments
 * through unchanged.
 */
package com.mellarel.sb

import java.net.URI

import rx.Observable

interface NetworkClient {
    companion object {
        /**
         * Used as the flags value whenever a typed call or the get and post helpers receive none.
         */
        const val REQUEST_DEFAULT = 0x000000
        const val REQUEST_SENSITIVE = 0x000100
    }

    fun <TRequest : Encodable, TResponse> request(url: URI, method: HttpMethod, body: TRequest?, decoder: Decoder<TResponse>, flags: Int = REQUEST_DEFAULT): Observable<HttpResponse<TResponse>>
    fun <TRequest : Encodable, TResponse> backgroundRequest(url: URI, method: HttpMethod, body: TRequest?, decoder: Decoder<TResponse>, flags: Int = REQUEST_DEFAULT): Observable<HttpResponse<TResponse>>
    fun dataRequest(url: URI, method: HttpMethod, body: ByteArray?, additionalHttpHeaders: Map<String, String>?): Observable<HttpResponseBase>
    fun backgroundDataRequest(url: URI, method: HttpMethod, body: ByteArray?, additionalHttpHeaders: Map<String, String>?): Observable<HttpResponseBase>
}

fun <TResponse> NetworkClient.get(url: URI, decoder: Decoder<TResponse>, flags: Int = NetworkClient.REQUEST_DEFAULT): Observable<HttpResponse<TResponse>> {
    return request(url, HttpMethod.GET, null, decoder, flags)
}

fun <TRequest : Encodable, TResponse> NetworkClient.post(url: URI, body: TRequest?, decoder: Decoder<TResponse>, flags: Int = NetworkClient.REQUEST_DEFAULT): Observable<HttpResponse<TResponse>> {
    return request(url, HttpMethod.POST, body, decoder, flags)
}

/**
 * Sends no body and no extra headers, so callers read only the status and raw body.
 */
fun NetworkClient.delete(url: URI): Observable<HttpResponseBase> {
    return dataRequest(url, HttpMethod.DELETE, null, emptyMap())
}
