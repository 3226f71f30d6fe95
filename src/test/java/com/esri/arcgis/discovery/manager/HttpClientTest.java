/*
 * Tests the static HttpClient helpers against a local Upstream server that records the last
 * request it got. get and post are checked for how they encode parameters, pass headers and report
 * a 404. assertResponseSuccess is checked for which JSON replies it rejects, and isUrlAllowed for
 * which URLs it lets through. A fresh Upstream on an ephemeral port is started before each test
 * and stopped after it, so the recorded method, URI, body and headers belong to the call just
 * made.
 */
package com.esri.arcgis.discovery.manager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientTest {

  /**
   * The value holds a space and an ampersand, so the tests show that form encoding turns "a b&c"
   * into "a+b%26c" rather than splitting it into two pairs.
   */
  private static final Map<String, String> PARAMS = Collections.singletonMap("q", "a b&c");
  private static final Map<String, String> HEADERS = Collections.singletonMap("X-Test", "1");

  private Upstream upstream;

  @Before
  public void start() throws Exception {
    upstream = new Upstream("127.0.0.1").answer("/ok", 200, "hello").answer("/missing", 404, "");
  }

  @After
  public void stop() {
    upstream.close();
  }

  private static String read(InputStream in) throws Exception {
    return new String(in.readAllBytes(), UTF_8);
  }

  @Test
  public void getSendsEncodedQueryAndHeadersAndReturnsTheBody() throws Exception {
    assertEquals("hello", read(HttpClient.get(upstream.url("/ok"), PARAMS, HEADERS)));
    assertEquals("GET", upstream.method);
    assertEquals("/ok?q=a+b%26c&", upstream.uri);
    assertEquals("1", upstream.headers.getFirst("X-Test"));

    // Null params and headers are accepted here, and a 404 reply surfaces as a RuntimeException
    // whose message carries the status code.
    RuntimeException e = assertThrows(RuntimeException.class,
            () -> HttpClient.get(upstream.url("/missing"), null, null));
    assertTrue(e.getMessage().contains("404"));
  }

  @Test
  public void postSendsFormAndHeadersAndReturnsTheBody() throws Exception {
    assertEquals("hello", read(HttpClient.post(upstream.url("/ok"), PARAMS, HEADERS)));
    assertEquals("POST", upstream.method);
    assertEquals("q=a+b%26c", upstream.body);
    assertEquals("1", upstream.headers.getFirst("X-Test"));

    RuntimeException e = assertThrows(RuntimeException.class,
            () -> HttpClient.post(upstream.url("/missing"), PARAMS, null));
    assertTrue(e.getMessage().contains("404"));
  }

  /**
   * Any Exception type passes if its message contains the expected text; the actual message is the
   * assertion's failure text, so a mismatch shows what was thrown.
   */
  private static void assertRefused(String reply, String message) {
    Exception e = assertThrows(Exception.class,
            () -> HttpClient.assertResponseSuccess(new JSONObject(reply), "http://server"));
    assertTrue(e.getMessage(), e.getMessage().contains(message));
  }

  @Test
  public void assertResponseSuccessThrowsOnEachErrorForm() throws Exception {
    assertRefused("{\"status\":\"error\",\"messages\":[\"bad input\"]}", "bad input");
    assertRefused("{\"success\":false,\"messages\":[\"not done\"]}", "not done");
    assertRefused("{\"error\":{\"message\":\"broken\"}}", "broken");
    // Replies with status "success" or with success true must return without throwing.
    HttpClient.assertResponseSuccess(new JSONObject("{\"status\":\"success\"}"), "http://server");
    HttpClient.assertResponseSuccess(new JSONObject("{\"success\":true}"), "http://server");
  }

  @Test
  public void isUrlAllowedTakesOnlyOutsideHttpHosts() {
    assertTrue(HttpClient.isUrlAllowed("http://203.0.113.7/rest"));
    assertTrue(HttpClient.isUrlAllowed("https://203.0.113.7/rest"));
    // Refused are null, an unparsable string, a non-HTTP scheme, loopback by name, by IPv4 and in
    // both IPv6 spellings, the wildcard address, a link-local address, and a host that cannot
    // resolve.
    String[] refused = {null, "not a url", "ftp://203.0.113.7/rest", "http://localhost/rest",
        "http://127.0.0.1/rest", "http://[::1]/rest", "http://[0:0:0:0:0:0:0:1]/rest", "http://0.0.0.0/rest",
        "http://169.254.169.254/latest",
        "http://no-such-host.invalid/rest"};
    for (String url : refused) {
      assertFalse(url, HttpClient.isUrlAllowed(url));
    }
  }
}
