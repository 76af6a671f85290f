/*
 * Checked exception with an optional message; neither constructor takes a cause.
 */
package com.tellalix.mvolveappcore;

public class MMBase64DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

    public MMBase64DecoderException() {
        super();
    }
    
    public MMBase64DecoderException(String message) {
        super(message);
    }
}
