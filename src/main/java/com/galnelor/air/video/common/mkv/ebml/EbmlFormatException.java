/*
 * Unchecked exception for EBML data that breaks the format; callers need not declare it in their
 * signatures.
 */
package com.galnelor.air.video.common.mkv.ebml;

public class EbmlFormatException extends RuntimeException {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	public EbmlFormatException() {
	}

	public EbmlFormatException(String message) {
		super(message);
	}

	public EbmlFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public EbmlFormatException(Throwable cause) {
		super(cause);
	}

}
