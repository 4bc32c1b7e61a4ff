/*
 * Stub bridge: executeCommand returns null, so addTrack reports failure, and the library file is
 * the root directory, which isFile rejects, leaving the library empty.
 */
package com.galnelor.air.video.common.itunes;

import java.io.File;

public class LinuxITunesInterface extends ITunesInterface {
    @Override
    public String executeCommand(String command) {
        return null;
    }

    @Override
    protected File getLibraryFile() {
        return new File("/");
    }
}
