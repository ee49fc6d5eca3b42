/*
 * Sends HTTP requests through HttpURLConnection and returns each response as an RxJava Observable.
 * The typed path in backgroundRequest encodes the body and logs it. It then hands the bytes to
 * backgroundDataRequest and decodes the returned bytes into an HttpResponse. backgroundDataRequest
 * runs each subscription on its own new thread and emits one HttpResponseBase or an error. The
 * request and dataRequest variants wrap the background ones and move delivery onto
 * AndroidMainThreadScheduler.instance(). All connections share the SSL socket factory built once
 * in init and the default headers given to the constructor.
 */
package com.mellarel.sb

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.subscriptions.Subscriptions

open class DefaultNetworkClient(
    private val defaultRequestHeaders: Map<String, String>,
    val requestTimeout: Int
): NetworkClient {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(DefaultNetworkClient::class.java)
        /**
         * Shared zero-length array used as the response body when the connection gives no stream
         * to read.
         */
        val emptyByteArray = byteArrayOf()
    }

    /**
     * Set once in init and given to every HTTPS connection this client opens.
     */
    private var mSocketFactory: SSLSocketFactory

    init {
        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers, trust managers and random source make the TLS context use the
        // installed providers' defaults.
        sslContext.init(null, null, null)
        mSocketFactory = sslContext.socketFactory
    }

    override fun <TRequest : Encodable, TResponse> request(
        url: URI,
        method: HttpMethod,
        body: TRequest?,
        decoder: Decoder<TResponse>,
        flags: Int
    ): Observable<HttpResponse<TResponse>> {
        return backgroundRequest(url, method, body, decoder, flags)
            .observeOn(AndroidMainThreadScheduler.instance())
    }

    override fun <TRequest : Encodable, TResponse> backgroundRequest(
        url: URI,
        method: HttpMethod,
        body: TRequest?,
        decoder: Decoder<TResponse>,
        flags: Int
    ): Observable<HttpResponse<TResponse>> {
        // defer postpones encoding and logging until each subscription, so every subscriber gets
        // its own encode and its own network call.
        return Observable.defer {
            var encodedBody: ByteArray? = null
            var additionalHeaders: Map<String, String>? = null
            // REQUEST_SENSITIVE suppresses debug logging
            if (body != null) {
                encodedBody = body.encode()
                additionalHeaders = mapOf("Content-Type" to "application/json")
                // The body is logged only when flags is not equal to REQUEST_SENSITIVE. Any other
                // flags value, including zero, logs it.
                if (flags != NetworkClient.REQUEST_SENSITIVE) {
                    LOG.debug("$method $url Body = ${String(encodedBody)}")
                }
            } else {
                if (flags != NetworkClient.REQUEST_SENSITIVE) {
                    LOG.debug("$method $url No-Body")
                }
            }

            // Only a body passed in here gets the Content-Type header. It goes in as an additional
            // header, so it overrides a default header with the same key.
            backgroundDataRequest(url, method, encodedBody, additionalHeaders).map { base ->
                // Attempt deserialization
                var deserializedBody: TResponse? = null
                if (base.body != null) {
                    try {
                        deserializedBody = decoder.decode(base.body)
                    } catch (e: Throwable) {
                        // A decode failure does not fail the Observable. The response is still
                        // emitted with its raw bytes and a null decoded body.
                        LOG.warn("$url failed to decode JSON with error $e")
                    }

                    if (flags != NetworkClient.REQUEST_SENSITIVE) {
                        LOG.debug("$url response length = ${base.body.size}")
                    }
                }
                HttpResponse(url, base.statusCode, base.headers, base.body, deserializedBody)
            }
        }
    }

    override fun dataRequest(
        url: URI,
        method: HttpMethod,
        body: ByteArray?,
        additionalHttpHeaders: Map<String, String>?
    ): Observable<HttpResponseBase> {
        return backgroundDataRequest(url, method, body, additionalHttpHeaders)
            .observeOn(AndroidMainThreadScheduler.instance())
    }

    override fun backgroundDataRequest(
        url: URI,
        method: HttpMethod,
        body: ByteArray?,
        additionalHttpHeaders: Map<String, String>?
    ): Observable<HttpResponseBase> {
        // No work starts until subscription. Each subscriber gets a new thread, with no pooling.
        return Observable.unsafeCreate<HttpResponseBase> { subscriber ->
            Thread {
                // Once added to the subscriber, this subscription is marked when the subscriber
                // unsubscribes. The checks below poll it to stop early.
                var subscription = Subscriptions.empty()
                subscriber.add(subscription)

                var connection: HttpURLConnection
                try {
                    // The connection is opened outside the main try. On this failure there is no
                    // connection to disconnect, so the thread returns right after reporting the
                    // error.
                    connection = url.toURL().openConnection() as HttpURLConnection
                } catch (e: IOException) {
                    subscriber.onError(e)
                    return@Thread
                }

                try {
                    connection.useCaches = false
                    // requestTimeout is in seconds and is turned into milliseconds, so 30 becomes
                    // 30000 for both the connect and the read timeout.
                    connection.connectTimeout = requestTimeout * 1000
                    connection.readTimeout = requestTimeout * 1000

                    // If https, set the SSL socket factory
                    if (connection is HttpsURLConnection) {
                        connection.sslSocketFactory = mSocketFactory
                    }

                    // On every early return after this point, nothing more is emitted, but the
                    // finally block still disconnects.
                    if (subscription.isUnsubscribed) {
                        // no-op connection and finish before we connect it
                        return@Thread
                    }

                    connection.requestMethod = method.value

                    // Merge default headers with additional headers
                    val mergedRequestHeaders = defaultRequestHeaders.toMutableMap()
                    // putAll lets additional headers replace defaults. With a default "Accept" of
                    // "a" and an additional "Accept" of "b", "b" is sent.
                    if (additionalHttpHeaders != null) {
                        mergedRequestHeaders.putAll(additionalHttpHeaders)
                    }

                    // Write request properties into the connection
                    for ((key, value) in mergedRequestHeaders) {
                        connection.setRequestProperty(key, value)
                    }

                    if (body != null) {
                        // doOutput must be set before outputStream is requested. Writing the body
                        // is what sends the request.
                        connection.doOutput = true
                        val os = connection.outputStream
                        os.write(body)
                        os.flush()
                    }

                    if (subscription.isUnsubscribed) {
                        return@Thread
                    }

                    // BEGIN READ DATA
                    val statusCode = connection.responseCode

                    // Status codes of 400 and above are read from errorStream, which can be null.
                    // In that case the body stays the empty array.
                    val inputStream: InputStream?
                    if (statusCode >= 400) {
                        inputStream = connection.errorStream
                    } else {
                        inputStream = connection.inputStream
                    }

                    var data = DefaultNetworkClient.emptyByteArray
                    if (inputStream != null) {
                        val bufferedInputStream = BufferedInputStream(inputStream)
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        val buf = ByteArray(512)

                        while (true) {
                            // Cancellation is checked between reads of up to 512 bytes, so an
                            // unsubscribed download stops within one chunk.
                            if (subscription.isUnsubscribed) {
                                return@Thread
                            }

                            val count = bufferedInputStream.read(buf)
                            if (count == -1) {
                                break
                            }

                            byteArrayOutputStream.write(buf, 0, count)
                        }
                        data = byteArrayOutputStream.toByteArray()
                    }

                    if (subscription.isUnsubscribed) {
                        return@Thread
                    }

                    // A null headerFields map is replaced with an empty one. Exactly one value is
                    // emitted before completion.
                    subscriber.onNext(HttpResponseBase(url, statusCode, connection.headerFields ?: mapOf(), data))
                    subscriber.onCompleted()
                    return@Thread

                } catch (e: IOException) {
                    // Only IOException is turned into onError. The connection is disconnected in
                    // every case that reaches this try.
                    subscriber.onError(e)
                } finally {
                    // disconnect the connection when finished with it
                    connection.disconnect()
                }

            }.start()
        }
    }
}
