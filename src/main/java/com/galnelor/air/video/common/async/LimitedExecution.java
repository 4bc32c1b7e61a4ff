/*
 * Abstract helper that runs a subclass's execute() on a daemon thread while the caller of start()
 * blocks for a bounded time. execute() can store output with setResult() and poll shouldFinish()
 * to stop early. The instance monitor is shared: the worker sets finish and notifies, while
 * start() waits on it.
 */
package com.galnelor.air.video.common.async;

public abstract class LimitedExecution<T> {

    private final int timeout;
    private T result;
    private boolean finish;
    /**
     * Grace period in milliseconds after the timeout. A value of zero or below skips the second
     * wait.
     */
    private int additionalTime = 2000;

    public LimitedExecution(int timeoutMiliseconds) {
        this.timeout = timeoutMiliseconds;
    }

    public int getTimeout() {
        return timeout;
    }

    public synchronized void setResult(T result) {
        this.result = result;
    }

    public synchronized T getResult() {
        return result;
    }

    public void setAdditionalTime(int additionalTime) {
        this.additionalTime = additionalTime;
    }

    protected synchronized boolean shouldFinish() {
        return finish;
    }

    protected abstract void execute();

    // Runs execute() on a daemon thread and waits up to the timeout; if it has not
    // finished by then, flags it to finish and waits additionalTime more.
    public void start() {
        Runnable runnable = new Runnable() {
            public void run() {
                execute();
                synchronized (LimitedExecution.this) {
                    finish = true;
                    LimitedExecution.this.notify();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.setName("LimitedExecutionThread");
        thread.setDaemon(true);
        // The thread is started while this monitor is held, so the worker cannot set finish and
        // notify until wait() releases it, and the notification is not lost.
        synchronized (this) {
            thread.start();
            try {
                wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!finish) {
                // Flips false to true, so shouldFinish() tells execute() to stop. With a timeout
                // of 5000 and the default 2000, start() returns after about 7000 ms at most. The
                // worker may still run after that, and getResult() may be null.
                finish ^= true;
                try {
                    if (additionalTime > 0) {
                        wait(additionalTime);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
