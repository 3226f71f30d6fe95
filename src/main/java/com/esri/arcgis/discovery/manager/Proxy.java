/*
 * Forwards a browser request to the target URL given in the _proxyUrl parameter and streams the
 * target's status, headers and body back to the caller. service applies its gates in order: the
 * Referer must contain "/manager/", both the target and this server's own rest/info URL must pass
 * HttpClient.isUrlAllowed, and the caller must hold an admin, publisher or super user token, or
 * else the target must start with the owning system's generateToken URL read from rest/info. Only
 * then is f=json added to the target, a per-request client built by getNewHttpClient, and a GET or
 * form POST copy of the request sent with redirects off. The client's connection manager is shut
 * down when each request ends.
 */
package com.esri.arcgis.discovery.manager;

import org.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

@WebServlet("/Proxy")
public class Proxy extends HttpServlet 
{
   
  private static final long serialVersionUID = 1L;
   
  /**
   * Passed as http.connection.timeout on each forwarded request, which HttpClient reads as
   * milliseconds.
   */
  public static final int CONNECTION_TIMEOUT = 5000;
   
  /**
   * Default size of buffer used to read data
   */
  private static final int DEFAULT_BUFFER_LENGTH = 1024;

  /**
   * Constant to check if token validation is enabled or not.
   */
  private static final boolean ENABLE_TOKEN_VALIDATION = true;

  /**
   * Request parameter holding the URL to forward to.
   */
  private static final String FORWARDING_URL = "_proxyUrl";
  
