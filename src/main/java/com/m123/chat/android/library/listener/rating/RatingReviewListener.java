package com.m123.chat.android.library.listener.rating;

/**
 * Listener for existing review.
 */
public interface RatingReviewListener {
    /**
     * Passes info about existent review.
     *
     * @param rating User's rating
     */
    void onReview(int rating);

}
