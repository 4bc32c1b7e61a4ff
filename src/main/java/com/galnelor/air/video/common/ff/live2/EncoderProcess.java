/*
 * Runs one encoder child process for live playback and copies everything it writes on standard
 * output into a stream supplied by the caller. The constructor wraps the request so that the
 * offset and the quality come from the constructor arguments. start() launches the process and two
 * threads: one copies output until the stream ends or fails and then closes the target stream, and
 * the other watches the error stream and forwards to onError(). stop() clears the shared process
 * field before destroying the process, and that cleared field also silences onError().
 */
package com.galnelor.air.video.common.ff.live2;

import com.galnelor.air.video.common.ff.FFArgumentUtil;
import com.galnelor.air.video.common.ff.FFConversionRequest;
import com.galnelor.air.video.common.ff.FFQualitySettings;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public abstract class EncoderProcess {
    
    private final FFConversionRequest request;
    
    private final String inputPath;
    
    /**
     * Volatile because the copy thread, the error thread and stop() all read it; null means
     * stopped or not yet started.
     */
    private volatile Process process;
    
    private final OutputStreamProvider output;
    
    private final String playbackId;
    
    public EncoderProcess(String playbackId, String inputPath,
            FFConversionRequest request, int offset,
            OutputStreamProvider output,
            String quality, boolean appleTV) {
        this.inputPath = inputPath;
        // Returns null for an unknown quality name, and the wrapped request then reports that null
        // as its quality settings.
        FFQualitySettings settings = QualitySettings.settingsForName(quality);
        this.request = new OffsetRequestWrapper(request, offset, settings);
        this.output = output;
        this.playbackId = playbackId;
    }
    
    private Process startProcess() {
        Registry.get().getSubtitleStateManager().conversionBegin(playbackId, inputPath, request.getSubtitle());
        
        List<String> commands = FFArgumentUtil.buildLiveConversionArguments(
                inputPath, "-", request, playbackId, 0, 0);
        com.galnelor.process.ProcessBuilder builder = new com.galnelor.process.ProcessBuilder(commands);
        try {
            getLogger().logArgumentListNewLine(commands);
            return builder.start();
        } catch (IOException e) {
            // A launch failure reaches the caller of start() as an unchecked exception, before any
            // thread is created.
            throw new RuntimeException(e);
        }
    }

    public void start() {
        // Assigned before either thread starts, since both read the field right away.
        this.process = startProcess();
        
        Thread thread = new Thread("Live Conversion Encoder Thread") {
            @Override
            public void run() {
                try {
                    DataInputStream stream = new DataInputStream(process.getInputStream());
                    byte[] buffer = new byte[4096];
                    boolean first = true;
                    
                    while (true) {
                        int numRead;
                        if (first) {
                            // The first read blocks until the full 4096-byte buffer is filled; a
                            // stream that ends sooner throws EOFException, which lands in the
                            // catch below.
                            stream.readFully(buffer);
                            numRead = buffer.length;
                            first = false;
                        } else {
                            // Reads through the field, so once stop() has cleared process this
                            // read throws and the loop ends in the catch.
                            numRead = process.getInputStream().read(buffer);
                        }
                        if (numRead == -1) break; // EOF.
                        
                        output.getOutputStream().write(buffer, 0, numRead);
                        output.getOutputStream().flush();
                        
                    }
                } catch (Exception e) {
                    getLogger().logNewLine("Encoder thread exception: " + e.getClass().getSimpleName() + " - " + e.getMessage());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                }

                getLogger().logNewLine("Encoder Process Done, closing segmenter.");
                try {
                    // Reached whether the loop ended at end of stream or by an exception, so the
                    // target stream is closed in both cases.
                    output.getOutputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // Daemon status keeps this thread from holding the JVM open at shutdown.
        thread.setDaemon(true);
        thread.start();
        
        Thread errorThread = new StdErrThread(process, "Live Playback Encoder Error Thread", "Encoder") {
            @Override
            protected void onEncoderError() {
                // A null process means stop() already ran, so errors after the deliberate kill are
                // not reported.
                if (EncoderProcess.this.process != null) {
                    EncoderProcess.this.onError();
                }
            }
        };
        errorThread.start();
    }
    
    protected abstract void onError();

    public void stop() {
        if (process != null) {
            // Clearing the field before destroy() lets both threads see null as the process goes
            // down.
            Process original = process;
            process = null;
            original.destroy();
        }
    }
    
    /**
     * Replaces only the offset and the quality settings; every other getter delegates. The int
     * offset is widened to float, so 90 becomes 90.0f.
     */
    private static final class OffsetRequestWrapper extends FFConversionRequestWrapper {

        private static final long serialVersionUID = 1L;

        private final int offset;

        private final FFQualitySettings qualitySettings;

        public OffsetRequestWrapper(FFConversionRequest wrapped, int offset,
                                    FFQualitySettings qualitySettings) {
            super(wrapped);
            this.offset = offset;
            this.qualitySettings = qualitySettings;
        }

        @Override
        public float getOffset() {
            return offset;
        }

        @Override
        public FFQualitySettings getQualitySettings() {
            return qualitySettings;
        }
    }
    
    public static interface OutputStreamProvider {
        public OutputStream getOutputStream();
    }
    
    /**
     * Looks the logger up under these two names on each call instead of caching it.
     */
    public static Logger getLogger() {
        return LoggerManager.getInstance().getLogger("live-conversion", "LiveConversion");
    }
}
