package com.calvabex.utils;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks Google Play for its in-app review card.
 */
public class InAppReviewManager {

    /**
     * Play decides whether the card is shown; a failed request is only logged.
     */
    public static void requestReview(final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                manager.launchReviewFlow(activity, task.getResult());
            } else {
                Utils.log("In-app review request failed");
            }
        });
    }
}
