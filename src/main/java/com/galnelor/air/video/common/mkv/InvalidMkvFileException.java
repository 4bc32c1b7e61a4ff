/*
 * Checked I/O exception thrown when input lacks the Matroska structure the reader needs,
 * optionally with a message.
 */
package com.galnelor.air.video.common.mkv;

import java.io.IOException;

public class InvalidMkvFileException extends IOException {

    private static final long serialVersionUID = 1L;

    public InvalidMkvFileException() {
        super();
    }

    public InvalidMkvFileException(String message) {
        super(message);
    }
}
