/*
 * Links the remote-access actions and the server to a UI by building RemoteManagerState snapshots
 * and calling the abstract update. init starts the action manager, subscribes this object to
 * action-state, connection-test and server events, and asks for the server PIN on a timer. quit
 * removes those subscriptions. Action changes and PIN arrival rebuild the state on the calling
 * thread; settings changes and server start or stop rebuild it 10 ms later on a timer. Each
 * rebuild replaces the state field that getState hands out.
 */
package com.galnelor.air.video.common.control;

import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.remote.action.Action;
import com.galnelor.air.video.common.remote.action.ActionManager;
import com.galnelor.air.video.common.remote.action.ServerPinAction;
import com.galnelor.air.video.common.remote.action.TestConnectionAction;
import com.galnelor.air.video.common.server.ServerManager;
import com.galnelor.common.util.FixedTimer;

import java.util.TimerTask;

/**
 * Manages state displayed by UI. When UI is changed as a result of actions or state of server,
 * {@link #update()} is called. Synchronous callers should use getters
 * or {@link #invokeUpdate()} (for cases when manager's state is changed).
 * Updates are based on callbacks.
 */
public abstract class RemoteManager implements ActionManager.ActionStateChangeListener,
        ServerPinAction.ServerPinCallback, ServerManager.ServerListener,
        TestConnectionAction.ConnectionTestListener
{
    /**
     * Call once before other methods. The listeners registered here drive every later update, and
     * the PIN request is scheduled 10 ms ahead instead of being run inside init.
     */
    public void init(boolean enableRemote, boolean enablePortMapping)
    {
        Registry.get().getActionManager().init(enableRemote, enablePortMapping);
        Registry.get().getActionManager().registerActionStateChangeListener(this);
        Registry.get().getActionManager().getAction(TestConnectionAction.class).registerListener(this);
        Registry.get().getServerManager().registerServerListener(this);
        getServerPINAsync();
    }

    private void getServerPIN()
    {
        // Passes this object as the callback; the PIN comes back through serverPinAvailable.
        Registry.get().getActionManager().getAction(ServerPinAction.class).getServerPin(this);
    }

    private final FixedTimer serverPINTimer =
            new FixedTimer("serverPinTimer", true);

    /**
     * Already formatted by formatPin; null until the PIN arrives, and copied as is into each built
     * state.
     */
    private String serverPin;

    private void getServerPINAsync()
    {
        serverPINTimer.schedule(new TimerTask()
        {
            public void run()
            {
                getServerPIN();
            }
        }, 10);
    }

    /**
     * Undoes the subscriptions made in init and removes this object as the PIN callback.
     */
    public void quit()
    {
        Registry.get().getActionManager().unregisterActionStateChangeListener(this);
        Registry.get().getActionManager().getAction(ServerPinAction.class).removeCallback(this);
        Registry.get().getActionManager().getAction(TestConnectionAction.class).unregisterListener(this);
        Registry.get().getServerManager().unregisterServerListener(this);
    }

    /**
     * called when manager's state changed.
     * To get data from manager, use {@link #getState()}
     */
    public abstract void update();

    public abstract void connectionTestEnded(boolean serverAccessible);

    public void setEnableRemote(boolean enable)
    {
        Registry.get().getActionManager().setEnableRemote(enable);
        invokeUpdateAsync();
    }

    public void setEnablePortMapping(boolean enable)
    {
        Registry.get().getActionManager().setEnablePortMapping(enable);
        invokeUpdateAsync();
    }

    public void retry()
    {
        Registry.get().getActionManager().retry();
    }

    public void testConnection()
    {
        Registry.get().getActionManager().getAction(TestConnectionAction.class).
                testConnection();
    }

    // Groups an all-digit PIN in blocks of three; other values are returned unchanged.
    private String formatPin(String serverPin)
    {
        if (serverPin == null) return null;
        for (int i = 0; i < serverPin.length(); i++)
        {
            // Any non-digit character, such as a dash, returns the PIN unchanged without grouping.
            if (!Character.isDigit(serverPin.charAt(i)))
                return serverPin;
        }

        StringBuilder s = new StringBuilder();

        for (int i = 0; i < serverPin.length(); i++)
        {
            // A space goes before each third digit after the first: "123456" becomes "123 456",
            // and "1234567" becomes "123 456 7".
            if (i > 0 && i % 3 == 0)
                s.append(" ");
            s.append(serverPin.charAt(i));
        }
        return s.toString();
    }

    public void serverPinAvailable(String serverPin)
    {
        this.serverPin = formatPin(serverPin);
        invokeUpdate();
    }

    private RemoteManagerState buildState()
    {
        RemoteManagerState state = new RemoteManagerState();
        StringBuilder builder = new StringBuilder();

        boolean showRetry = false;
        boolean inProgress = false;

        // Each action is locked while its message and state are read, so both values describe the
        // same moment.
        for (Action action : Registry.get().getActionManager().getActions())
        {
            synchronized (action)
            {
                String message = action.getMessage();
                if (message != null)
                {
                    // Each message ends with a newline and another goes between messages, so
                    // messages "A" and "B" give "A\n\nB\n".
                    if (builder.length() > 0)
                    {
                        builder.append("\n");
                    }
                    builder.append(message);
                    builder.append("\n");
                }
                // One action in ERROR_WITH_RETRY is enough to show Retry. An action in that state
                // is not also counted as in progress.
                if (action.getState() == Action.State.ERROR_WITH_RETRY)
                {
                    showRetry = true;
                }
                else if (action.getState() == Action.State.IN_PROGRESS)
                {
                    inProgress = true;
                }
            }
        }

        // With no action messages at all, the text is "OK".
        if (builder.length() == 0)
        {
            builder.append("OK");
        }

        state.setMessage(builder.toString());
        state.setRetryVisible(showRetry);
        state.setInProgress(inProgress);
        // Test connection is offered only while no action needs a retry and none is in progress.
        state.setTestConnectionVisible(!showRetry && !inProgress);
        state.setPort(Registry.get().getServerManager().getPort());
        state.setServerPin(serverPin);

        return state;
    }

    private RemoteManagerState state;

    /**
     * @return the last built state; null before the first update.
     */
    public RemoteManagerState getState()
    {
        if (state == null)
            System.out.println("RemoteManager Error! Getting NULL State!");
        return state;
    }

    private void updateState()
    {
        state = buildState();
    }

    /**
     * Rebuilds on the caller's thread before notifying, so update() can already read the new state
     * through getState.
     */
    public void invokeUpdate()
    {
        updateState();
        update();
    }

    private final FixedTimer timer = new FixedTimer("remoteManagerTimer", true);

    /**
     * Runs the rebuild 10 ms later on the timer thread, so callers such as setEnableRemote return
     * before update runs.
     */
    private void invokeUpdateAsync()
    {
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                invokeUpdate();
            }

        }, 10);
    }

    /**
     * Called by the action manager; rebuilds and notifies on that manager's thread.
     */
    public void actionStateChanged()
    {
        invokeUpdate();
    }


    public void serverStarted()
    {
        invokeUpdateAsync();
    }

    public void serverStopped()
    {
        invokeUpdateAsync();
    }
}
