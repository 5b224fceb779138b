package com.m123.chat.android.library.inappbilling;

/**
 * Thrown by IabHelper when a billing query fails; its message tells which.
 */
public class IabException extends Exception {

	public IabException(int response, String message) {
		// Only the message reaches Exception, so getMessage() is all a caller can read back; the
		// response code goes no further.
		super(message);
	}
}
