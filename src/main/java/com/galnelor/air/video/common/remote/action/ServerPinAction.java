/*
 * Supplies the server pin to callers. It takes the pin from memory, then from a one-line file
 * beside the config file, and otherwise from the tracker service on a background daemon thread.
 * Callers that ask while no pin is ready are queued as callbacks; serverPinLoaded stores and saves
 * the fetched pin, notifies each queued callback once and empties the queue. The requestInProgress
 * flag is shared by these paths so that only one fetch is started until it succeeds or remote
 * access is disabled, and retry restarts a fetch that is still flagged.
 */
package com.galnelor.air.video.common.remote.action;

import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.remote.PinFilter;
import com.galnelor.air.video.common.remote.RemoteLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Obtains server pin (unique computer identifier). Pin is persisted and used by
 * other actions
 *
 */
public class ServerPinAction extends Action {
    public ServerPinAction(ActionManager actionManager) {
        super(actionManager);
    }

    @Override
    public void init(boolean enableRemote, boolean enablePortMapping) {
    }

    @Override
    public void start() {
        // Queues the pin filter's callback, so it receives the pin at once when one is cached or
        // stored, or later once the tracker returns one.
        getServerPin(PinFilter.PIN_CALLBACK);
    }

    // server pin
    private String serverPin;

    /**
     * Returns null when no config path is known; loading is then skipped and saving writes
     * nothing. The parent directory is created first so that a later write does not fail on a
     * missing folder.
     */
    private File getServerPinFile() {
        String path = Registry.get().getFolderManager().getConfigFilePath();
        if (path != null) {
            File parent = new File(path).getParentFile();
            parent.mkdirs();
            return new File(parent, "serverPin");
        }
        return null;
    }

    private void loadServerPinFromFile() {
        File pinFile = getServerPinFile();
        if (pinFile != null && pinFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(pinFile));
                // Only the first line is read; an empty or absent line leaves serverPin null,
                // which makes getServerPin ask the tracker.
                String pin = br.readLine();
                if (pin != null && pin.length() > 0) {
                    serverPin = pin;
                }
            } catch (IOException e) {
                RemoteLogger.get("ServerPinAction").logNewLine(
                        "Error loading pin from file: " + e.getMessage());

            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void saveServerPinToFile() {
        File pinFile = getServerPinFile();
        BufferedWriter bw = null;
        try {
            if (pinFile != null) {
                // Passing false truncates any existing file, so after a successful write it holds
                // just the latest pin.
                bw = new BufferedWriter(new FileWriter(pinFile, false));
                bw.write(serverPin);
            }
        } catch (IOException e) {
            RemoteLogger.get("ServerPinAction").logNewLine(
                    "Error writing pin to file: " + e.getMessage());
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void getNewServerPin() {
        // Set before the thread starts so that concurrent getServerPin calls return null and queue
        // their callback instead of starting a second request.
        requestInProgress = true;
        setState(State.IN_PROGRESS, "Getting New Server Pin");
        Runnable runnable = new Runnable() {
            public void run() {
                String serverPin = Registry.get().getTrackerService().generateServerPin();
                if (serverPin == null) {
                    // requestInProgress stays true on this path, which blocks new requests from
                    // getServerPin and lets retry start another fetch.
                    setState(State.ERROR_WITH_RETRY, "Error occured while trying to obtain new server pin. Please try again later.");
                } else {
                    serverPinLoaded(serverPin);
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.setName("Get Server Pin");
        thread.setDaemon(true);
        thread.start();
    }

    private boolean requestInProgress = false;

    /**
     * Returns tracker server pin. Returns null if running request to server is
     * needed to obtain pin. In this case
     * {@link ServerPinCallback#serverPinAvailable(String)} is called when pin
     * becomes available.
     */
    private String getServerPin() {
        // While a fetch runs, callers get null and must wait for the callback.
        if (requestInProgress) {
            return null;
        }
        if (serverPin != null) {
            setState(State.INACTIVE, null);
        } else {
            loadServerPinFromFile();

            if (serverPin == null) {
                getNewServerPin();
            }
        }

        return serverPin;
    }

    private List<ServerPinCallback> callbacks = new CopyOnWriteArrayList<ServerPinCallback>();

    public void removeCallback(ServerPinCallback pinCallback) {
        callbacks.remove(pinCallback);
    }

    /**
     * Registers callback to obtain server pin value
     *
     */
    public void getServerPin(ServerPinCallback pinCallback) {
        String pin = getServerPin();
        if (pin != null) {
            pinCallback.serverPinAvailable(pin);
        } else {
            if (!callbacks.contains(pinCallback)) {
                callbacks.add(pinCallback);
            }
        }
    }

    private void serverPinLoaded(String serverPin) {
        this.serverPin = serverPin;
        // Cleared before notifying, so a callback that asks for the pin again gets it directly.
        requestInProgress = false;
        saveServerPinToFile();

        setState(State.INACTIVE, null);
        // notify all callbacks
        for (ServerPinCallback callback : callbacks) {
            callback.serverPinAvailable(serverPin);
        }
        // Callbacks are one-shot: after notification a caller must register again to be told about
        // a later pin.
        callbacks.clear();
    }

    @Override
    public void retry() {
        // Retries only a fetch that has not yet succeeded; once a pin is loaded the flag is false
        // and this does nothing.
        if (requestInProgress == true) {
            getNewServerPin();
        }
    }

    @Override
    public void setEnablePortMapping(boolean enablePortMapping) {
    }

    @Override
    public void setEnableRemote(boolean enableRemote) {
        if (!enableRemote) {
            // Clearing the flag lets a later enable start a fresh fetch.
            requestInProgress = false;
            setState(State.INACTIVE, null);
        } else {
            // Loads or fetches the pin without registering a callback, filling the cache for later
            // callers.
            getServerPin();
        }
    }

    public static interface ServerPinCallback {
        /**
         * Notification that server pin is available.
         */
        public void serverPinAvailable(String serverPin);
    }
}
