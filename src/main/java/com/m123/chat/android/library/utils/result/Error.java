/*
 * Result variant that keeps an integer error code in a package-visible field.
 */
package com.m123.chat.android.library.utils.result;

public class Error<T> extends ChatResult<T> {
    Integer error;

    public Error(Integer error) { this.error = error; }
}
