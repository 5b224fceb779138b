/*
 * Result variant whose private constructor leaves the static instance as the only one.
 */
package com.m123.chat.android.library.utils.result;

public class Ignored<T> extends ChatResult<T> {
    private Ignored(){

    }
    
    public static Ignored instance= new Ignored();


}
