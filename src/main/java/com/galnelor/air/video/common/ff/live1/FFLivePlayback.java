/*
 * Subclasses supply the conversion request and a segment manager. start launches the converter
 * writing to standard output, then two daemon threads. One copies stdout into a Buffer and
 * throttles while the manager wants no more data. The other parses stderr, and its onCreateSegment
 * hands all whole buffered packets to the manager as one segment. stop destroys the process and
 * resets manager and buffer, sharing the instance lock with onDone.
 */
package com.galnelor.air.video.common.ff.live1;

import com.galnelor.air.video.common.ff.FFArgumentUtil;
import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.live1.SegmentManager;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Live conversion process. Parses ffmpegs output and splits the transport stream accordingly.
 */
public abstract class FFLivePlayback {

    private final String inputPath;

    private final String conversionId;

    public FFLivePlayback(String inputPath, String conversionId) {
        this.inputPath = inputPath;
        this.conversionId = conversionId;
    }

    private Process startProcess() {
        // "-" sends the converted stream to the process's standard output, which StdOutThread
        // reads.
        List<String> args = FFArgumentUtil.buildLiveConversionArguments(inputPath,
                "-",
                getLivePlaybackInitRequest(),
                conversionId,
                0,
                0);

        com.galnelor.process.ProcessBuilder builder = new com.galnelor.process.ProcessBuilder(args);
        try {
            getLogger().logArgumentListNewLine(args);
            return builder.start();
        } catch (IOException e) {
            // A launch failure becomes an unchecked exception out of start.
            throw new RuntimeException(e);
        }
    }

    public static Logger getLogger() {
        return LoggerManager.getInstance().getLogger("live-conversion", "LiveConversion");
    }

    public abstract FFConversionRequest getLivePlaybackInitRequest();

    public abstract SegmentManager getSegmentManager();

    private final Buffer buffer = new Buffer();

    private Process process;

    public void start() {
        getLogger().newPage();
        getLogger().log("Begin Live Video Conversion");
        process = startProcess();
        // Created before the stderr thread so its segment callback can join this reader at end of
        // stream.
        final Thread t = new Thread(new StdOutThread(process.getInputStream()));
        Thread st = new Thread(new StdErrThread(process.getErrorStream()) {
            @Override
            protected void onCreateSegment(double duration, double time) {
                // Each segment takes every whole packet buffered so far. A non-positive duration
                // is replaced by 5 seconds. A negative duration is the end signal from
                // StdErrThread: the stream is first read to its end, then the last segment takes
                // the rest and the segment manager is finished.
                if(duration < 0) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                    }
                }
                byte[] bytes = buffer.get();
                getSegmentManager().addData(bytes, duration > 0 ? duration : 5.0f, time);
                if(duration < 0) {
                    getSegmentManager().finish();
                }
                if(getSegmentManager().canWriteIndex()) {
                    // Once the index can be written, later segments must span more than 5 seconds
                    // instead of the default 2.
                    setMinimalDuration(5.0);
                }
            }

            @Override
            protected void onDone() {
                // Locked like stop, so clearing the process field does not race with stop
                // destroying it.
                synchronized (FFLivePlayback.this) {
                    process = null;
                }
            }
        });
        st.setDaemon(true);
        st.start();
        t.setDaemon(true);
        t.start();
    }



    /**
     * Does nothing if the process never started or onDone already cleared it.
     */
    public synchronized void stop() {
        if(process != null) {
            process.destroy();
            process = null;
            // Clears segment data and buffered packets so a later start begins empty.
            getSegmentManager().reset();
            buffer.reset();
        }
    }

    private class StdOutThread implements Runnable {

        private final InputStream stream;

        public StdOutThread(InputStream stream) {
            this.stream = stream;
        }

        public void run() {
            try {
                byte[] buf = new byte[4096];
                int read;
                while ((read = stream.read(buf)) != -1) {
                    buffer.write(buf, read);

                    // Waits in 10 ms steps while the manager needs no more data; unread output
                    // then fills the pipe and holds back the converter.
                    while (!getSegmentManager().needMoreData()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } catch (IOException e) {
                // Read errors mentioning "stream closed" or "bad file descriptor", as after stop
                // destroys the process, end the thread quietly; others are rethrown.
                if(!e.getMessage().toLowerCase().contains("stream closed") && !e.getMessage().toLowerCase().contains("bad file descriptor"))
                    throw new RuntimeException(e);
            }
        }
    }
}
