/*
 * Before each test, adds a timeline section, id 132 labelled Latest, to the stored section list
 * and reloads the sections; the activity is then expected to open on it. Tests start
 * SectionFrontActivity and poll until its first three titles match. One checks a server load and
 * then an offline restart from stored stories; the other opens the settings sheet, unchecks Top
 * Stories and waits for the list to change.
 */
package com.calvabex.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SectionFrontActivityTest;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;

/** The timeline section of a publication that has one: its stories, from the server then from cache, and its settings. */
@RunWith(RobolectricTestRunner.class)
public class TimeLineTest {

    @Before
    public void setUp() throws Exception {
        TestServer.startPastSetup();
        Context context = RuntimeEnvironment.getApplication();
        // This publication's section list also has the timeline, as its server would send it.
        List<SectionTable.Section> sections = SectionTable.getInstance().getSectionList(-1, null);
        sections.add(SectionTable.Section.fromJson(new JSONObject(
                "{\"section_id\": 132, \"parent_id\": 0, \"label\": \"Latest\", \"atype\": \"timeline\", \"order\": 0}")));
        // The list is saved and then loaded; initSections must report success or the timeline
        // would not be among the sections.
        Database.saveSections(context, sections, -1);
        assertTrue(SectionHandler.initSections(context, sections));
    }

    /** The first three titles the timeline lists. */
    private static List<String> titles(SectionFrontActivity activity) {
        List<String> titles = SectionFrontActivityTest.titles(activity);
        // Math.min keeps subList from throwing while fewer than three titles are loaded.
        return titles.subList(0, Math.min(3, titles.size()));
    }

    private static SectionFrontActivity startAndList(List<String> expected) {
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        // Stories load asynchronously, so the activity is polled until the expected titles show.
        TestServer.idleUntil(() -> expected.equals(titles(activity)));
        return activity;
    }

    @Test
    public void theTimelineMixesItsSectionsNewestFirstFromTheServerThenFromCache() {
        List<String> newest = List.of("City council approves new park", "Storm brings snow to the valley",
                "Valley High wins the final");
        SectionFrontActivity activity = startAndList(newest);
        assertEquals(newest, titles(activity));
        assertEquals("Latest", ((TextView) activity.findViewById(R.id.sectionName)).getText().toString());
        // A positive last-updated time shows that the list came from the server.
        assertTrue(UserPrefs.getTimelineLastUpdated() > 0);

        // Offline, with the timeline out of date, the next start lists the stored stories.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Empty capabilities make the active network look offline, and a last-updated time of 0
        // makes the timeline stale, so the same titles must come from the stored stories.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        UserPrefs.setTimelineLastUpdated(0);
        assertEquals(newest, titles(startAndList(newest)));
    }

    @Test
    public void theSettingsButtonPicksTheTimelinesSections() {
        SectionFrontActivity activity = startAndList(List.of("City council approves new park",
                "Storm brings snow to the valley", "Valley High wins the final"));
        View button = activity.findViewById(R.id.timeline_settings);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The sheet is shown asynchronously, so the test waits for its fragment tag before reading
        // its view.
        TestServer.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TimelineSettingsFragment") != null);
        View sheet = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TimelineSettingsFragment")).requireView();
        ViewGroup boxes = sheet.findViewById(R.id.timelineSectionList);
        // The first checkbox is expected to be Top Stories, checked by default.
        CheckBox topStories = (CheckBox) boxes.getChildAt(0);
        assertEquals("Top Stories", topStories.getText().toString());
        assertTrue(topStories.isChecked());

        topStories.setChecked(false);
        sheet.findViewById(R.id.timelineSettingsDone).performClick();
        // Only the first two titles are compared; the size check guards subList while the list
        // reloads after Done.
        List<String> withoutTopStories = List.of("Valley High wins the final", "Coach signs for three more years");
        TestServer.idleUntil(() -> titles(activity).size() >= 2 && withoutTopStories.equals(titles(activity).subList(0, 2)));
        assertEquals(withoutTopStories, titles(activity).subList(0, 2));
    }
}
