package com.calvabex.loginmanager;

import android.content.Context;

import com.calvabex.database.ContentTable;

/**
 * The user's access to a paid content item. Status 2 means purchased (access granted).
 */
public class Subscription {

    private static final int STATUS_NOT_SUBSCRIBED = 0;

    /**
     * Stand-in: the purchase check against the subscription service is not part of this tree, so
     * no item counts as purchased; callers then go through the pay meter or login.
     */
    public static int getStatus(Context context, ContentTable.ContentItem item) {
        return STATUS_NOT_SUBSCRIBED;
    }
}
