package com.m123.chat.android.library.utils.result;

/**
 * Success outcome holding its data.
 */
public class Success<T> extends ChatResult<T> {
    private final T data;

    /**
     * The data is stored as given and may be null.
     */
    public Success(T data) { this.data = data; }

    public T getData() { return data; }
}
