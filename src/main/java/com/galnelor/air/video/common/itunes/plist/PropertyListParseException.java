/*
 * Unchecked exception for malformed or unexpected property lists. PropertyListParser.parse() also
 * wraps other failures in it, keeping them as the cause.
 */
package com.galnelor.air.video.common.itunes.plist;

public class PropertyListParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PropertyListParseException() {
        super();
    }

    public PropertyListParseException(String message) {
        super(message);
    }

    public PropertyListParseException(Throwable cause) {
        super(cause);
    }

    public PropertyListParseException(String message, Throwable cause) {
        super(message, cause);
    }

}
