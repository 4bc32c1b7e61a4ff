/*
 * Stands in for Apple's dns_sd Java API (com.apple.dnssd, from mDNSResponder), which no registry
 * serves; only the members the project calls. Registration hands on to JmDNS and, as Bonjour's
 * daemon does for a process that ends, is withdrawn when the JVM exits.
 */
package com.apple.dnssd;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public abstract class DNSSD {

    private static final String DOMAIN = "local.";

    /**
     * Registers serviceName of regType (e.g. "_http._tcp.") on port in the local domain through a
     * JmDNS instance of its own, then calls listener.serviceRegistered with the name JmDNS
     * registered. stop() on the result unregisters it and closes that instance.
     */
    public static DNSSDRegistration register(String serviceName, String regType, int port,
            RegisterListener listener) throws DNSSDException {
        String type = regType.endsWith(".") ? regType + DOMAIN : regType + "." + DOMAIN;
        try {
            final JmDNS jmdns = JmDNS.create();
            final ServiceInfo info = ServiceInfo.create(type, serviceName, port, "");
            try {
                jmdns.registerService(info);
            } catch (IOException e) {
                jmdns.close();
                throw e;
            }
            final Thread exit = new Thread() {
                public void run() {
                    jmdns.unregisterService(info);
                    try {
                        jmdns.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            Runtime.getRuntime().addShutdownHook(exit);
            DNSSDRegistration registration = new DNSSDRegistration() {
                public void stop() {
                    Runtime.getRuntime().removeShutdownHook(exit);
                    exit.run();
                }
            };
            listener.serviceRegistered(registration, 0, info.getName(), regType, DOMAIN);
            return registration;
        } catch (IOException e) {
            throw new DNSSDException("registering " + serviceName + " failed", e);
        }
    }
}
