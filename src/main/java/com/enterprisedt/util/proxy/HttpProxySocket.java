package com.enterprisedt.util.proxy;

import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 *  Socket that tunnels connections through a HTTP proxy using CONNECT.
 *  This implementation supports authenticated HTTP proxies using the
 *  'basic' authentication mechanism, which uses plain text password
 *  transmission.
 *
 */
public class HttpProxySocket extends Socket implements StreamSocket
{
  private static Logger logger = Logger.getLogger("HttpProxySocketProvider");
  
  /** Remote host this session is connected to via the proxy server */
  private String remoteHost;

  /** Remote port this session is connected to via the proxy server */
  private int remotePort;
  
  /** Response of the proxy server to the CONNECT request **/
  private HttpResponse response;
   
  HttpProxySocket(){}
  
  
  /** {@inheritDoc} */
  public boolean isSecureMode() {
    return false;
  }
  
  /** {@inheritDoc} */
  public String getRemoteHost() {
    return remoteHost;  
  }

  /** {@inheritDoc} */
  public void setRemoteHost(String remoteHost){
    this.remoteHost = remoteHost;
  }
 
  
 /**
  * Connects to the target given via a proxy.
  * 
  * @param host Host name or IP address of the target
  * @param port port to connect to on the target
  * @param proxyHost proxy host/IP 
  * @param proxyPort proxy port
  * @param username authentication username
  * @param password authentication password
  * @param connectTimeout Connect timeout value in milliseconds used when connecting to the proxy socket.
  * @param userAgent - User-Agent request header field value
  * @return the socket
  *
  * @throws IOException - proxy failure
  * @throws UnknownHostException - proxy host name resolution failure
  * @throws SocketException - setup failure
  */
 public static HttpProxySocket connectViaProxy(String host, int port, String proxyHost, int proxyPort, String username, String password, int connectTimeout, String userAgent) throws IOException, UnknownHostException {
   
   return connectViaProxy(host, port, proxyHost, proxyPort, null,  username, password, connectTimeout, userAgent);
 }
 
 
 /* A 'helper' method that opens the "real" socket connection via the proxy server.
  */
  public static HttpProxySocket connectViaProxy(String host, int port, String proxyHost, int proxyPort, String protocol, String username, String password, int connectTimeout, String userAgent)   throws IOException, UnknownHostException {
   
   HttpProxySocket hps = connectSocket(proxyHost, proxyPort, connectTimeout);
    
   hps.setRemoteHost(host);
   String detail ="- ";
      
   try {
     InputStream pin = hps.getInputStream();
     OutputStream pout = hps.getOutputStream();

     HttpRequest req = new HttpRequest();
     req.setHeaderBegin("CONNECT "+(protocol==null? "" : protocol)+host+":"+port+" HTTP/1.1");
     req.setHeaderField("Host", host+":"+port);
     req.setHeaderField("User-Agent", userAgent);
     req.setHeaderField("Pragma", "No-Cache");
     req.setHeaderField("Proxy-Connection", "Keep-Alive");
    
     pout.write(req.toString().getBytes("US-ASCII"));
     pout.flush();

     hps.response = new HttpResponse(pin);  

     detail=hps.response.getHeaderField("server");
     
     if (hps.response.getStatus() == 407) {
       
       String realm = hps.response.getAuthenticationRealm();
       String method = hps.response.getAuthenticationMethod();
            
      if (realm == null) realm = "";
       
       if(!method.equalsIgnoreCase("basic")){
         if(method.equalsIgnoreCase("digest")){
           throw new IOException("Digest authentication is not supported");
         }else{
           throw new IOException("'" + method+ "' is not supported");
         }
       }else{

         // close 1st socket
         hps.close();
         hps = connectSocket(proxyHost, proxyPort, connectTimeout);
       
         hps.setRemoteHost(host);
         pin = hps.getInputStream();
         pout = hps.getOutputStream();
         
        req.setBasicAuthentication(username,password);

        pout.write(req.toString().getBytes("US-ASCII"));
        pout.flush();
        hps.response = new HttpResponse(pin);  
      
      }
     } 
    

     int status = hps.response.getStatus();
    
     if (status >= 200 && status <= 299) {
       // Successful connection
     hps.detail = detail;
     return hps;
     } else {
       throw new IOException("Proxy tunnel setup failed: " + hps.response.getStartLine());
     }
 
   } catch (SocketException e) {
     throw new SocketException("Error communicating with proxy server "+proxyHost+":"+proxyPort+" (" + e.getMessage()+")");  
   }
    
  
 }
 
 private static HttpProxySocket connectSocket(String proxyHost, int proxyPort, int connectTimeout)  throws IOException, UnknownHostException {
    HttpProxySocket hps = new HttpProxySocket();
    SocketAddress socketAddress = new InetSocketAddress(proxyHost, proxyPort);
      
    // make remote connection.
    hps.connect(socketAddress, connectTimeout);
      
    return hps;
   
 }
   
 public String toString(){
   return "HTTPProxySocket [Proxy IP="+getInetAddress()+ ",Proxy Port="+getPort()+",localport="+getLocalPort()+
         "Remote Host="+remoteHost+"Remote Port="+remotePort+
         "]"; 
 }

/**
  * Gets the response header.
  *
  * @return a response header
 */
 public HttpHeader getResponseHeader()
 {
   return response;
 }
  
  private String detail;

 /** Shows the info of the http proxy server**/
  public String getDetail(){
   return detail;
 }
 
 
}
