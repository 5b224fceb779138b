// Stand-in for the Ogury SDK's OguryChoiceManager: no consent screen here; every ask or edit answers REFUSAL, and nothing is accepted.
package com.ogury.cm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class OguryChoiceManager {
    private static boolean answered;

    private OguryChoiceManager() {
    }

    public static void ask(Activity activity, OguryConsentListener listener) {
        answerRefusal(listener);
    }

    public static void edit(Activity activity, OguryConsentListener listener) {
        answerRefusal(listener);
    }

    /** An answer can be edited once one was given. */
    public static boolean isEditAvailable() {
        return answered;
    }

    private static void answerRefusal(final OguryConsentListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answered = true;
                if (listener != null) {
                    listener.onComplete(Answer.REFUSAL);
                }
            }
        });
    }

    public enum Answer {
        FULL_APPROVAL,
        PARTIAL_APPROVAL,
        REFUSAL,
        NO_ANSWER
    }

    /** IAB TCF v2 answers: as consent is always refused, no vendor, purpose or special feature is accepted. */
    public static final class TcfV2 {
        private TcfV2() {
        }

        public static boolean isAccepted(int vendorId) {
            return false;
        }

        public static boolean isPurposeAccepted(int purpose) {
            return false;
        }

        public static boolean isSpecialFeatureAccepted(int specialFeature) {
            return false;
        }
    }
}
