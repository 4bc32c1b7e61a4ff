/*
 * Checks in the background whether a newer release has been published. checkVersion starts a
 * daemon thread that fetches a number from a fixed HTTP address and compares it with the built-in
 * numeric version. It notifies the callback only when the fetched number is larger. The callback
 * runs on that background thread, and it is not called when the fetch or parse fails.
 */
package com.galnelor.air.video.common.version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class VersionManager {

    /**
     * Only this number takes part in the comparison in checkVersion; the label is never parsed or
     * compared.
     */
    private final double currentVersion = 204.05999;
    private final String currentVersionLabel = "2.4.6-beta3";

    public double getCurrentVersion() {
        return currentVersion;
    }

    public String getCurrentVersionLabel() {
        return currentVersionLabel;
    }

	public void checkVersion(final VersionCheckCallback callback) {
        Runnable runnable = new Runnable() {
            public void run() {
                Double latestVersion = loadCurrentVersion();
                if (latestVersion != null && getCurrentVersion() < latestVersion) {
                    callback.newVersionAvailable(latestVersion);
                }
            }
        };
        Thread t = new Thread(runnable, "VersionCheck");
        // As a daemon thread, it lets the JVM exit without waiting for a slow or hanging network
        // read.
        t.setDaemon(true);
        t.start();
	}

    /**
     * Reads only the first line of the response. Returns null after an IOException, or when the
     * line is missing or not a number.
     */
    private Double loadCurrentVersion() {
        try {
            URL url = new URL("http://www.vendor.example/air-video/current-version");
            URLConnection c = url.openConnection();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                String line = in.readLine();
                return Double.valueOf(line);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static interface VersionCheckCallback {
        void newVersionAvailable(double version);
    }

}
