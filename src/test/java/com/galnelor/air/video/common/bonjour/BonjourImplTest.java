/*
 * Checks that BonjourImpl advertises a service over multicast DNS that a separate JmDNS browser
 * can resolve, carrying the port set on the registry's server manager. The registry is installed
 * before BonjourImpl is created so the registration can read that port. A type listener feeds
 * every announced service type into a queue, and the test tries each type for the randomly named
 * instance until it resolves or 8 seconds pass. Unregistering and closing the browser sit in
 * finally, so a failed assertion leaves no responder running.
 */
package com.galnelor.air.video.common.bonjour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galnelor.air.video.common.registry.Registry;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceTypeListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BonjourImplTest {

    @Rule
    public TemporaryFolder config = new TemporaryFolder();

    @Test(timeout = 20000)
    public void registeredServiceIsSeenWithItsPort() throws Exception {
        Registry registry = new Registry(Registry.System.LINUX, config.getRoot().getPath());
        Registry.set(registry);
        registry.getServerManager().setDefaultPort(45987);
        // sets the port the registration reads, without starting the server
        registry.getServerManager().init();

        BonjourImpl bonjour = new BonjourImpl();
        // A random UUID in the name keeps this instance apart from any other service on the
        // network, so a lookup by this name can only match the one registered here.
        String name = "test-" + UUID.randomUUID();
        bonjour.setComputerName(name);

        JmDNS browser = JmDNS.create();
        final BlockingQueue<String> types = new LinkedBlockingQueue<String>();
        browser.addServiceTypeListener(new ServiceTypeListener() {
            public void serviceTypeAdded(ServiceEvent event) {
                types.add(event.getType());
            }

            public void subTypeForServiceTypeAdded(ServiceEvent event) {
            }
        });
        try {
            bonjour.registerAsync();
            ServiceInfo found = null;
            long deadline = System.currentTimeMillis() + 8000;
            String type;
            // poll waits at most the time left before the deadline and returns null once it runs
            // out, which ends the loop with found still null; with 7,500 ms gone, it waits up to
            // 500 ms.
            while (found == null && (type = types.poll(deadline - System.currentTimeMillis(),
                    TimeUnit.MILLISECONDS)) != null) {
                // Each queued type gets a 1-second resolve; a type that does not hold this name
                // gives null, and the loop moves to the next type.
                found = browser.getServiceInfo(type, name, 1000);
            }
            assertNotNull("service not seen", found);
            assertEquals(45987, found.getPort());
        } finally {
            bonjour.unregister();
            browser.close();
        }
    }
}
