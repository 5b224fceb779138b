package com.m123.chat.android.library.inappbilling;

/**
 * Thrown by IabHelper when a billing query fails; it carries the failed result.
 */
public class IabException extends Exception {

	private final IabResult result;

	public IabException(IabResult result) {
		super(result.getMessage());
		this.result = result;
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabResult getResult() {
		return result;
	}
}
