/*
 * Implements ProcessBuilderDelegate by forwarding every call unchanged to a
 * java.lang.ProcessBuilder created from the command list. Its Factory always builds this delegate
 * and ignores the isUnicode flag.
 */
package com.galnelor.process;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A simple pass-through ProcessBuilder
 */
/*package private*/ class StandardProcessBuilderDelegate extends ProcessBuilderDelegate {

    static class Factory implements ProcessBuilderDelegate.Factory {
        public ProcessBuilderDelegate newDelegate(final List<String> command, final boolean isUnicode) {
            return new StandardProcessBuilderDelegate(command);
        }
    }

    /**
     * environment() returns this builder's live map, so edits to that map apply to the next
     * start().
     */
    private final java.lang.ProcessBuilder processBuilder;

    public StandardProcessBuilderDelegate(final List<String> command) {
        this.processBuilder = new java.lang.ProcessBuilder(command);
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

    /**
     * Each call starts a new process with the builder's current command, directory, environment
     * and error-redirect setting.
     */
    @Override
    public Process start() throws IOException {
        return processBuilder.start();
    }
}
