/*
 * Stand-in for the hosting server's security manager, which can't be had here.
 * It checks a caller's token against a token file, a properties file of
 * token=role lines (role: admin, publisher, superuser or user) whose path is
 * the system property tokens.file, and tells the role that the token has.
 */
package com.esri.arcgis.discovery.security.manager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSecurityManager {

  private final HttpServletRequest request;

  private String tokenParameterName;

  private String role;

  public WebSecurityManager(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
  }

  public void setTokenParameterName(String tokenParameterName) {
    this.tokenParameterName = tokenParameterName;
  }

  /**
   * Looks the token of the request up in the token file.
   *
   * @param parameterNames the token parameters, as the caller names them; this
   *        stand-in reads only the one set by setTokenParameterName
   * @throws Exception if the request has no token, the token is unknown or
   *         the token file cannot be read
   */
  public void authenticate(String[] parameterNames) throws Exception {
    String token = request.getParameter(tokenParameterName);
    if (token == null) {
      throw new Exception("No token.");
    }
    Properties tokens = new Properties();
    try (InputStream in = new FileInputStream(System.getProperty("tokens.file"))) {
      tokens.load(in);
    }
    role = tokens.getProperty(token);
    if (role == null) {
      throw new Exception("Invalid token.");
    }
  }

  public boolean isUserAdmin() {
    return "admin".equals(role);
  }

  public boolean isUserPublisher() {
    return "publisher".equals(role);
  }

  public boolean isSuperUser() {
    return "superuser".equals(role);
  }
}
