/*
 * Abstract base type, with no members, that the result variants extend.
 */
package com.m123.chat.android.library.utils.result;

public abstract class ChatResult<T>  {
}
