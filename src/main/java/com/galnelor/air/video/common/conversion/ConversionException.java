/*
 * Unchecked exception that carries only a message string.
 */
package com.galnelor.air.video.common.conversion;

public class ConversionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConversionException(String string) {
        super(string);
    }

}