  /**
   * Token parameter name
   */
  private static final String PROXY_TOKEN = "_proxyToken";
  /**
   * Forwards the request to another server and writes its response back. 
   *
   * @param request Http servlet request
   * @param response Http servlet response
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
  {
    // The wildcard allow-origin header is added only to cross-origin requests, those that carry an
    // Origin header.
    if(request.getHeader("Origin") != null) {
      response.setHeader("Access-Control-Allow-Origin","*");
    }

    // A request with no Referer passes this check; only a Referer that lacks "/manager/" is
    // refused.
    String reqReferer = request.getHeader("Referer");
    if (reqReferer != null && reqReferer.contains("/manager/") == false) { 
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    String reqUrl = null;
    String completeRequestURL = request.getRequestURL().toString();
    reqUrl = request.getParameter(FORWARDING_URL);
    if (reqUrl != null) {
      reqUrl = URLDecoder.decode(reqUrl, "UTF-8");
    }
    String serverRestInfoURL = completeRequestURL.substring(0, completeRequestURL.indexOf("/manager/")) + "/rest/info";

    // isUrlAllowed rejects null, schemes other than http and https, localhost, [::1], hosts that
    // do not resolve, and hosts that resolve to any loopback, wildcard or link-local address.
    if (reqUrl == null || HttpClient.isUrlAllowed(reqUrl) == false || HttpClient.isUrlAllowed(serverRestInfoURL) == false) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    if(Proxy.ENABLE_TOKEN_VALIDATION) {
      try {
        // The token is read from the _proxyToken parameter. Any exception here, including a user
        // who is none of admin, publisher or super user, falls through to the fallback below
        // instead of refusing at once.
        WebSecurityManager webSecurityManager = new WebSecurityManager(request, response);
        webSecurityManager.setTokenParameterName(PROXY_TOKEN);
        webSecurityManager.authenticate(new String[]{PROXY_TOKEN});
        if ((webSecurityManager.isUserAdmin() == false) && (webSecurityManager.isUserPublisher() == false) && (webSecurityManager.isSuperUser() == false)) {
          throw new Exception("Use of proxy requires a valid token.");
        }
      } catch (Exception ex) {
        try {

          // Fallback: POSTs f=json to this server's rest/info and allows only targets starting
          // with "<owningSystemUrl>/sharing/generateToken".
          Map<String, String> params = new HashMap<String, String>();
          params.put("f", "json");

          JSONObject responseJSON = new JSONObject(convertStreamToString(HttpClient.post(serverRestInfoURL, params, null)));
          // getString throws when the key is missing, so a server without owningSystemUrl ends in
          // the refusal below as well.
          String owningSystemUrlStr = responseJSON.getString("owningSystemUrl");
          if( owningSystemUrlStr == null ) {
            throw new Exception("Use of proxy requires a valid token.");
          }

          String owningSystemGenerateTokenUrl = owningSystemUrlStr + "/sharing/generateToken";
          if( reqUrl.startsWith(owningSystemGenerateTokenUrl) == false ) {
            throw new Exception("Use of proxy requires a valid token.");
          }
        } catch(Exception ex1)  {
          // Any failure in the fallback, including a network error while reaching rest/info, ends
          // the request as refused.
          response.setStatus(HttpServletResponse.SC_FORBIDDEN);
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }
      }
    }

    URL url = null;
    
    if ((reqUrl == null) || (reqUrl.length() == 0))
      throw new IOException("URL to connect is null");
    
    try
    {
      url = new URL(reqUrl);
    }
    catch (MalformedURLException e)
    {
      throw new IOException("URL is not a valid URL" + reqUrl, e);
    }    

    // If the query is non-blank and lacks "f=json" (case-insensitive), "&f=json" is appended;
    // otherwise "?f=json" is appended. E.g. .../info?a=1 becomes .../info?a=1&f=json, and .../info
    // becomes .../info?f=json. The url object keeps the form without the appended parameter.
    if(url.getQuery()!=null && !url.getQuery().trim().equals("")){
      if(url.getQuery().toLowerCase().trim().indexOf("f=json") < 0)
        reqUrl += "&f=json";
    }else{
      reqUrl += "?f=json";
    }

    // Both values are non-null empty strings, so setAuthCredentials registers basic credentials
    // with an empty user name and password.
    String username = "";
    String password = "";
    
    //Response from server
    HttpResponse proxyResponse = null;
    DefaultHttpClient client = null;
    try{
      
      //Create a new HTTPClient
      client = getNewHttpClient(reqUrl);
      //Set the credentials in the HTTPClient if needed
      setAuthCredentials(client, username, password, url);
      HttpUriRequest httpRequest = null;
      HttpParams httpParams = null;
      //Get all the info from the incoming Request and forward it to the downstream request 
      String parameterName; 
      
      // Only GET is forwarded as GET, using reqUrl's own query alone. Every other method, e.g. PUT
      // or DELETE, becomes a POST.
      if ("GET".equalsIgnoreCase(request.getMethod()))
      {
        httpRequest = new HttpGet(reqUrl);
      }
      else
      {
        //For POST and every other request types
        HttpPost httpPost = new HttpPost(reqUrl);
        
        // The form body copies the incoming parameters except _proxyUrl and _proxyToken;
        // getParameter yields only the first value of a repeated parameter.
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        
        Enumeration<String> requestParameters = request.getParameterNames();
        while(requestParameters.hasMoreElements())
        {
          parameterName = requestParameters.nextElement();
          if(parameterName.equalsIgnoreCase(FORWARDING_URL) == false && parameterName.equalsIgnoreCase(PROXY_TOKEN) == false) {
            postParameters.add(new BasicNameValuePair(parameterName, request.getParameter(parameterName)));
          }
        }
        
        httpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
        httpRequest = httpPost;
      }  
      
      httpParams = httpRequest.getParams();
      Enumeration<String> requestHeaders = request.getHeaderNames();
      String headerName;
      String headerValue;
    
      while (requestHeaders.hasMoreElements())
      {
        headerName = requestHeaders.nextElement();
        
        // Host and Content-Length are left for HttpClient to set for the new target and body; the
        // caller's Cookie and Authorization headers are not passed on.
        if (headerName.equalsIgnoreCase( "host" ) == false && headerName.equalsIgnoreCase( "Content-Length" ) == false
                && headerName.equalsIgnoreCase( "Cookie" ) == false && headerName.equalsIgnoreCase( "Authorization" ) == false)
        {
          headerValue = request.getHeader(headerName);
          httpRequest.addHeader(headerName, headerValue);
        }
      }
      
      // Set on this request only, before execute; with redirects off, a redirect status goes back
      // to the caller unchanged.
      httpParams.setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
      httpParams.setParameter("http.protocol.handle-redirects", false);

      // Get the response
      try{
        proxyResponse = client.execute(httpRequest);
      }
      catch(ConnectException e){
        e.printStackTrace();
        response.sendError(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
        return;
      }
      
      HttpEntity entity = proxyResponse.getEntity();
      // The status and headers are copied before the body is written, because writing the body
      // commits the response and later header changes would be lost.
      response.setStatus(proxyResponse.getStatusLine().getStatusCode());
      
      Header[] headers = proxyResponse.getAllHeaders();
      for (Header h: headers)
        response.addHeader(h.getName(), h.getValue());

      // Write the response to the output streams 
      writeToStream(entity.getContent(), response.getOutputStream());
    }
    catch(Exception e)
    {
      //Send the exception as an error response
      e.printStackTrace();
      response.sendError(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
    }
    finally
    {
      if (client != null)
        client.getConnectionManager().shutdown();
    }

  }
   
  /**
   * The \A delimiter matches only at the start of input, so the first token is the whole stream;
   * an empty stream gives "".
   */
  private static String convertStreamToString(java.io.InputStream is) {
    Scanner s = new Scanner(is).useDelimiter("\\A");
    return s.hasNext() ? s.next() : "";
  }

