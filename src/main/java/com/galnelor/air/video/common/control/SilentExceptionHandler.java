package com.galnelor.air.video.common.control;

/**
 * Registered as the "sun.awt.exception.handler"; silently ignores exceptions
 * thrown on the AWT event dispatch thread.
 */
public class SilentExceptionHandler
{
    /**
     * Kept public with a no-arg constructor, since the handler is created from its class name.
     */
    public void handle(Throwable throwable)
    {

    }
}
