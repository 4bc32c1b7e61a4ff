/*
 * Advertises the server over DNS-SD under the computer name, with service type
 * "_airvideoserver._tcp." and the server manager's port. register returns at once, and a new
 * thread registers while holding this object's lock. unregister takes the same lock, clears the
 * wanted flag and stops any live registration, so a registering thread that gets the lock
 * afterwards does nothing. Failures from the listener callback or from a DNSSDException are only
 * printed.
 */
package com.galnelor.air.video.common.bonjour;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;
import com.galnelor.air.video.common.registry.Registry;

public class BonjourImpl extends Bonjour
{
    private void showError()
    {

    }

    /**
     * Package-private; Bonjour.init creates it by reflection from the same package.
     */
    BonjourImpl()
    {

    }

    private DNSSDRegistration registration = null;

    /** Set by register and cleared by unregister, so an unregister made first wins. */
    private volatile boolean wanted = false;

    /**
     * Registers on a daemon thread so the caller never waits on DNSSD and the thread cannot keep
     * the JVM alive. An unregister made before the thread runs stops it from registering.
     */
    public void register()
    {
        wanted = true;
        Thread thread = new Thread()
        {
            public void run()
            {
                synchronized (BonjourImpl.this)
                {
                    if (wanted)
                    {
                        registerAsync();
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void registerAsync()
    {
        // While a registration is held, a further call does nothing, so repeated register calls
        // leave a single advertisement.
        if (registration == null)
        {
            RegisterListener listener = new RegisterListener()
            {
                public void operationFailed(DNSSDService service, int errorCode)
                {
                    showError();
                    System.out.println("Bonjour Failed");
                }

                public void serviceRegistered(DNSSDRegistration registration, int flags,
                        String serviceName, String regType, String domain)
                {
                    System.out.println("Bonjour Registered");
                }
            };

            try
            {
                // The port is read when the registering thread runs, not when register was called.
                registration = DNSSD.register(getComputerName(), "_airvideoserver._tcp.",
                        Registry.get().getServerManager().getPort(), listener);
            }
            catch (DNSSDException e)
            {
                showError();
                e.printStackTrace();
            }
        }
    }

    public synchronized void unregister()
    {
        wanted = false;
        if (registration != null)
        {
            registration.stop();
            // Cleared so that a later register creates a fresh registration instead of being
            // skipped by the null check.
            registration = null;
        }
    }
}
