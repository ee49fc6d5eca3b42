@file:JvmName("NetworkClientKt")

package com.mellarel.sb

import java.net.URI

import kotlin.collections.emptyMap

import rx.Observable

/**
 * GET sends no body; flags are passed through unchanged.
 */
fun <TResponse> NetworkClient.get(url: URI, decoder: Decoder<TResponse>, flags: Int = 0): Observable<HttpResponse<TResponse>> {
    return request(url, HttpMethod.GET, null, decoder, flags)
}

fun <TRequest : Encodable, TResponse> NetworkClient.post(url: URI, body: TRequest?, decoder: Decoder<TResponse>, flags: Int = 0): Observable<HttpResponse<TResponse>> {
    return request(url, HttpMethod.POST, body, decoder, flags)
}

/**
 * Uses the raw data request, so the response is not decoded, and no extra headers are sent.
 */
fun NetworkClient.delete(url: URI): Observable<HttpResponseBase> {
    return dataRequest(url, HttpMethod.DELETE, null, emptyMap())
}
