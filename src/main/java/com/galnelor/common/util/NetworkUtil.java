package com.galnelor.common.util;

import com.galnelor.common.log.LoggerManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class NetworkUtil {

  private static final Pattern IPV4_LITERAL = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

  /**
   * IPv4 addresses of the interfaces that are up, skipping loopback and multicast, in enumeration
   * order. The list is empty when enumeration fails.
   */
  public static List<String> getLocalAddresses() {
    List<String> res = new ArrayList<String>();
    try {
      for (NetworkInterface netint : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!netint.isUp()) {
          continue;
        }
        for (InetAddress inetAddress : Collections.list(netint.getInetAddresses())) {
          if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress() &&
              !inetAddress.isMulticastAddress()) {
            res.add(inetAddress.getHostAddress());
          }
        }
      }
    } catch (SocketException e) {
      LoggerManager.getInstance().getLogger("remote", "NetworkUtil")
          .logNewLine("Error enumerating network interfaces: " + e.getMessage());
    }
    return res;
  }

  /**
   * True for loopback, private (10/8, 172.16/12, 192.168/16, fc00::/7) and link-local addresses.
   * Only IP literals are looked at, so no name is ever resolved; anything else is not local.
   */
  public static boolean isLocalNetworkAddress(String address) {
    if (address == null || (address.indexOf(':') < 0 && !IPV4_LITERAL.matcher(address).matches())) {
      return false;
    }
    InetAddress inetAddress;
    try {
      inetAddress = InetAddress.getByName(address);
    } catch (UnknownHostException e) {
      return false;
    }
    if (inetAddress.isLoopbackAddress() || inetAddress.isSiteLocalAddress() ||
        inetAddress.isLinkLocalAddress()) {
      return true;
    }
    return inetAddress instanceof Inet6Address && (inetAddress.getAddress()[0] & 0xfe) == 0xfc;
  }
}
