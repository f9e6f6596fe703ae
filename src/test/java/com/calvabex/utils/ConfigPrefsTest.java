/*
 * Checks ConfigPrefs' preference stores. UserPrefs used through an instance and through its static
 * methods must read and write the same values. UserPrefs.resetPubPrefs must clear publication
 * settings and update times while keeping the update interval. Before each test, setAppContext
 * writes the Robolectric application into MFApp's static mContext. Values written through one form
 * are read back through the other.
 */
package com.calvabex.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigPrefsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setAppContext() {
        // MFApp.onCreate sets it in the app; the test application is not MFApp.
        ReflectionHelpers.setStaticField(MFApp.class, "mContext", context);
    }

    @Test
    public void userSettingsAreOneStoreUnderBothNames() {
        ConfigPrefs.UserPrefs user = new ConfigPrefs.UserPrefs(context);

        user.setUpdateInterval(15);
        // Written through the instance, read through the static method.
        assertEquals(15, UserPrefs.getUpdateInterval());

        UserPrefs.setLiveAudioAutoPlayEnabled(true);
        user.setLiveAudioAutoPlayDailogShown(true);
        assertTrue(user.isLiveAudioAutoPlayEnabled());
        assertTrue(UserPrefs.isLiveAudioAutoPlayDailogShown());

        // Clears both radio auto-play flags; the update interval set above is untouched.
        user.clearRadioAutoPlayValues();
        assertFalse(UserPrefs.isLiveAudioAutoPlayEnabled());
        assertFalse(user.isLiveAudioAutoPlayDailogShown());
        assertEquals(15, user.getUpdateInterval());
    }

    @Test
    public void publicationResetClearsItsConfigAndUpdateTimesOnly() {
        // Written straight into the AppConfig.PREFS_NAME file that AppPrefs reads; commit writes
        // synchronously, so the values are in place before the reads below.
        context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("PAPER_NAME", "Daily Star").putBoolean("USE_DFP_ADS", true).commit();
        ConfigPrefs.AppPrefs app = new ConfigPrefs.AppPrefs(context);
        assertEquals("Daily Star", app.getPaperName());
        assertTrue(app.useDfpAds());

        ConfigPrefs.UserPrefs user = new ConfigPrefs.UserPrefs(context);
        user.setTimelineLastUpdated(1234L);
        UserPrefs.setLastOpenSectionId(42L);
        user.setUpdateInterval(30);

        // Resets the AppPrefs values, the timeline time and the last open section, but not the
        // update interval.
        UserPrefs.resetPubPrefs();

        // Cleared values read back as their defaults: null, false and 0.
        assertNull(app.getPaperName());
        assertFalse(app.useDfpAds());
        assertEquals(0L, UserPrefs.getTimelineLastUpdated());
        assertEquals(0L, UserPrefs.getLastOpenSectionId());
        assertEquals(30, user.getUpdateInterval());
    }
}
