/*
 * Serves images over HTTP on this machine, for the tests and the example: each path answers with
 * its bytes, any other with 404, and every request is counted by path.
 */
package com.swmansion.enriched.markdown

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class ImageServer(private val files: Map<String, ByteArray>) : AutoCloseable {
  val requests = mutableMapOf<String, Int>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  init {
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      synchronized(requests) { requests[path] = (requests[path] ?: 0) + 1 }
      val body = files[path]
      exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
      exchange.responseBody.use { if (body != null) it.write(body) }
    }
    server.start()
  }

  fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  override fun close() = server.stop(0)
}
