/*
 * Handles the broadcast sent when a push notification is acted on. It reads the notification id
 * and tag, story URL, content item, section id, push type and title from the intent extras. For
 * the opened action it stops audio, logs the open to analytics and routes by push type. When
 * MFActivity reports visible activities, a background thread opens the section front, video player
 * or story view directly. Otherwise the push data is handed to SplashScreen. Afterwards, unless
 * something threw, the notification is cancelled by its tag and id and the system dialogs are
 * closed.
 */
package com.calvabex.pushnotification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audioplayer.AudioPlayer;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.List;

public class WhizNotificationReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {

    try {
      int iNotificationID = -1;
      String strNotificationTag = null;
      // -1 is the fallback when the extra is missing. The same id and tag pair cancels the
      // notification at the end and is forwarded to SplashScreen on a cold start.
      iNotificationID = intent.getIntExtra("NotificationId", -1);
      strNotificationTag = intent.getStringExtra("NotificationTag");
      final String whizStoryUrl = intent.getStringExtra("WhizStoryUrl");
      // get the content item sent with the push
      final ContentTable.ContentItem contentItem = (ContentTable.ContentItem) intent.getSerializableExtra("StoryFromPush");
      // Defaults to 0 when absent. The ARTICLE branch treats 0 or below as no section and falls
      // back to the default section.
      int sectionId = intent.getIntExtra("SectionId", 0);
      // A missing extra gives null, which matches no branch in the runnable, so nothing is started
      // there; the SplashScreen path still forwards the null.
      final PushMessageHandler.PushData.PushType pushType = (PushMessageHandler.PushData.PushType) intent.getSerializableExtra("PushType");

      String strTitle = intent.getStringExtra("title");
      // An empty or missing title falls back to the "message" extra. The result is only used as
      // the video title in the VideoPlayed event.
      if (TextUtils.isEmpty(strTitle)) {
        strTitle = intent.getStringExtra("message");
      }

      // Copied into a final local so the anonymous Runnable can capture it.
      final String finalPushTitle = strTitle;

      Utils.log("WhizNotificationReceiver(" + iNotificationID + ", " + strNotificationTag + ")");
      String strAction = intent.getAction();
      // Only this action does any routing. Any other action skips straight to cancelling the
      // notification below.
      if (strAction.endsWith(context.getPackageName() + ".WHIZ_PUSH_OPENED")) {
        AudioPlayer.stopPlaying();
        PushAnalyticsWhiz.logPushAnalytics(intent.getStringExtra("analyticsUrl"));

        String whizID = intent.getStringExtra("messageId");
        Analytics.logEvent("Notification", "Opened", whizID);
        WhizGoogleAnalytics.logEvent("Notification", "Opened", whizID);

        // A non-zero visibility count means app activities are already showing, so content opens
        // directly. At zero the app is started through SplashScreen with the push data instead.
        if (MFActivity.getVisibilityCount() != 0) {
          Log.e("PUSH", "Already Running " + whizStoryUrl);

          // The branches run on a new thread, so onReceive returns without waiting for the URL
          // expansion and the section content lookup in the ARTICLE branch.
          Runnable runnable = new Runnable() {
            @Override
            public void run() {
              try {
                if (pushType == PushMessageHandler.PushData.PushType.SECTION) {
                  Intent intent = new Intent(context, SectionFrontActivity.class);
                  // The int section id is widened to long for this extra.
                  intent.putExtra("SectionId", (long) sectionId);
                  intent.putExtra("PushNotification", true);
                  intent.putExtra("isLaunchedFromUA", true);
                  // NEW_TASK is required because the context here is not an Activity. CLEAR_TOP
                  // reuses an existing instance in the task and finishes the activities above it.
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  context.startActivity(intent);

                } else if (pushType == PushMessageHandler.PushData.PushType.VIDEO) {

                  FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                      .add(FBAnalytics.Param.CONTENT_URL, whizStoryUrl)
                      .add(FBAnalytics.Param.VIDEO_TITLE, finalPushTitle)
                      .add(FBAnalytics.Param.SECTION_NAME, "Push Notification")
                      .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "Push Notification")
                      .add("method", "Push")
                      .build());

                  String preRollAd = new ConfigPrefs.AppPrefs(context).getLiveVideoPrerollAd();
                  VideoPlayerActivity.startActivity(context, VideoPlayerActivity.VIDEO_ORIGIN_PUSH_NOTIFICATION, "Push Video", whizStoryUrl, "", preRollAd, 0);
                } else if (pushType == PushMessageHandler.PushData.PushType.ARTICLE) {
                  Log.e("PUSH", "Running new thread");

                  // Fetch whiz or full linkurl
                  String fullURL = Utils.getExpandedBitlyURL(context, whizStoryUrl);
                  // If expansion yields nothing, the raw push URL is used instead, so a link that
                  // cannot be expanded still opens.
                  if (TextUtils.isEmpty(fullURL)) {
                    fullURL = whizStoryUrl;
                  }

                  if (!TextUtils.isEmpty(fullURL)) {
                    boolean contentExists = false;
                    SectionHandler.NewsSection newsSection = null;
                    SectionHandler.initSections(MFApp.getMFAppContext(), null);

                    // get right section for the article
                    if (sectionId > 0) {
                      newsSection = SectionHandler.getSection(sectionId);
                    }

                    if (newsSection == null) {
                      newsSection = SectionHandler.getDefaultSection();
                    }

                    // get contents from the right section
                    List<ContentTable.ContentItem> contentItems = NetworkHelper
                        .getSectionContents(MFApp.getMFAppContext(), newsSection, false);

                    if (contentItems != null) {
                      for (int j = 0; j < contentItems.size(); j++) {
                        // Matching is exact string equality on the item URI, and the first match
                        // wins. StoryView receives the whole list and the section through static
                        // setters before it starts, and index j selects the item to show.
                        if (contentItems.get(j).getUri().equals(fullURL)) {
                          contentExists = true;
                          StoryView.setContentList(contentItems);
                          StoryView.setSection(newsSection);
                          // Start Story View
                          Intent intent = new Intent(context, StoryView.class);
                          intent.putExtra("ContentIdPosition", j);
                          intent.putExtra("PushNotification", true);
                          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          context.startActivity(intent);
                          break;
                        }
                      }
                    }

                    // If the article isn't in the section contents, open the URL directly
                    if (!contentExists) {
                      Utils.launchUrl(context, fullURL, "");
                    }
                  }
                } else if (pushType == PushMessageHandler.PushData.PushType.SINGLE_ARTICLE_PUSH) {
                  try {
                    // Builds a one-story section for the URL and sets it on StoryView before the
                    // activity starts. The content item from the push travels in the intent.
                    SectionHandler.NewsSection section = StoryView.createSingleStoryPushSection(context, whizStoryUrl);
                    Intent storyIntent = new Intent(context, StoryView.class);
                    storyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    storyIntent.putExtra("whizStoryXmlUrl", whizStoryUrl);
                    storyIntent.putExtra("StoryFromPush", contentItem);
                    storyIntent.putExtra("PushNotification", true);
                    StoryView.setSection(section);
                    context.startActivity(storyIntent);
                  } catch (Exception ex) {
                    ex.printStackTrace();
                  }
                }

              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
          };

          new Thread(runnable).start();

        }
        else {
          // On a cold start every type except SINGLE_ARTICLE_PUSH forwards all push data,
          // including the notification id and tag, to SplashScreen. Single-article pushes use
          // ACTION_MAIN and carry only the story URL and the item.
          if(pushType != PushMessageHandler.PushData.PushType.SINGLE_ARTICLE_PUSH) {
            Intent splashScreenIntent = new Intent(context, SplashScreen.class);
            splashScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            splashScreenIntent.putExtra("PushNotification", true);
            splashScreenIntent.putExtra("PushType", pushType);
            splashScreenIntent.putExtra("WhizStoryUrl", whizStoryUrl);
            splashScreenIntent.putExtra("SectionId", sectionId);
            splashScreenIntent.putExtra("NotificationId", iNotificationID);
            splashScreenIntent.putExtra("NotificationTag", strNotificationTag);
            context.startActivity(splashScreenIntent);
          } else{
            try {
              Intent splashIntent = new Intent(Intent.ACTION_MAIN);
              splashIntent.setClass(context, SplashScreen.class);
              splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              splashIntent.putExtra("whizStoryXmlUrl", whizStoryUrl);
              splashIntent.putExtra("StoryFromPush", contentItem);
              splashIntent.putExtra("PushNotification", true);
              context.startActivity(splashIntent);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }

        }

      }
      // Runs for every action, provided nothing above threw. Cancelling by both tag and id removes
      // exactly the posted notification.
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(strNotificationTag, iNotificationID);
      // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the screen opened above
      // becomes visible.
      context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
