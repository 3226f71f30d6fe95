/*
 * Drives ManagerBuildNumFilter with Mockito mocks. A filter initialised with a "buildnum"
 * parameter must forward requests for js and css files under that build number to the same path
 * with the "/arcgis/manager/<build>" prefix removed. It must pass every other request down the
 * chain.
 */
package com.esri.arcgis.discovery.manager;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ManagerBuildNumFilterTest {

  private static ManagerBuildNumFilter filter(String buildNum) throws Exception {
    FilterConfig config = mock(FilterConfig.class);
    when(config.getInitParameter("buildnum")).thenReturn(buildNum);
    ManagerBuildNumFilter filter = new ManagerBuildNumFilter();
    filter.init(config);
    return filter;
  }

  /**
   * getRequestDispatcher is stubbed only for the expected path, so a forward to any other path
   * gets null from the mock and the verify fails.
   */
  private static void assertForwarded(ManagerBuildNumFilter filter, String uri, String path) throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    ServletResponse response = mock(ServletResponse.class);
    RequestDispatcher dispatcher = mock(RequestDispatcher.class);
    FilterChain chain = mock(FilterChain.class);
    when(request.getRequestURI()).thenReturn(uri);
    when(request.getRequestDispatcher(path)).thenReturn(dispatcher);
    filter.doFilter(request, response, chain);
    verify(dispatcher).forward(request, response);
    verify(chain, never()).doFilter(request, response);
  }

  /**
   * getRequestDispatcher is left unstubbed and returns null from the mock, so an attempt to
   * forward fails the test instead of passing silently.
   */
  private static void assertPassedDown(ManagerBuildNumFilter filter, String uri) throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    ServletResponse response = mock(ServletResponse.class);
    FilterChain chain = mock(FilterChain.class);
    when(request.getRequestURI()).thenReturn(uri);
    filter.doFilter(request, response, chain);
    verify(chain).doFilter(request, response);
  }

  @Test
  public void forwardsBuildNumberedJsAndCssAndPassesOtherPathsDown() throws Exception {
    ManagerBuildNumFilter filter = filter("1000");
    assertForwarded(filter, "/arcgis/manager/1000/js/a.js", "/js/a.js");
    assertForwarded(filter, "/arcgis/manager/1000/css/b.css", "/css/b.css");
    // Each case here changes one part of the path: it has no build number, a different build
    // number, or a folder other than js or css.
    assertPassedDown(filter, "/arcgis/manager/js/a.js");
    assertPassedDown(filter, "/arcgis/manager/999/js/a.js");
    assertPassedDown(filter, "/arcgis/manager/1000/img/c.png");
  }

  @Test
  public void withoutBuildNumEveryPathGoesDown() throws Exception {
    // With no buildnum init parameter, even a path shaped like a numbered script is passed down.
    assertPassedDown(filter(null), "/arcgis/manager/1000/js/a.js");
  }
}
