/*
 * Robolectric tests of the video-chat section reached from the main screen's section menu. The
 * Before method starts the main screen through VideoPlayerStripFragmentTest.startMainScreen, then
 * clicks the Live Chat menu entry. It keeps the resulting VideoChatFragment and its child
 * ChatFragment in fields. The chat page is checked both through the last URL its WebView loaded
 * and by fetching that URL with read. tapTheMessageField, submit and nameAndSend chain the name
 * sheet steps that the tests share.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.Database;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.installations.FirebaseInstallations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The video-chat section opened from the main screen's section menu: its video, its chat and the name sheet. */
@RunWith(RobolectricTestRunner.class)
public class VideoChatFragmentTest {

    private SectionFrontActivity main;
    private VideoChatFragment videoChat;
    private ChatFragment chat;
    /**
     * Server root returned by TestServer.start; expected URLs are built from it.
     */
    private String base;

    @Before
    public void openTheVideoChatSection() throws Exception {
        // startMainScreen starts the server itself; the start below is called for the base URL it
        // returns.
        main = VideoPlayerStripFragmentTest.startMainScreen();
        base = TestServer.start();
        main.findViewById(R.id.sectionSelector_button).performClick();
        // Waits until a ListView appears anywhere under the menu container, then clicks every
        // entry whose text is Live Chat.
        TestServer.idleUntil(() -> find(main.findViewById(R.id.sfListFragmentContainer)) != null);
        ListView menu = find(main.findViewById(R.id.sfListFragmentContainer));
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals("Live Chat")) {
                shadowOf(menu).performItemClick(i);
            }
        }
        // Waits for both conditions: the home container holds a VideoChatFragment, and that
        // fragment has a child in chatContainer. The two fields below depend on both.
        TestServer.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer) instanceof VideoChatFragment
                && ((VideoChatFragment) main.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer))
                .getChildFragmentManager().findFragmentById(R.id.chatContainer) != null);
        videoChat = (VideoChatFragment) main.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer);
        chat = (ChatFragment) videoChat.getChildFragmentManager().findFragmentById(R.id.chatContainer);
    }

    /**
     * Depth-first search returning the first ListView at or under view. A child that is not a
     * ViewGroup ends its branch, and null means there is no list.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Last URL loaded into the chat WebView, or null before any load.
     */
    private String pageUrl() {
        return shadowOf((WebView) chat.requireView().findViewById(R.id.chatPage)).getLastLoadedUrl();
    }

    /**
     * Sends a bare ACTION_UP at (0, 0) to the message field to bring up the name sheet. It waits
     * first for the sheet to be added, then separately for its view, since the fragment can be
     * found before its view exists.
     */
    private CreateChatUserBottomSheetDialogFragment tapTheMessageField() {
        long now = SystemClock.uptimeMillis();
        chat.requireView().findViewById(R.id.etMessage)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        TestServer.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("CreateChatUserBottomSheetDialogFragment") != null);
        CreateChatUserBottomSheetDialogFragment sheet = (CreateChatUserBottomSheetDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("CreateChatUserBottomSheetDialogFragment");
        TestServer.idleUntil(() -> sheet.getView() != null);
        return sheet;
    }

    /**
     * Only types and submits; each caller checks the outcome itself.
     */
    private static void submit(CreateChatUserBottomSheetDialogFragment sheet, String name) {
        ((TextView) sheet.requireView().findViewById(R.id.etUserName)).setText(name);
        sheet.requireView().findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void openingTheSectionPlaysItsVideoAndShowsTheChatPage() {
        // Task.getResult throws if the task has not completed, so the installation id is read
        // straight away.
        String id = FirebaseInstallations.getInstance().getId().getResult();
        Player player = ((PlayerView) videoChat.requireView().findViewById(R.id.videoChatPlayer)).getPlayer();
        // Waits until the page URL carries the installation id; only then are the player and the
        // URL checked.
        TestServer.idleUntil(() -> pageUrl() != null && pageUrl().contains(id));

        assertEquals(base + "media/clip.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());
        assertTrue(pageUrl().startsWith(base + "chat/page?id=" + id + "&pubId="));
        assertTrue(pageUrl().endsWith("&categoryId=160"));
    }

    @Test
    public void theNameSheetRefusesShortAndInvalidNamesAndCancelLeavesNone() {
        CreateChatUserBottomSheetDialogFragment sheet = tapTheMessageField();
        assertEquals("3 to 20 letters, digits or _",
                ((TextView) sheet.requireView().findViewById(R.id.chatUserNameRules)).getText().toString());

        // Two characters fall under the three-character minimum and give a toast. A space plus an
        // exclamation mark instead sets the error on the text layout. In both cases the sheet
        // stays added.
        submit(sheet, "ab");
        assertEquals("Username must be minimum 3 characters long", ShadowToast.getTextOfLatestToast());
        submit(sheet, "Ann Reed!");
        assertEquals(main.getString(R.string.userNameError),
                ((TextInputLayout) sheet.requireView().findViewById(R.id.etUserNameLayout)).getError().toString());
        assertTrue(sheet.isAdded());

        // Cancelling removes the sheet without storing a name; null and empty both count as none.
        sheet.getDialog().cancel();
        TestServer.idleUntil(() -> !sheet.isAdded());
        assertTrue(UserPrefs.getChatUserName() == null || UserPrefs.getChatUserName().isEmpty());
    }

    /** Gives the chat a name through the sheet, then sends the text; answers the message field. */
    private EditText nameAndSend(String name, String text) {
        // The sheet must be gone and the name stored before sending, so the message is sent as a
        // named user.
        CreateChatUserBottomSheetDialogFragment sheet = tapTheMessageField();
        submit(sheet, name);
        TestServer.idleUntil(() -> !sheet.isAdded());
        assertEquals(name, UserPrefs.getChatUserName());

        EditText message = chat.requireView().findViewById(R.id.etMessage);
        message.setText(text);
        // The field is returned so callers can check that sending cleared it.
        chat.requireView().findViewById(R.id.btnSend).performClick();
        return message;
    }

    @Test
    public void aValidNameIsStoredAndAPostedMessageShowsInTheChatPage() {
        EditText message = nameAndSend("Ann_Reed", "Snow on Main Street!");
        // The page is fetched again on each poll until it holds the posted line.
        TestServer.idleUntil(() -> read(pageUrl()).contains("Ann_Reed: Snow on Main Street!"));

        // The posted line appears as a paragraph of name, colon and text.
        assertTrue(read(pageUrl()).contains("<p>Ann_Reed: Snow on Main Street!</p>"));
        assertEquals("", message.getText().toString());
    }

    @Test
    public void chatInfoWithoutItsServerAndCharsetKeysStillTakesANameAndAMessage() {
        // Overwrites section 160's video_chat_info with JSON holding only username_rules. It then
        // swaps in a fresh ChatFragment with commitNow, so the new fragment is built after the
        // change.
        ContentValues info = new ContentValues();
        info.put("video_chat_info", "{\"username_rules\": \"Any name\"}");
        SQLiteDatabase db = ReflectionHelpers.callStaticMethod(Database.class, "getDatabase");
        db.update("sections", info, "section_id = ?", new String[]{"160"});
        chat = new ChatFragment();
        videoChat.getChildFragmentManager().beginTransaction().replace(R.id.chatContainer, chat).commitNow();

        // Under these rules a name with a space is accepted, unlike in the sheet test, and the
        // message field still empties after sending.
        assertEquals("", nameAndSend("Ann Reed", "Snow on Main Street!").getText().toString());
    }

    /**
     * Fetches a URL as UTF-8 text. Any failure, a null URL included, gives an empty string, so
     * polling loops keep going instead of throwing.
     */
    private static String read(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
