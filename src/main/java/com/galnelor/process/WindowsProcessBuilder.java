package com.galnelor.process;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Starts commands with Unicode arguments on Windows. java.lang.ProcessBuilder has passed the
 * command line to CreateProcessW since Java 7, so file names outside the ANSI code page reach
 * the process intact and every call is forwarded to it.
 */
/* package private */ class WindowsProcessBuilder {

    private final java.lang.ProcessBuilder processBuilder;

    public WindowsProcessBuilder(final List<String> command) {
        this.processBuilder = new java.lang.ProcessBuilder(command);
    }

    public WindowsProcessBuilder command(final List<String> command) {
        processBuilder.command(command);
        return this;
    }

    public WindowsProcessBuilder command(final String... command) {
        processBuilder.command(command);
        return this;
    }

    public List<String> command() {
        return processBuilder.command();
    }

    public File directory() {
        return processBuilder.directory();
    }

    public WindowsProcessBuilder directory(final File directory) {
        processBuilder.directory(directory);
        return this;
    }

    public Map<String, String> environment() {
        return processBuilder.environment();
    }

    public boolean redirectErrorStream() {
        return processBuilder.redirectErrorStream();
    }

    public WindowsProcessBuilder redirectErrorStream(final boolean redirect) {
        processBuilder.redirectErrorStream(redirect);
        return this;
    }

    public Process start() throws IOException {
        return processBuilder.start();
    }
}
