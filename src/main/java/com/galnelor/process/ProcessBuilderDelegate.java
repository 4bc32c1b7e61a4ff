package com.galnelor.process;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The builder that {@link ProcessBuilder} forwards to. Setters return nothing; ProcessBuilder
 * holds the chain.
 */
/*package private*/ abstract class ProcessBuilderDelegate {

    /**
     * Makes the delegate for one command. isUnicode is true when an argument holds a character
     * outside ASCII.
     */
    interface Factory {
        ProcessBuilderDelegate newDelegate(List<String> command, boolean isUnicode);
    }

    public abstract void command(List<String> command);

    public abstract void command(String... command);

    public abstract List<String> command();

    public abstract File directory();

    public abstract void directory(File directory);

    public abstract Map<String, String> environment();

    public abstract boolean redirectErrorStream();

    public abstract void redirectErrorStream(boolean redirect);

    public abstract Process start() throws IOException;
}
