package com.calvabex.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;

/**
 * Pay meter: how many paid items a reader who has not paid may open for free. The count of free
 * items used is kept in the preferences file "paymeter"; the allowance is the config value
 * PAYMETER_FREE_CONTENT (0 turns the meter off, so paid content always asks for a login).
 */
public class PaymeterModel {

    private static final String PREFS_NAME = "paymeter";
    private static final String KEY_FREE_CONTENT_USED = "freeContentUsed";

    private static PaymeterModel instance;

    public static synchronized PaymeterModel getInstance() {
        if (instance == null) {
            instance = new PaymeterModel();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return MFApp.getMFAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private int freeContentAllowed() {
        return AppConfig.getPaymeterFreeContent();
    }

    private int getFreeContentUsedCount() {
        return prefs().getInt(KEY_FREE_CONTENT_USED, 0);
    }

    /** Whether the meter is in use at all. */
    public boolean canUsePaymeter() {
        return freeContentAllowed() > 0;
    }

    /** Whether a free item is left. */
    public boolean canUseFreeContent() {
        return canUsePaymeter() && getFreeContentUsedCount() < freeContentAllowed();
    }

    /** The meter is shown when the last free item is reached or none is left. */
    public boolean shallShowPaymeter() {
        return canUsePaymeter() && getFreeContentUsedCount() >= freeContentAllowed() - 1;
    }

    /** Free items not yet used. */
    public int getFreeContentLeft() {
        return Math.max(0, freeContentAllowed() - getFreeContentUsedCount());
    }

    public void incrementFreeContentUsedCount() {
        prefs().edit().putInt(KEY_FREE_CONTENT_USED, getFreeContentUsedCount() + 1).apply();
    }
}
