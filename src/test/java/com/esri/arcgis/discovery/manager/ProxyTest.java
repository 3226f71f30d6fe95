/*
 * Runs Proxy.service end to end with a mocked request and response and a live Upstream server. The
 * tests check what reaches the upstream (query, form body, headers) and what comes back to the
 * client (status, body, copied headers). They also check which calls end in 401 or 500. Each test
 * gets a new Upstream and a new static mock, and the mocked response writes into the buffer that
 * body() reads.
 */
package com.esri.arcgis.discovery.manager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * Calls Proxy.service as Tomcat does. The proxy refuses loopback addresses,
 * and tests reach only loopback, so HttpClient.isUrlAllowed lets through the
 * URLs on 127.0.0.1 here (HttpClientTest checks it on its own); other URLs
 * take the real check. Tokens come from stubs/tokens.properties (the
 * tokens.file system property).
 */
public class ProxyTest {

  private static final String HOST = "127.0.0.1";

  private Upstream upstream;
  private MockedStatic<HttpClient> urlCheck;
  private final ByteArrayOutputStream written = new ByteArrayOutputStream();
  private HttpServletResponse response;

  @Before
  public void start() throws Exception {
    urlCheck = mockStatic(HttpClient.class, CALLS_REAL_METHODS);
    urlCheck.when(() -> HttpClient.isUrlAllowed(startsWith("http://" + HOST + ":"))).thenReturn(true);
    upstream = new Upstream(HOST);
    // The /arcgis/rest/info reply names the /portal path of this same server as owningSystemUrl,
    // which the no-token test relies on as the owning portal.
    upstream.answer("/data", 200, "{\"a\":1}")
            .answer("/arcgis/rest/info", 200, "{\"owningSystemUrl\":\"" + upstream.url("/portal") + "\"}")
            .answer("/missing", 404, "{}")
            .answer("/portal/sharing/generateToken", 200, "{\"token\":\"t\"}");
    response = mock(HttpServletResponse.class);
    // Everything the proxy writes to the client lands in written, which body() decodes as UTF-8.
    when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
      @Override
      public void write(int b) {
        written.write(b);
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setWriteListener(WriteListener listener) {
      }
    });
  }

  @After
  public void stop() {
    upstream.close();
    // Closing the static mock ends the HttpClient stubbing on this thread; without it, the next
    // test's mockStatic would fail because a static mock is already registered.
    urlCheck.close();
  }

  /**
   * Each call builds a fresh request mock because the enumerations of parameter and header names
   * can be read only once. The response mock is shared, so verifications count over every call in
   * a test.
   */
  private void call(String method, Map<String, String> params, Map<String, String> headers) throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getMethod()).thenReturn(method);
    when(request.getRequestURL()).thenReturn(new StringBuffer(upstream.url("/arcgis/manager/Proxy")));
    // Names missing from the map answer null, as a servlet request does for an absent parameter or
    // header.
    when(request.getParameter(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
    when(request.getParameterNames()).thenReturn(Collections.enumeration(params.keySet()));
    when(request.getHeader(anyString())).thenAnswer(i -> headers.get(i.getArgument(0)));
    when(request.getHeaderNames()).thenReturn(Collections.enumeration(headers.keySet()));
    new Proxy().service(request, response);
  }

  /**
   * Takes alternating key and value arguments; for example, params("a","1","b","2") gives {a=1,
   * b=2} in that order, and an odd count throws ArrayIndexOutOfBoundsException.
   */
  private static Map<String, String> params(String... pairs) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put(pairs[i], pairs[i + 1]);
    }
    return map;
  }

  private String body() {
    return new String(written.toByteArray(), UTF_8);
  }

  @Test
  public void getWithAdminTokenIsForwarded() throws Exception {
    call("GET", params("_proxyUrl", upstream.url("/data"), "_proxyToken", "admin-token"),
            params("Origin", "http://client", "X-Test", "1", "Cookie", "s=1", "Authorization", "Basic eDp5"));
    // _proxyUrl and _proxyToken are not forwarded and f=json is added; X-Test passes while Cookie
    // and Authorization are dropped.
    assertEquals("/data?f=json", upstream.uri);
    assertEquals("1", upstream.headers.getFirst("X-Test"));
    assertEquals(null, upstream.headers.getFirst("Cookie"));
    assertEquals(null, upstream.headers.getFirst("Authorization"));
    assertEquals("{\"a\":1}", body());
    verify(response).setStatus(200);
    verify(response).addHeader("Upstream", "yes");
    verify(response).setHeader("Access-Control-Allow-Origin", "*");
    call("GET", params("_proxyUrl", upstream.url("/missing"), "_proxyToken", "admin-token"), params());
    // The upstream's 404 is passed on as the response status rather than turned into an error.
    verify(response).setStatus(404);
  }

  @Test
  public void postWithPublisherTokenForwardsFormLessProxyParameters() throws Exception {
    call("POST", params("_proxyUrl", upstream.url("/data"), "_proxyToken", "publisher-token", "name", "a b\u00e9"),
            params());
    assertEquals("POST", upstream.method);
    // The proxy's own parameters are left out of the form, and the é in the value goes out as its
    // UTF-8 bytes, %C3%A9.
    assertEquals("name=a+b%C3%A9", upstream.body);
    assertEquals("{\"a\":1}", body());
  }

  @Test
  public void refusalsEndIn401() throws Exception {
    String data = upstream.url("/data");
    // There are five refused calls: a Referer from another site, no _proxyUrl, a localhost URL
    // that the real isUrlAllowed rejects, no token, and a token whose role is user.
    call("GET", params("_proxyUrl", data, "_proxyToken", "admin-token"), params("Referer", "http://client/other/"));
    call("GET", params("_proxyToken", "admin-token"), params());
    call("GET", params("_proxyUrl", data.replace(HOST, "localhost"), "_proxyToken", "admin-token"), params());
    call("GET", params("_proxyUrl", data), params());
    call("GET", params("_proxyUrl", data, "_proxyToken", "user-token"), params());
    verify(response, times(5)).sendError(HttpServletResponse.SC_UNAUTHORIZED);
    // No output stream is ever requested, so none of the refusals wrote a body.
    verify(response, never()).getOutputStream();
  }

  @Test
  public void withoutTokenOnlyTheOwningPortalsGenerateTokenIsReached() throws Exception {
    // No token is sent; the generateToken path under the owning portal is served, while another
    // path under the same portal is refused.
    call("GET", params("_proxyUrl", upstream.url("/portal/sharing/generateToken")), params());
    assertEquals("{\"token\":\"t\"}", body());
    call("GET", params("_proxyUrl", upstream.url("/portal/sharing/rest")), params());
    verify(response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
  }

  @Test
  public void refusedConnectionEndsIn500() throws Exception {
    int port;
    // Binding port 0 and closing the socket at once leaves a free port with nothing listening, so
    // the proxy's connection attempt is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    call("GET", params("_proxyUrl", "http://" + HOST + ":" + port + "/data", "_proxyToken", "admin-token"), params());
    verify(response).sendError(eq(500), anyString());
  }

  @Test
  public void connectionToTheUpstreamIsClosedAfterTheReply() throws Exception {
    // A raw socket stands in for the upstream, so the test can see whether the proxy closes the
    // connection once it has read the reply.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
      CompletableFuture<Integer> afterReply = CompletableFuture.supplyAsync(() -> {
        try (Socket socket = server.accept()) {
          // The read timeout bounds the wait: if the proxy keeps the connection open, in.read()
          // throws after five seconds and afterReply.get() fails instead of hanging.
          socket.setSoTimeout(5000);
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
          // Skips the request line and the headers up to the blank line that ends them.
          while (!in.readLine().isEmpty()) {
          }
          // A Content-Length of 2 marks the reply as complete after "ok", so the proxy does not
          // need the connection closed to find the end of the body.
          socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(UTF_8));
          return in.read();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
      call("GET", params("_proxyUrl", "http://" + HOST + ":" + server.getLocalPort() + "/data",
              "_proxyToken", "admin-token"), params());
      assertEquals("ok", body());
      // A result of -1 means the proxy closed its side after taking the reply.
      assertEquals(-1, (int) afterReply.get());
    }
  }
}
