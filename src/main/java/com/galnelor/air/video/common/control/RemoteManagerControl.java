/*
 * Static entry points for a native host. init builds one RemoteManager whose update and
 * connectionTestEnded call the native methods declared here, and the other methods delegate to
 * that instance. The field is set only in init, so every other method needs init to have run
 * first.
 */
package com.galnelor.air.video.common.control;

public class RemoteManagerControl
{
    private static RemoteManager remoteManager;

    public static void init(boolean enableRemote, boolean enablePortMapping)
    {
        remoteManager = new RemoteManager()
        {
            public void update()
            {
                RemoteManagerControl.update();
            }

            public void connectionTestEnded(boolean serverAccessible)
            {
                RemoteManagerControl.connectionTestEnded(serverAccessible);
            }
        };
        // The manager is assigned before its init runs, so callbacks fired during init already
        // find remoteManager set.
        remoteManager.init(enableRemote, enablePortMapping);
    }

    public static void setEnableRemote(boolean enable)
    {
        remoteManager.setEnableRemote(enable);
    }

    public static void setEnablePortMapping(boolean enable)
    {
        remoteManager.setEnablePortMapping(enable);
    }

    public static void retry()
    {
        remoteManager.retry();
    }

    public static RemoteManagerState getState()
    {
        return remoteManager.getState();
    }

    public static void testConnection()
    {
        remoteManager.testConnection();
    }


    /**
     * called when manager's state changed.
     * To get data from manager, use {@link #getState()}
     */
    public static native void update();

    /**
     * Native; receives the connection test result passed on by the manager.
     */
    public static native void connectionTestEnded(boolean serverAccessible);
}
