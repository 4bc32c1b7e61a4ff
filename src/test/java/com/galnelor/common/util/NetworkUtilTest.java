/*
 * Checks isLocalNetworkAddress on loopback, private, link-local and unique-local addresses,
 * including an IPv4-mapped IPv6 one, and rejects public addresses, a host name, empty and null.
 */
package com.galnelor.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkUtilTest {

  @Test
  public void localAddresses() {
    for (String a : new String[] {"127.0.0.1", "10.1.2.3", "172.16.0.1", "172.31.255.255", "192.168.1.20",
        "169.254.3.4", "::1", "fe80::1", "fd12:3456::1", "::ffff:192.168.0.5"}) {
      assertTrue(a, NetworkUtil.isLocalNetworkAddress(a));
    }
    for (String a : new String[] {"8.8.8.8", "172.32.0.1", "192.169.0.1", "2001:db8::1", "localhost", "", null}) {
      assertFalse(a, NetworkUtil.isLocalNetworkAddress(a));
    }
  }
}
