/*
 * Provides the local HTTP endpoint shared by the UI tests and the client tests.
 */
package com.dalratix.androiddiagnostic

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Starts a diagnostic server on 127.0.0.1 and points the app at it. [reply] turns the posted
 * body into an HTTP status and a response body; an empty body is sent as none.
 */
fun startDiagnosticServer(reply: (String) -> Pair<Int, String>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/android-diagnostic/submit") { exchange ->
            val (code, body) = reply(exchange.requestBody.bufferedReader().readText())
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer to send no body at all.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
        // Port 0 let the system pick a free port, and address.port reports the one actually bound.
        // The property is set only after start, so the app never sees an address that is not
        // listening; it is global, so the latest server wins.
        System.setProperty("diagnostic.endpoint", "http://127.0.0.1:${address.port}/api/android-diagnostic/submit")
    }
