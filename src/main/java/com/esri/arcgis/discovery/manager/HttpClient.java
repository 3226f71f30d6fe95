package com.esri.arcgis.discovery.manager;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

/**
 * HTTP client that calls the ArcGIS REST API using GET and POST requests. Also,
 * sets up the SSL configuration for HTTPS connections.
 */
public class HttpClient {

  private static final Set<String> allowedProtocols = 
          new HashSet<String>(Arrays.asList("http", "https"));

  /**
   * Makes a GET request to the server url and returns the response.
   *
   * @param url url of the server
   * @param parameters req parameters
   * @param headers req headers
   * @return the response from the server
   */
  public static InputStream get(String url,
          Map<String, String> parameters,
          Map<String, String> headers){

    DefaultHttpClient httpClient = null; 

    try {
      httpClient = getNewHttpClient(url);

      String queryParams = "";
      if (parameters != null) {
        for (String key : parameters.keySet()) {
          queryParams += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(parameters.get(key), "UTF-8") + "&";
        }
      }
      // append param key value pairs to url
      url = url + "?" + queryParams;

      HttpGet httpGetRequest = new HttpGet(url);
      HttpParams params = httpGetRequest.getParams();
      params.setParameter("http.protocol.handle-redirects", false);
      httpGetRequest.setParams(params);

      if (headers != null) {
        for (String headerName : headers.keySet()) {
          httpGetRequest.setHeader(headerName, headers.get(headerName));
        }
      }

      HttpResponse response = httpClient.execute(httpGetRequest);

      int status = response.getStatusLine().getStatusCode();

      if (status != HttpStatus.SC_OK) {
        throw new Exception("Server returned HTTP status code " + status + ". Requested URL: " + url);
      }

      HttpEntity respEntity = response.getEntity();
      InputStream inStream = respEntity.getContent();
      byte[] data = StreamUtil.readBytesFromStream(inStream);
      return new ByteArrayInputStream(data); 

    } catch (Exception e) {
      throw new RuntimeException(e);

    } finally {
      if (httpClient != null) {
        httpClient.getConnectionManager().shutdown();
      }
    }
  }
    
