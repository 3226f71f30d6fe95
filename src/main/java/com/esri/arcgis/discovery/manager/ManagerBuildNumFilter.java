package com.esri.arcgis.discovery.manager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ManagerBuildNumFilter implements Filter {

  /**
   * Name of the init parameter holding the build number.
   */
  private static String buildNumParam = "buildnum";

  /**
   * Build number that is deployed.
   */
  private static String buildNum = null;

  /**
   * Path to the JavaScript files.
   */
  private static String jsPrefix = "js/";

  /**
   * Path to the CSS files.
   */
  private static String cssPrefix = "css/";

  /**
   * Log instance used to log messages
   */
  private static final Log log = LogFactory
          .getLog(ManagerBuildNumFilter.class);

  /**
   * Get the exception stack trace string.
   *
   * @param t the throwable to be formatted
   * @return exception stack trace as string
   */
  public static String getExceptionString(Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
 
  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    try {
      buildNum = filterConfig.getInitParameter(buildNumParam);
      log.error("Got buildnum:" + buildNum);
    } catch (Exception ex) {
      log.error("Got exception in init:" + getExceptionString(ex));
    }
  }
 
  /**
   * Forwards requests for build-numbered JavaScript and CSS content to the
   * path without the build number.
   *
   * @param servletRequest the servlet request that has the content
   * @param servletResponse the servlet response where the content will be written to
   * @param filterChain the filter chain for this request
   * @throws IOException if an I/O error occurs
   * @throws ServletException if servlet error occurs
   */
  @Override
  public void doFilter(ServletRequest servletRequest,
          ServletResponse servletResponse,
          FilterChain filterChain) throws IOException, ServletException {
     
    try {
      HttpServletRequest request = (HttpServletRequest) servletRequest;
      String mgrPrefix = "/arcgis/manager";
      String contextPath = new URI(request.getRequestURI()).normalize().toString();

      log.error("Processing contextPath " + contextPath);
      String newContextPath = null;
      
      if (buildNum != null) {
        String pathPrefix = mgrPrefix + "/" + buildNum;
        int prefixLength = pathPrefix.length(); 
        
        if (contextPath.startsWith(pathPrefix + "/" + jsPrefix) ||
                contextPath.startsWith(pathPrefix + "/" + cssPrefix)) {
          // Rewrite the request to use the new URI.
          newContextPath = contextPath.substring(prefixLength);
          log.error("Redirecting " + contextPath + " to " + newContextPath);
          servletRequest.getRequestDispatcher(newContextPath).
                  forward(servletRequest, servletResponse);          
        } else {
          log.error("Skipping " + contextPath);
          filterChain.doFilter(servletRequest, servletResponse);
        }
      } else {
        log.error("Buildnum property null, skipping " + contextPath);
        filterChain.doFilter(servletRequest, servletResponse);
      }
    } catch (Exception ex) {
      log.error("Got exception in doFilter:" + getExceptionString(ex));
      throw new ServletException(ex);
    }
  }
  
  @Override
  public void destroy() {}
}
