package com.calvabex.loginmanager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;

import java.util.Observable;

/**
 * Validates the user's subscription before audio plays. Each result (a Boolean) goes to the
 * observers of this manager and to those of the Observable that validateSubscription returns; it
 * is delivered later on the main thread, so observers added right after the call receive it.
 */
public class SubscriptionManager extends Observable {

    private static SubscriptionManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized SubscriptionManager getInstance() {
        if (sInstance == null) {
            sInstance = new SubscriptionManager();
        }
        return sInstance;
    }

    /**
     * A section without a product code is free; a paid one (with a product code, as the section
     * menu also treats it) needs a logged-in user, as SectionSelectorFragment.loadSection asks.
     */
    public Observable validateSubscription(Activity activity, SectionHandler.NewsSection section) {
        return publish(section == null || TextUtils.isEmpty(section.mProductCode) || LoginManager.isLoggedIn());
    }

    /** An item is validated as its section. */
    public Observable validateSubscription(Activity activity, ContentTable.ContentItem item) {
        return validateSubscription(activity, item == null ? null : SectionHandler.getSection(item.getSectionID()));
    }

    private Observable publish(boolean validated) {
        final Result result = new Result();
        mMainHandler.post(() -> {
            result.deliver(validated);
            setChanged();
            notifyObservers(validated);
        });
        return result;
    }

    /**
     * The result of one validation.
     */
    private static class Result extends Observable {
        void deliver(boolean validated) {
            setChanged();
            notifyObservers(validated);
        }
    }
}
