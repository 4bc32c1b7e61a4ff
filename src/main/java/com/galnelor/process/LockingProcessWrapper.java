package com.galnelor.process;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A wrapper around {@link Process} instances that serializes {@link Process#destroy}, the exit value and the
 * stream accessors through a single lock shared by all wrappers.
 */
public class LockingProcessWrapper extends Process {

    /**
     * Every call is forwarded to this process; the wrapper only adds locking.
     */
    private final Process delegate;

    public LockingProcessWrapper(Process delegate) {
        this.delegate = delegate;
    }

    /**
     * Static, so a single lock serializes these calls across every wrapped process, not just one.
     */
    private static final Object lock = new Object();

    @Override
    public void destroy() {
        synchronized (lock) {
            delegate.destroy();
        }
    }

    /**
     * While the process is still running, this still throws the delegate's
     * IllegalThreadStateException.
     */
    @Override
    public int exitValue() {
        synchronized (lock) {
            return delegate.exitValue();
        }
    }

    @Override
    public InputStream getErrorStream() {
        synchronized (lock) {
            return delegate.getErrorStream();
        }
    }

    @Override
    public InputStream getInputStream() {
        synchronized (lock) {
            return delegate.getInputStream();
        }
    }

    @Override
    public OutputStream getOutputStream() {
        synchronized (lock) {
            return delegate.getOutputStream();
        }
    }

    @Override
    public int waitFor() throws InterruptedException {
        // **** Note - we don't lock around the wait so as not to block other calls to the Process instance we're wrapping.
        return delegate.waitFor();
    }
}
