package com.esri.arcgis.discovery.manager;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A JDK HTTP server on a loopback address that records the last request it
 * got and answers each path with a fixed status and body.
 */
class Upstream implements AutoCloseable {

  private final String host;
  private final HttpServer server;

  volatile String method;
  volatile String uri;
  volatile String body;
  volatile Headers headers;

  /**
   * @param host loopback address as written in a URL, such as 127.0.0.1
   */
  Upstream(String host) throws IOException {
    this.host = host;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
    server.start();
  }

  /**
   * Answers requests under path with status and reply, and an Upstream header.
   */
  Upstream answer(String path, int status, String reply) {
    server.createContext(path, exchange -> {
      method = exchange.getRequestMethod();
      uri = exchange.getRequestURI().toString();
      headers = exchange.getRequestHeaders();
      body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
      byte[] bytes = reply.getBytes(UTF_8);
      exchange.getResponseHeaders().add("Upstream", "yes");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    return this;
  }

  String url(String path) {
    return "http://" + host + ":" + server.getAddress().getPort() + path;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
