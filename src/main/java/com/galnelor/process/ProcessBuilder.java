package com.galnelor.process;

import java.io.IOException;
import java.util.List;

/**
 * Used in place of java.lang.ProcessBuilder. On Windows, commands with non-ASCII arguments go
 * through the WinProcess library when it can be loaded; everything else is started by
 * java.lang.ProcessBuilder.
 */
public class ProcessBuilder {

    private static final ProcessBuilderDelegate.Factory factory = createFactory();

    /**
     * A missing WinProcess library throws UnsatisfiedLinkError, an Error the Windows factory does
     * not catch, so any Throwable falls back to the standard factory.
     */
    private static ProcessBuilderDelegate.Factory createFactory() {
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            try {
                return new WindowsProcessBuilderDelegate.Factory();
            } catch (Throwable t) {
                System.out.println("Using standard process builder: " + t);
            }
        }
        return new StandardProcessBuilderDelegate.Factory();
    }

    private final ProcessBuilderDelegate delegate;

    public ProcessBuilder(final List<String> command) {
        this.delegate = factory.newDelegate(command, isUnicode(command));
    }

    private static boolean isUnicode(final List<String> command) {
        for (String argument : command) {
            for (int i = 0; i < argument.length(); i++) {
                if (argument.charAt(i) > 127) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The process is wrapped so that destroy, exitValue and the stream accessors are serialized.
     */
    public Process start() throws IOException {
        return new LockingProcessWrapper(delegate.start());
    }
}
