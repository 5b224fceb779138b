// Stand-in for Firebase In-App Messaging's MessageType.
package com.google.firebase.inappmessaging.model;

/**
 * Has no UNSUPPORTED value, unlike Firebase's MessageType.
 */
public enum MessageType {
    BANNER,
    MODAL,
    IMAGE_ONLY,
    CARD
}
