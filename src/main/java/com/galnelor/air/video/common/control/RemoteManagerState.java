/*
 * Plain holder for one UI snapshot built by RemoteManager: status message, PIN, button visibility,
 * progress flag and server port. It contains no logic. RemoteManager builds a new object on each
 * rebuild rather than changing the old one, so a reader holding an earlier instance keeps its
 * values.
 */
package com.galnelor.air.video.common.control;

public class RemoteManagerState
{
    /**
     * Digits grouped in threes by RemoteManager, or null before the PIN is known.
     */
    private String serverPin;
    /**
     * Action messages separated by newlines, or "OK" when no action has one.
     */
    private String message;
    private boolean retryVisible;
    private boolean testConnectionVisible;
    private boolean inProgress;
    /**
     * The server manager's port at the time the state was built.
     */
    private int port;

    public void setServerPin(String serverPin)
    {
        this.serverPin = serverPin;
    }

    public String getServerPin()
    {
        return serverPin;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public void setRetryVisible(boolean retryVisible)
    {
        this.retryVisible = retryVisible;
    }

    public boolean isRetryVisible()
    {
        return retryVisible;
    }


    public void setTestConnectionVisible(boolean testConnectionVisible)
    {
        this.testConnectionVisible = testConnectionVisible;
    }

    public boolean isTestConnectionVisible()
    {
        return testConnectionVisible;
    }

    public void setInProgress(boolean inProgress)
    {
        this.inProgress = inProgress;
    }

    public boolean isInProgress()
    {
        return inProgress;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public int getPort()
    {
        return port;
    }
}
