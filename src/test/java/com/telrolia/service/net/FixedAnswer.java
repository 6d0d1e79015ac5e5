/*
 * Replaces StubBackend with an HttpServer on the same port that answers every path with 200 and a
 * fixed body. StubBackend is stopped first so the port is free, and the caller must stop the
 * returned server.
 */
package com.telrolia.service.net;

import ch.talderen.oscar.StubBackend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A server on the stand-in's port that gives every request the same 200 answer. */
final class FixedAnswer {

	private FixedAnswer() {
	}

	static HttpServer serve(String contentType, String body) throws IOException {
		StubBackend.stop();
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", StubBackend.PORT), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The length is the UTF-8 byte count, not the string length, so non-ASCII bodies are
			// not cut short.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}
}
