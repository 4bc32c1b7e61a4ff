/*
 * Defines an unchecked exception subtyping IllegalArgumentException, so existing handlers for that
 * type also catch it; each constructor passes message and cause straight to the superclass.
 */
package com.galnelor.air.video.common.mkv.ebml;

public class IllegalEncodedValueLengthException extends IllegalArgumentException {

    /**
     * Throwable is Serializable; a fixed identifier keeps serialized instances readable after
     * compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    public IllegalEncodedValueLengthException() {
        super();
    }

    public IllegalEncodedValueLengthException(String message) {
        super(message);
    }

    public IllegalEncodedValueLengthException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalEncodedValueLengthException(Throwable cause) {
        super(cause);
    }

}