  /**
   * Makes a POST request to the server and returns the response.
   *
   * @param url url of the server
   * @param parameters req parameters
   * @param headers req headers
   * @return the response from the server
   */
  public static InputStream post(String url,  
          Map<String, String> parameters, 
          Map<String, String> headers) {
    
    DefaultHttpClient httpClient = null;  
    
    try {
      httpClient = getNewHttpClient(url);
            
      HttpPost httpPost = new HttpPost(url);
      HttpParams httpParams = httpPost.getParams();
      httpParams.setParameter("http.protocol.handle-redirects", false);
      httpPost.setParams(httpParams);
            
      if (headers != null) {
        for (String headerName : headers.keySet()) {
          httpPost.setHeader(headerName, headers.get(headerName));
        }
      }
            
      // add params to request
      List <NameValuePair> postParams = new ArrayList <NameValuePair>();
      if (parameters != null) {
        for (String key : parameters.keySet()) {
          postParams.add(new BasicNameValuePair(key, parameters.get(key)));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));	
      }
            
      HttpResponse response = httpClient.execute(httpPost);

      int status = response.getStatusLine().getStatusCode();
            
      if(status != HttpStatus.SC_OK) {
        throw new Exception("Server returned HTTP status code " + status + ". Requested URL: " + url);
      }
            
      HttpEntity respEntity = response.getEntity();
      InputStream inStream = respEntity.getContent();
      byte[] data = StreamUtil.readBytesFromStream(inStream);
      return new ByteArrayInputStream(data); 
            
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if(httpClient != null) {
        httpClient.getConnectionManager().shutdown();
      }
    }

  }

  /**
   * Asserts whether the response object returned from the server is a success.
   * If the response is not a success, then the error details are extracted
   * from the response object and placed in an Exception.
   * 
   * @param jsonRespObj json response object
   * @param url url of the server
   * @throws java.lang.Exception if response object is an error
   */
  public static void assertResponseSuccess(JSONObject jsonRespObj, String url) throws Exception {
    
    if (jsonRespObj.has("status")) {
      String status = jsonRespObj.getString("status");
      if (status.equalsIgnoreCase("error")) {
        StringBuilder messagesStr = new StringBuilder();
        messagesStr.append("The server returned an error.");
        JSONArray messages = jsonRespObj.optJSONArray("messages");
        if (messages != null) {
          messagesStr = new StringBuilder();
          for (int i = 0; i < messages.length(); i++) {
            messagesStr.append(messages.get(i));
          }
        }
        throw new Exception("The server at '" + url + "' returned an error. " + messagesStr.toString());
      }
    } else if (jsonRespObj.has("success")) {
      if (!jsonRespObj.getBoolean("success")) {
        StringBuilder messagesStr = new StringBuilder();
        messagesStr.append("The server returned a success.");
        JSONArray messages = jsonRespObj.optJSONArray("messages");
        if (messages != null) {
          messagesStr = new StringBuilder();
          for (int i = 0; i < messages.length(); i++) {
            messagesStr.append(messages.get(i));
          }
        }
        throw new Exception("The server at '" + url + "' returned an error. " + messagesStr.toString());
      }
    } 
    
    if (jsonRespObj.has("error")) {
      JSONObject errorObj = jsonRespObj.getJSONObject("error");
      String message = errorObj.optString("message");
      if (message == null) {
        message = "The server returned an error.";
      }
      throw new Exception("The server at '" + url + "' returned an error. " + message);
    }
    
  }
  
  /**
   * Get an instance of DefaultHttpClient. If url is HTTPS, then it enables
   * SSL config using the platform's default certificate validation.
   * 
   * @param url url of the server
   * @return instance of DefaultHttpClient class
   * @throws java.net.MalformedURLException if url is not proper
   * @throws java.security.KeyManagementException if the SSL context cannot be initialized
   * @throws java.security.NoSuchAlgorithmException if the SSL protocol is not available
   */
  public static DefaultHttpClient getNewHttpClient(String url) 
          throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException {
    Args.checkForNull(url);
    
    URL urlObj = new URL(url);
    
    if (urlObj.getProtocol().equalsIgnoreCase("http")) {
      
      return new DefaultHttpClient();
      
    } else {
      
      SSLContext sslContext = SSLContext.getInstance("SSL");

      // use the platform's default trust managers
      sslContext.init(null, null, new SecureRandom());

      SSLSocketFactory sf = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      int sslPort = urlObj.getPort() != -1 ? urlObj.getPort() : urlObj.getDefaultPort();
      Scheme httpsScheme = new Scheme("https", sslPort, sf);
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(httpsScheme); 
      ClientConnectionManager cm = new ThreadSafeClientConnManager(schemeRegistry);
      return new DefaultHttpClient(cm);

    }
  }
  public static boolean isUrlAllowed(String url) {
    return isUrlAllowed(url, allowedProtocols);
  }

  private static boolean isUrlAllowed(String url, Set<String> allowedProtocols) {
    if(url == null) {
      return false;
    }

    URL u = null;

    try {
      u = new URL(url);
    } catch(MalformedURLException ex) {
      return false;
    }
    if( !allowedProtocols.contains(u.getProtocol()) ) {
      return false;
    }

    String host = u.getHost();
    if( host.matches("(?i)localhost") || host.matches("\\[::1\\]") ) {
      return false;
    }

    InetAddress[] addrs = null;
    try {
      addrs = InetAddress.getAllByName(u.getHost());
    } catch(UnknownHostException ex) {
      return false;
    }

    for (InetAddress addr : addrs) {
      if( addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isLinkLocalAddress() ) {
        return false;
      }
    }

    return true;
  }
}
