package com.calvabex.loginmanager;

import android.content.Context;

import com.calvabex.database.ContentTable;

/**
 * The user's access to a paid content item. Status 2 means purchased (access granted).
 */
public class Subscription {

    private static final int STATUS_NOT_SUBSCRIBED = 0;
    private static final int STATUS_PURCHASED = 2;

    /**
     * A user logged in to the publisher's account (whiz, piano or auth0 login) is a subscriber.
     * In-app purchases are not part of this tree, so nothing else counts as purchased; other
     * readers go through the pay meter or login.
     */
    public static int getStatus(Context context, ContentTable.ContentItem item) {
        return LoginManager.isLoggedIn() ? STATUS_PURCHASED : STATUS_NOT_SUBSCRIBED;
    }
}
