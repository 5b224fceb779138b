package com.m123.chat.android.library.listener.rating;

/**
 * Listener for non-existent review.
 */
public interface NegativeRatingReviewListener {
    /**
     * Passes info about non-existent review.
     *
     * @param rating User's rating
     */
    void onNegativeReview(int rating);
}
