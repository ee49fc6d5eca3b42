/*
 * Declares a server with a readable port that can be restarted on a document root or stopped.
 */
package com.mellarel.sb

import java.io.IOException

interface HttpServerService {
    val port: Int
	@Throws(IOException::class)
	fun restart(documentRoot: File)
    fun stop()
}
