/*
 * Stands in for Apple's dns_sd Java API (com.apple.dnssd, from mDNSResponder), which no registry
 * serves; only the members the project calls. Registration hands on to JmDNS.
 */
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
