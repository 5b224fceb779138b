// Stand-in for Firebase In-App Messaging: no campaigns here, so events show nothing; keeps the listeners it is given.
package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private final List<FirebaseInAppMessagingClickListener> clickListeners = new ArrayList<>();
    private final List<FirebaseInAppMessagingImpressionListener> impressionListeners = new ArrayList<>();

    private FirebaseInAppMessaging() {
    }

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    /** No campaign is tied to any event here, so nothing is shown. */
    public void triggerEvent(String eventName) {
    }

    public void addClickListener(FirebaseInAppMessagingClickListener listener) {
        clickListeners.add(listener);
    }

    public void addImpressionListener(FirebaseInAppMessagingImpressionListener listener) {
        impressionListeners.add(listener);
    }

    /** Test hook: shows a message (impression listeners hear it), then, when action is not null, clicks it. */
    public void displayMessageForTest(InAppMessage message, Action action) {
        for (FirebaseInAppMessagingImpressionListener listener : new ArrayList<>(impressionListeners)) {
            listener.impressionDetected(message);
        }
        if (action != null) {
            for (FirebaseInAppMessagingClickListener listener : new ArrayList<>(clickListeners)) {
                listener.messageClicked(message, action);
            }
        }
    }
}
