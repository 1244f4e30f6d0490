/*
 * Normalises loosely written host addresses such as "host", "host:port/path" or "[v6]:port" into
 * URLs, and compares two addresses for the same host. convertToURL does the parsing;
 * stripToHostname and isSameHost both call it and use only its host part. isSameHost first
 * compares the names as text and can then fall back to DNS lookups.
 */
package com.nortetix.util;

import com.nortetix.shared.StringUtils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;

public class UrlUtil {

  public static boolean isSameHost(String hostAddress1, String hostAddress2, boolean resolveNames) {
    String h1 = convertToURL(hostAddress1, false).getHost();
    String h2 = convertToURL(hostAddress2, false).getHost();

    if("127.0.0.1".equalsIgnoreCase(h1)) h1 = "localhost";
    if("127.0.0.1".equalsIgnoreCase(h2)) h2 = "localhost";

    if(h1.equalsIgnoreCase(h2)) return true;

    if(resolveNames) {
      try {
        InetAddress adr1;
        // "localhost" resolves to the machine's own address rather than loopback, so it can equal
        // the machine's real hostname.
        if("localhost".equalsIgnoreCase(h1)) {
          adr1 = InetAddress.getLocalHost();
        } else {
          adr1 = InetAddress.getByName(h1);
        }
        InetAddress adr2;
        if("localhost".equalsIgnoreCase(h2)) {
          adr2 = InetAddress.getLocalHost();
        } else {
          adr2 = InetAddress.getByName(h2);
        }
        boolean x = adr1.equals(adr2);
        return x;
      } catch (UnknownHostException e) {
        return false;
      }
    }

    return false;

  }

  /**
   * Strips any port numbers or path information
   */
  @NotNull
  public static String stripToHostname(@NotNull final String hostAddress) {
    return convertToURL(hostAddress, false).getHost();
  }

  @NotNull
  public static URL convertToURL(String hostAddress, boolean secure) {
    final URL url;
    try {
      // Input that already has a scheme is parsed as is, and the secure flag is ignored.
      if(hostAddress.contains("://")) {
        url = new URL(hostAddress);
      } else {
        String scheme = secure ? "https" : "http";

        int x = hostAddress.indexOf('/');
        String s = x == -1 ? hostAddress : hostAddress.substring(0,x); // remove path portion (if any)
        int y;
        String hostname;


        // For "[::1]:8080" the hostname is "[::1]" and y is 5, which points at ':', so the port is
        // 8080.
        if(s.startsWith("[")) { // is this an IPv6 address
          int z = s.indexOf("]");
          if(z == -1) throw new MalformedURLException("Hostname contains a [, but no corresponding ]");
          y = z+1;
          hostname = s.substring(0, y); // includes the bracket characters
        } else if(StringUtils.patternCount(s, ":") > 1) {
          hostname = s;
          y = -1;
        } else {
          y = s.indexOf(':');
          if(y == -1) {
            hostname = s;
          } else {
            hostname = s.substring(0,y);
          }
        }
        int p;
        // A trailing colon with nothing after it, as in "host:", leaves p at -1, the URL default
        // port.
        if(y != -1 && s.length() > y+1 && s.charAt(y) == ':') {
          p = Integer.parseInt(s.substring(y+1));
        } else {
          p = -1;
        }

        url = new URL(scheme, hostname, p, "/");
      }
    } catch (NumberFormatException e) {
      throw new RuntimeException("This address contained an invalid value for the port number: " + hostAddress, e);
    } catch (MalformedURLException e) {
      throw new RuntimeException("Cannot convert " + hostAddress +" to a valid URL", e);
    }
    return url;
  }

}
