package com.m123.chat.android.library.bean;

/** This class is a bean that contains the response code returned by the server */
public final class CallResult {

    private Integer responseCode;
    private boolean abort = false;

    /**
     * A null response code together with abort=false is what isEmpty() reports as empty.
     */
    private CallResult() {
    }

    private CallResult(final Integer callResult) {
        this.responseCode = callResult;
    }

    /**
     * Method that returns an empty CallResult
     *
     * @return An empty CallResult
     */
    public static CallResult empty() {
        return new CallResult();
    }

    /**
     * Factory method that generate a {@link CallResult} that contains the response code = 0
     *
     * @return A CallResult that contains the response code = 0
     */
    public static CallResult success() {
        return new CallResult(0);
    }

    /**
     * Factory method that generate a {@link CallResult} that contains the given response code
     *
     * @param callResult The response code to store
     *
     * @return a CallResult
     */
    public static CallResult withResult(final Integer callResult) {
        return new CallResult(callResult);
    }

    /**
     * Factory method that generate an aborted {@link CallResult}
     * 
     * @return a CallResult
     */
    public static CallResult abort() {
        // An aborted result keeps a null response code, so isSuccess() and is() are false for it
        // while isEmpty() is also false.
        final CallResult abortCallResult = new CallResult();
        abortCallResult.abort = true;
        return abortCallResult;
    }

    /**
     * Getter of the response code
     *
     * @return returns the response code
     */
    public Integer getResponseCode() {
        return this.responseCode;
    }

    /**
     * Getter of the abort value
     *
     * @return returns abort value
     */
    public boolean isAbort() {
        return this.abort;
    }

    /**
     * Method that determines if CallResult contains the SUCESS response code (= 0)
     *
     * @return true if response code = 0, false otherwise
     */
    public boolean isSuccess() {
        // The null check is needed because unboxing a null response code would throw.
        return (this.responseCode != null) && (this.responseCode == 0);
    }

    /**
     * Method to determine if the CallResult has neither a response code nor the abort flag
     *
     * @return Returns true if the response code is empty AND abort is not set, false otherwise
     */
    public boolean isEmpty() {
        return (this.responseCode == null) && !this.abort;
    }

    /**
     * Check if the result code is equal to the parameter
     *
     * @param code The code to compare with
     *
     * @return true if the codes match, false otherwise
     */
    public boolean is(final int code) {
        return this.responseCode != null && this.responseCode.intValue() == code;
    }
}
