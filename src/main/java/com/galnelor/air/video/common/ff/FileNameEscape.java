/*
 * Returns the file name unchanged, used for the input argument.
 */
package com.galnelor.air.video.common.ff;

public class FileNameEscape {
    public String escapeFileName(String fileName) {
        return fileName;
    }
}
