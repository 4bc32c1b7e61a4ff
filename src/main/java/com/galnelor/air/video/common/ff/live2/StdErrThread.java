/*
 * Drains a process's stderr as UTF-8 on a daemon thread into the "live-conversion" log under the
 * given prefix. Progress lines starting "frame=" or "size=" are logged one in ten, and a few
 * repetitive messages are dropped. If the stream ends with no progress line at all, onEncoderError
 * is called; it does nothing here and exists for subclasses to override.
 */
package com.galnelor.air.video.common.ff.live2;

import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class StdErrThread extends Thread {

    private final Process process;
    private final String logPrefix;

    StdErrThread(Process process, String name, String logPrefix) {
        super(name);
        this.process = process;
        this.logPrefix = logPrefix;
        setDaemon(true);
    }


    protected void onEncoderError() {

    }

    @Override
    public void run() {
        boolean hadFrameLine = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "utf-8"));
            String line;
            int frameCounter = 0;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("frame=") || line.startsWith("size=")) {
                    // The counter starts at 0, so the 1st, 11th, 21st progress line and so on are
                    // logged.
                    if (frameCounter % 10 == 0) {
                        getLogger().logNewLine(line);
                    }

                    frameCounter++;
                    hadFrameLine = true;
                } else {
                    if (!line.contains("VBV underflow") && !line.contains("dts < pcr") && !line.contains("Last message repeated"))
                        getLogger().logNewLine(line);
                }
            }
        } catch (Exception e) {
            // Only the message is logged; the progress check below still runs, so a read failure
            // before any progress line also triggers onEncoderError.
            getLogger().logNewLine(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
        if (!hadFrameLine) {
            onEncoderError();
        }
    }

    private Logger getLogger() {
        return LoggerManager.getInstance().getLogger("live-conversion", logPrefix);
    }

}
