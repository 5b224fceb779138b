package com.m123.chat.android.library.inappbilling;

/**
 * Outcome of an in-app billing operation: a billing response code (see IabHelper) and a message.
 */
public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		// A null message becomes empty, so getMessage() and toString() never show null.
		this.message = message != null ? message : "";
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		// Only 0 succeeds. Every helper code is negative and therefore a failure.
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