  /**
   * Sets NTLM or basic credentials in the client
   * @param client the client to set the credentials on
   * @param username user name, optionally prefixed with a domain and a backslash
   * @param password password
   * @param url target URL
   */
  private static void setAuthCredentials(DefaultHttpClient client, String username, String password, URL url)
  {
    // A name such as "DOM\name" is split at the first backslash into domain "DOM" and user "name"
    // for NTLM; any other name becomes basic credentials. Either kind applies to AuthScope.ANY, so
    // it is offered to every host and realm that asks.
    if ( (username != null && password != null) )
    {
      Credentials userCredentials = null;
      
      if (username != null && username.contains("\\"))
      {
        String domain = username.substring(0, username.indexOf("\\"));
        String justUsername = username.replace(domain + "\\", "");      
        userCredentials = new NTCredentials(justUsername, password, "machine.domain.com", domain);        
      }
      else
      {
        userCredentials = new UsernamePasswordCredentials(username, password);
      }
      
      CredentialsProvider credentialsProvider = client.getCredentialsProvider();
      credentialsProvider.setCredentials(AuthScope.ANY, userCredentials);
            
    }
  }
  
  /**
   * Write the response contents from InputStream to OutputStream
   */
  public static void writeToStream(InputStream inStream, OutputStream outStream)throws Exception{
    // Copies in chunks of up to 1024 bytes until read returns -1, then flushes and closes both
    // streams, so the caller's streams are closed on return.
    byte[] buffer = new byte[DEFAULT_BUFFER_LENGTH];
    
    // Wrap the streams in a BufferedOutputStream.
    BufferedOutputStream bufferedOut = new BufferedOutputStream(outStream);
    BufferedInputStream bufferedIn = new BufferedInputStream(inStream);
  
    int read = 0;  
    while ((read = bufferedIn.read(buffer)) != -1) 
    {
      bufferedOut.write(buffer, 0, read);
    }    
    
    bufferedOut.flush();
    bufferedOut.close();
    bufferedIn.close();
        
  }

  /**
   * A URL with the http scheme gets a default client. Any other scheme gets an SSL context with
   * default key and trust managers, browser-compatible hostname checks, and a registry holding
   * only "https" on the URL's explicit port or the scheme default.
   */
  public static DefaultHttpClient getNewHttpClient(String url) throws Exception
  {
    URL urlObj = new URL(url);
      
    if (urlObj.getProtocol().equalsIgnoreCase("http"))
    {
      return new DefaultHttpClient();
    }
    else
    {
      SSLContext sslContext = SSLContext.getInstance("SSL");

      // use the platform's default trust managers
      sslContext.init(null, null, new SecureRandom());
    
      SSLSocketFactory sf = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      int sslPort = urlObj.getPort() != -1 ? urlObj.getPort() : urlObj.getDefaultPort();
      Scheme httpsScheme = new Scheme("https", sslPort, sf);
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(httpsScheme);
      ClientConnectionManager cm = new ThreadSafeClientConnManager(schemeRegistry);
      DefaultHttpClient client = new DefaultHttpClient(cm);
          
      // Enable NTLM authentication
      client.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
      // Both target and proxy authentication prefer NTLM, then Digest, then Basic; this order and
      // the NTLM factory apply only to clients from the SSL branch.
      List<String> authpref = new ArrayList<String>();
      authpref.add("NTLM");
      authpref.add("Digest");
      authpref.add("Basic");
      client.getParams().setParameter("http.auth.target-scheme-pref", authpref);
      client.getParams().setParameter("http.auth.proxy-scheme-pref", authpref);
          
      return client;       
     
    }
  } 
}
