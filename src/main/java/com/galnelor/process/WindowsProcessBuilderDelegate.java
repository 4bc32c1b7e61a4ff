/*
 * Implements ProcessBuilderDelegate on top of WindowsProcessBuilder, forwarding every call
 * unchanged to an instance built from the command list. Its Factory loads the native WinProcess
 * library when it is constructed. It hands out this delegate only for commands flagged as Unicode
 * and returns the standard pass-through delegate otherwise.
 */
package com.galnelor.process;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A ProcessBuilder used to correctly access commands on Windows using Unicode file names.
 */
/* package private */ class WindowsProcessBuilderDelegate extends ProcessBuilderDelegate {

    static class Factory implements ProcessBuilderDelegate.Factory {

        public Factory() {
            try {
                // Loading happens in the constructor, so a factory instance exists only once the
                // library has loaded. An exception from the load is printed and rethrown as a
                // RuntimeException.
                System.loadLibrary("WinProcess");
            } catch (Exception e) {
                System.out.println("Couldn't load WinProcess library: " + e.getMessage());
                throw new RuntimeException(e);
            }
        }

        public ProcessBuilderDelegate newDelegate(final List<String> command, boolean isUnicode) {
            // The choice is made per command, so one factory can return both kinds of delegate.
            if (isUnicode) {
                return new WindowsProcessBuilderDelegate(command);
            } else {
                return new StandardProcessBuilderDelegate(command);
            }
        }
    }

    private final WindowsProcessBuilder processBuilder;

    public WindowsProcessBuilderDelegate(final List<String> command) {
        this.processBuilder = new WindowsProcessBuilder(command);
    }

    @Override
    public void command(final List<String> command) {
        processBuilder.command(command);
    }

    @Override
    public void command(final String... command) {
        processBuilder.command(command);
    }

    @Override
    public List<String> command() {
        return processBuilder.command();
    }

    @Override
    public File directory() {
        return processBuilder.directory();
    }

    @Override
    public void directory(final File directory) {
        processBuilder.directory(directory);
    }

    @Override
    public Map<String, String> environment() {
        return processBuilder.environment();
    }

    @Override
    public boolean redirectErrorStream() {
        return processBuilder.redirectErrorStream();
    }

    @Override
    public void redirectErrorStream(final boolean redirect) {
        processBuilder.redirectErrorStream(redirect);
    }

    @Override
    public Process start() throws IOException {
        return processBuilder.start();
    }
}
