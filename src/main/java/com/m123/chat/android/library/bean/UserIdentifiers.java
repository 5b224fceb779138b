/*
 * Holds a nickname and a password that are fixed at construction and never changed, since the
 * class has only final fields and two getters.
 */
package com.m123.chat.android.library.bean;

/**
 * The nickname and password used to log in.
 */
public class UserIdentifiers {

    private final String nickname;
    private final String password;

    public UserIdentifiers(final String nickname, final String password) {
        this.nickname = nickname;
        this.password = password;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getPassword() {
        return this.password;
    }
}
