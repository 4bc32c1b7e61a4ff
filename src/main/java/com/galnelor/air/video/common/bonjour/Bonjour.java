/*
 * Holds one process-wide service advertiser, chosen by init from the operating system. On LINUX it
 * is the no-op DummyBonjourImpl. Otherwise BonjourImpl is loaded by class name, and any loading
 * failure is rethrown as IllegalStateException. The base class keeps the advertised computer name,
 * which starts as the local host name or "Unknown" if that cannot be resolved. getInstance returns
 * null until init has run.
 */
package com.galnelor.air.video.common.bonjour;

import com.galnelor.air.video.common.registry.Registry;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class Bonjour
{
    private String computerName;

    public void setComputerName(String computerName)
    {
        this.computerName = computerName;
    }

    public String getComputerName()
    {
        return computerName;
    }

    protected Bonjour()
    {
        try
        {
            computerName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e1)
        {
            computerName = "Unknown";
        }
    }

    public abstract void register();

    public abstract void unregister();

    private static Bonjour instance;

    public static void init(Registry.System system)
    {
        if (system == Registry.System.LINUX)
        {
            instance = new DummyBonjourImpl();
        }
        else
        {
            try
            {
                // Because the class is loaded by name, BonjourImpl and the com.apple.dnssd classes
                // it imports are resolved only on this branch.
                instance = (Bonjour) Class.forName("com.galnelor.air.video.common.bonjour.BonjourImpl").newInstance();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Bonjour getInstance()
    {
        return instance;
    }
}
