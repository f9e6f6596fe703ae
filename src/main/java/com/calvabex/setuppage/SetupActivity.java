/*
 * Runs a first-launch setup flow that shows one page at a time in a single frame (notification
 * permission, then topic management, location or privacy, then privacy) under a row of dots, and
 * ends by opening SectionFrontActivity. The shared field currentFragmentIndex drives everything:
 * the continue button, both permission dialogs and the permission-result callback all move forward
 * through switchFragment, which increments the index and calls loadFragment, and loadFragment may
 * skip a page and move forward again on its own. numberOfDots fixes how many pages count, so
 * reaching index numberOfDots-1 makes the continue button finish setup. setupIndicator saves the
 * index to UserPrefs and onCreate reads it back, so a restarted setup resumes on the same page.
 * Finishing stores position 3, which onCreate treats as setup already done.
 */
package com.calvabex.setuppage;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.ManageNotificationFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.weather.SybeMexLibraryInterface;

/**
 * Keeps no saved-instance state of its own; the page position, the last fragment marker and the
 * permission flags all live in UserPrefs.
 */
public class SetupActivity extends AppCompatActivity {

    /** The request code of requestPermission's POST_NOTIFICATIONS request. */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * A permission result with this code only moves to the next page.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 3;


    /**
     * Page count used by the indicator and by the continue button's end test. It starts at 2,
     * becomes 3 when a group id or more than one push topic exists, or when a geofence URL is set
     * or this is a weather app, and becomes 1 when push was already set up the first time.
     */
    private int numberOfDots =2;
    /**
     * Index of the page on screen: 0 is notifications, 1 is topic management, location or privacy,
     * and 2 is privacy.
     */
    private int currentFragmentIndex = 0;

    private GridView gridViewAppIcon;

    private LinearLayout mDotLayout;

    private TextView setupTxt;
    /**
     * Marker read from UserPrefs; the value "section_selector_fragment" makes setup resume on page
     * 1 and finish straight from it.
     */
    String lastFragment;

    /**
     * Picks one of four starts in order: resume at page 1, leave at once when setup is done, show
     * only the privacy page when push is already set, or reopen the saved page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setPortraitOnlyOnPhone();
        // applySystemBarPadding runs after setContentView because it looks up the root view inside
        // the inflated layout.
        setContentView(R.layout.activity_setup);
        applySystemBarPadding();

        gridViewAppIcon = findViewById(R.id.gridViewAppIcon);
        mDotLayout = findViewById(R.id.indicator_layout);
        TextView appNameTx = findViewById(R.id.appNameTextView);
        setupTxt = findViewById(R.id.setupTxt);
        findViewById(R.id.gridViewCover).setBackgroundColor(AppConfig.getAppColorScheme());
        appNameTx.setText(AppConfig.getPaperName());

        // Restores the page saved by setupIndicator on an earlier run.
        currentFragmentIndex = UserPrefs.getSetupPagePosition();

        updateOnGridView();

        // A group id or several push topics add the topic-management page, giving three pages.
        if(RemoteConfig.getLong("GroupId")>0 || (FCMTopicManager.getPushTopicList() != null && FCMTopicManager.getPushTopicList().size() > 1))
        {
            numberOfDots = 3;
        }
        // A stale marker would make every launch resume on page 1, so both finish paths in the
        // continue listener reset it to null.
        lastFragment = UserPrefs.getLastFragment();
        if(lastFragment != null && lastFragment.equals("section_selector_fragment")){
            loadFragment(1);
        }
        else if(UserPrefs.getSetupPagePosition() ==3 || UserPrefs.isCCPAAccpeted()){
            // Position 3 or an accepted CCPA choice means setup already finished, so the flow is
            // skipped and the clear-top launch replaces this activity.
            Intent intent = new Intent(this, SectionFrontActivity.class);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else{
            // With push already enabled on first run and sound on, only the privacy page remains.
            // numberOfDots 1 makes the end index 0, so for any index of 0 or more the first
            // continue tap takes the finish branch.
            if(UserPrefs.getWhizPushEnabledFirstTime() ==1 && UserPrefs.getWhizPushSoundEnabled() ==1)
            {
                mDotLayout.setVisibility(View.GONE);
                numberOfDots = 1;
                loadFragment(2);
            }
            else {
                // A geofence URL or weather app adds the location page, so three pages are
                // counted.
                if(!TextUtils.isEmpty(AppConfig.getGeofenceUrl()) || Utils.isWeatherApp())
                {
                    numberOfDots = 3;
                }
                // loadFragment(0) may not stop on page 0: when the notification permission is
                // already granted, it moves on by itself.
                loadFragment(currentFragmentIndex);
            }
        }


        Button continueButton = findViewById(R.id.continueButton);
        continueButton.setBackgroundTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        // Before the last page it tries to advance; on the last page it records completion and
        // opens SectionFrontActivity.
        continueButton.setOnClickListener(v ->
        {
            if(currentFragmentIndex < numberOfDots-1)
            {
                // Step 1 stops once it has moved on or finished; the location page goes on to the
                // permission check below.
                if(currentFragmentIndex == 1)
                {
                    // Stores the paper id first; a setup resumed from the section selector then
                    // ends here instead of showing further pages.
                    if(RemoteConfig.getLong("GroupId")>0)
                    {
                        savePaperID();
                        if(lastFragment != null && lastFragment.equals("section_selector_fragment")) {
                            UserPrefs.setSetupPagePosition(3);
                            UserPrefs.setWhizPushEnabledFirstTime(1);

                            if(AppConfig.isManagePrivacyEnabled()) {
                                UserPrefs.setIsCCPAAccepted(true);
                                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA")
                                        .add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept").build());
                                WhizGoogleAnalytics.logEvent("CCPA", "Selection","Overlay Accept");
                            }
                            Intent intent = new Intent(this, SectionFrontActivity.class);
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            // Cleared so the next launch does not resume on page 1.
                            UserPrefs.setLastFragment(null);
                        }
                        else if(FCMTopicManager.getPushTopicList() != null && FCMTopicManager.getPushTopicList().size() > 1)
                        {
                            // More than one topic means the topic-management page was on screen,
                            // so a plain advance is enough.
                            switchFragment();
                        }
                    }
                    else if(FCMTopicManager.getPushTopicList() != null && FCMTopicManager.getPushTopicList().size() > 1)
                    {
                        switchFragment();
                    }
                    // Example: with group id 0 and one push topic, page 1 is the location page,
                    // the index stays 1 and the code falls through to the location check below.
                    if (currentFragmentIndex != 1 || isFinishing()) return;
                }
                // Granted moves on at once; otherwise the request path moves on later through a
                // dialog button or onRequestPermissionsResult.
                if (checkPermission()) {
                        switchFragment();
                } else {
                    requestPermission();
                }

            }
            else
            {
                // Position 3 is the value onCreate checks to skip setup on later launches.
                UserPrefs.setSetupPagePosition(3);
                UserPrefs.setWhizPushEnabledFirstTime(1);
                if(AppConfig.isManagePrivacyEnabled()) {
                    UserPrefs.setIsCCPAAccepted(true);
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA")
                            .add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept").build());
                    WhizGoogleAnalytics.logEvent("CCPA", "Selection","Overlay Accept");
                }
                Intent intent = new Intent(SetupActivity.this, SectionFrontActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                UserPrefs.setLastFragment(null);
            }
        });

        // Both branches close the activity; with more than one setup page on the back stack, one
        // page is popped first.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        FragmentManager fragmentManager = getSupportFragmentManager();

                        // Check if there is more than one entry in the back stack
                        if (fragmentManager.getBackStackEntryCount() > 1) {
                            // Pop the back stack and close the activity

                                fragmentManager.popBackStack();
                                finish();



                        } else {
                            // Otherwise move the task to the back and close the activity
                            moveTaskToBack(true);
                            finish();
                        }
                    }
                });
    }
    /**
     * Orientation is locked only on phones, and any exception from the request is printed and
     * otherwise ignored.
     */
    protected void setPortraitOnlyOnPhone(){
        if(MFApp.isPhone()) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Rebuilds the dots on each call: numberOfDots bullets, all in the inactive color, then the
     * one at position turns active. A position past the end, such as 2 with two dots, leaves every
     * dot inactive. The position is saved as the resume point.
     */
    public void setupIndicator(int position) {
        TextView[] dots = new TextView[numberOfDots];

        mDotLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // The HTML entity renders each dot as a single bullet character.
            dots[i].setText(Html.fromHtml("&#8226", Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
            dots[i].setTextSize(35);
            dots[i].setPadding(10, 0, 10, 0);
            dots[i].setTextColor(getResources().getColor(R.color.setup_page_inactive,getApplicationContext().getTheme()));

            mDotLayout.addView(dots[i]);
        }
        if(dots.length>position)
        {
            dots[position].setTextColor(getResources().getColor(R.color.setup_page_active,getApplicationContext().getTheme()));
        }

        UserPrefs.setSetupPagePosition(position);

    }

    /**
     * Custom bottom sheet for asking about notifications, used on versions where no system prompt
     * exists. Allow turns push, sound and vibration on and sets up topics; Cancel turns push off
     * but still sets sound and vibration on. Both buttons move to the next page, and the dialog
     * cannot be dismissed without a choice.
     */
    private void showNotificationPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_notification_layout, null);
        builder.setView(dialogView);
        final AlertDialog alert = builder.create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // to remove the white-space in layout
        alert.getWindow().setGravity(Gravity.BOTTOM); // to show the dialog at bottom
// to move it above bottom
        WindowManager.LayoutParams layoutParams = alert.getWindow().getAttributes();
        layoutParams.y = getResources().getDimensionPixelSize(R.dimen.setup_page_bottom_margin); // for bottom margin
        alert.getWindow().setAttributes(layoutParams);

        TextView allow = dialogView.findViewById(R.id.allowNotificationBtn);
        TextView cancel = dialogView.findViewById(R.id.cancelNotificationBtn);
        TextView txtMsg = dialogView.findViewById(R.id.customNotificationTxt);
        String appNameAllow = getResources().getString(R.string.launcher_app_label);
        // The app label is wrapped in bold tags and the message is parsed as HTML, so only the
        // name shows in bold.
        String textToBold ="<b>"+appNameAllow+"</b>";
        String customAlert = "Allow "+textToBold+" to send you notifications?";
        txtMsg.setText(Html.fromHtml(customAlert,Html.FROM_HTML_MODE_LEGACY));
        allow.setOnClickListener(v -> {
            // The broadcast is sent only when the configured push system is something other than
            // "fcm".
            if (!getString(R.string.pushSystem).equals("fcm"))
            {

               Utils.sendPushEnabledBroadcast(true);
            }
            FCMTopicManager.initTopics();
            WhizFCMInterface.setPushEnabled(getApplicationContext(),true);
            WhizFCMInterface.setSoundEnabled(getApplicationContext(),true);
            WhizFCMInterface.setVibrationEnabled(getApplicationContext(),true);
            switchFragment();
            alert.dismiss();
        });

        cancel.setOnClickListener(v -> {
            WhizFCMInterface.setPushEnabled(getApplicationContext(),false);
            FCMTopicManager.enablePush(false);
            WhizFCMInterface.setSoundEnabled(getApplicationContext(),true);
            WhizFCMInterface.setVibrationEnabled(getApplicationContext(),true);
            switchFragment();
            alert.dismiss();
        });
        alert.setCancelable(false);
        alert.show();


    }
    /**
     * The stored flag counts as enabled only when it equals 1.
     */
    public boolean isPushEnabled() {
        return UserPrefs.getWhizPushEnabled() == 1;
    }

    /**
     * Tells whether the current page's permission is already held. On page 0 this is the
     * POST_NOTIFICATIONS grant on Android 13 and later, and the stored push flag before that;
     * pages 1 and 2 both test fine location; any other index gives false.
     */
    private boolean checkPermission() {

        switch (currentFragmentIndex)
        {
            case 0: {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                } else {
                    return isPushEnabled();

                }
            }
            case 1:
            case 2:
                return ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            default:
                return  false;
        }
    }

    /**
     * Starts the ask for the current page. Page 0 acts only when the push-system string is not
     * empty and prints and swallows any exception; page 1 hands off to initGeofenceIfNeeded; other
     * indices do nothing.
     */
    private void requestPermission() {

        switch (currentFragmentIndex)
        {

            case 0:
                try {
                    // An empty push-system string means no push setup, so page 0 asks nothing.
                    if (getString(R.string.pushSystem).length() > 0) {

                        int whizPushEnabled = UserPrefs.getWhizPushEnabled();

                        int whizPushEnabledFirstTime = UserPrefs.getWhizPushEnabledFirstTime();

                        // Not configured yet, or on 13+ (where this runs without the system
                        // permission): ask, using the system dialog on 13+ and the custom dialog
                        // below.
                        if (whizPushEnabled == getResources().getInteger(R.integer.pushNotConfigured)
                                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // On 13 and later the system prompt is raised only while the grant is
                            // missing; its answer comes back through onRequestPermissionsResult
                            // with the notification request code.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST_CODE);
                            } else {
                                showNotificationPermissionDialog();
                            }
                        }
                        else if (whizPushEnabledFirstTime == 0)
                        {
                            // Push was configured before but the first-time flag is 0, so push,
                            // sound and vibration are turned on without asking.
                            FCMTopicManager.initTopics();
                            WhizFCMInterface.setPushEnabled(this, true);
                            WhizFCMInterface.setSoundEnabled(getApplicationContext(),true);
                            WhizFCMInterface.setVibrationEnabled(getApplicationContext(),true);
                            Log.w("Push Test", "push got configured.");

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Last case in the switch, so no break is needed.
            case 1:
                initGeofenceIfNeeded();
        }

    }

    /**
     * With no URL and not a weather app, the geofence starts with an empty string and, as no
     * location is asked, the next page opens. Otherwise the URL is base + pub id + "/", for
     * example base "X/" and id "42" give "X/42/".
     */
    private void initGeofenceIfNeeded() {
        String geofenceUrl = AppConfig.getGeofenceUrl();
        if (TextUtils.isEmpty(geofenceUrl) && !Utils.isWeatherApp()) {
            ((MFApp) getApplicationContext()).initGeofence("");
            switchFragment();
        } else if (!UserPrefs.isLocationPermissionDialogShown()) {
            // On the first location ask, an ungranted permission starts the coarse and fine
            // request through checkFineLocationPermissions, and the geofence is set up later in
            // onRequestPermissionsResult.
            if (checkFineLocationPermissions(true)) {
                if (!TextUtils.isEmpty(geofenceUrl)) {
                    ((MFApp) getApplicationContext()).initGeofence(geofenceUrl + Utils.getCurrentPubId() + "/");
                }
            }
        } else {
            // After the dialog was shown once, the geofence starts only with background location
            // granted or, below Android Q, with fine location granted, since background access has
            // no separate grant there.
            if ((ActivityCompat.checkSelfPermission(MFApp.getContext(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (ActivityCompat.checkSelfPermission(MFApp.getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {

                if (!TextUtils.isEmpty(geofenceUrl)) {
                    ((MFApp) getApplicationContext()).initGeofence(geofenceUrl + Utils.getCurrentPubId() + "/");
                }

            }
        }
    }

    /**
     * Returns true when fine location is already granted. Otherwise it asks for coarse and fine
     * location together and returns false; the request code is 112 on a first ask and 0 otherwise,
     * and only 112 is handled by onRequestPermissionsResult.
     */
    public boolean checkFineLocationPermissions(boolean firstTime) {
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // 112: coarse and fine location request
            int requestCode = firstTime ? 112 : 0;
            showLocationPermissionDialog(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode, true);
            return false;
        }
    }

    /**
     * Requests other than fine location go straight to the system. For fine location on Android Q
     * and later, once the dialog was shown before, the system's rationale answer for the first
     * permission decides: false means the system will not prompt again, so the app's settings page
     * opens. Before Q, or on a first ask, the request is always made.
     */
    private void showLocationPermissionDialog(String[] permissions, int requestCode, boolean isForFineLocation) {
        if (!isForFineLocation) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }
        boolean dialogShownBefore = UserPrefs.isLocationPermissionDialogShown();
        boolean shouldShowRationale = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (dialogShownBefore) {
                shouldShowRationale = shouldShowRequestPermissionRationale(permissions[0]);
            }
        }
        if (shouldShowRationale) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The settings screen is addressed by a "package" URI built from this app's package
            // name.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }
    /**
     * Routes each result by request code. Notification results set push on or off and always
     * advance; the 112 location result starts the geofence and analytics and always advances; the
     * 113 background result only sets up the geofence and logs, and never changes the page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            switchFragment();
        }
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty result array, as after a cancelled request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                if (!getString(R.string.pushSystem).equals("fcm")) {
                    Utils.sendPushEnabledBroadcast(true);
                }
                FCMTopicManager.initTopics();
                WhizFCMInterface.setPushEnabled(this, true);
                WhizFCMInterface.setSoundEnabled(this, true);
                WhizFCMInterface.setVibrationEnabled(this, true);
                switchFragment();
            } else {
                WhizFCMInterface.setPushEnabled(MFApp.getContext(), false);
                FCMTopicManager.enablePush(false);
                WhizFCMInterface.setSoundEnabled(MFApp.getContext(), true);
                WhizFCMInterface.setVibrationEnabled(MFApp.getContext(), true);
                switchFragment();

            }
        }  else if(requestCode == 112) { // coarse and fine location
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later, fine location alone does not start the geofence:
                    // checkBGLocationPermissionsV29(false) is true only when background access is
                    // already held, and otherwise it asks for it directly with code 113.
                    if (checkBGLocationPermissionsV29(false)) {
                        String geofenceUrl = AppConfig.getGeofenceUrl();
                        if (!TextUtils.isEmpty(geofenceUrl)) {
                            ((MFApp) getApplicationContext()).initGeofence(geofenceUrl + Utils.getCurrentPubId() + "/");
                        }


                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                                .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "WHILE USING").build());
                    }
                } else {
                    String geofenceUrl = AppConfig.getGeofenceUrl();
                    if (!TextUtils.isEmpty(geofenceUrl)) {
                        ((MFApp) getApplicationContext()).initGeofence(geofenceUrl + Utils.getCurrentPubId() + "/");
                    }


                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                            .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "WHILE USING").build());
                }

                // Weather apps also pass the location result to the weather library's instance
                // when one exists.
                if (Utils.isWeatherApp()) {
                    if (SybeMexLibraryInterface.getInstance() != null) {
                        SybeMexLibraryInterface.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }


            } else {
                // Recording that the dialog was shown sends later initGeofenceIfNeeded calls to
                // the background-permission branch and turns on the rationale check in
                // showLocationPermissionDialog.
                UserPrefs.setLocationPermissionDialogShown();
                Log.d("MF", "Fine location permission denied!");
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                        .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "DENIED").build());
                if (Utils.isWeatherApp()) {

                    // Weather apps count each denial in UserPrefs.
                    UserPrefs.setLPDeniedCounter(UserPrefs.getLPDeniedCounter() + 1);
                }

            }
            // The page advances whether location was granted or denied.
            switchFragment();

        } else if (requestCode == 113) { // background location
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // With background access now granted, both branches of initGeofenceIfNeeded
                    // start the geofence when a URL is set.
                    initGeofenceIfNeeded();


                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                        .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "ALWAYS").build());
            } else {
                Log.d("MF", "Background location permission denied!");
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("LocationAccess")
                        .add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "DENIED").build());
            }

        }
    }

    /**
     * Returns true when background location is granted. Otherwise, on Q and later, it requests it
     * with code 113 and returns false; the argument becomes isForFineLocation, so false skips the
     * rationale and settings handling and asks directly.
     */
    public boolean checkBGLocationPermissionsV29(boolean fromLocationRequestDialog){
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                showLocationPermissionDialog(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        113, fromLocationRequestDialog);
            }
            return false;
        }
    }

    /**
     * Moves forward one page with no upper bound; an index past 2 matches no case in loadFragment
     * and shows nothing new.
     */
    private void switchFragment() {
        this.currentFragmentIndex = currentFragmentIndex +1;
        loadFragment(currentFragmentIndex);
    }

    /**
     * Switches on index, but the dots use currentFragmentIndex. The two match on the
     * switchFragment path and can differ on the loadFragment(2) start from onCreate.
     */
    private void loadFragment(int index) {

        switch (index)
        {
            case 0:

                setupIndicator(currentFragmentIndex);

                // A granted notification permission skips page 0 at once, moving on to page 1 by
                // recursion.
                if (checkPermission())
                {
                    switchFragment();
                }
                else
                {
                    setupTxt.setText("NOTIFICATIONS");
                    showFragment(new PushPermissionFragment());
                }
                break;
            case 1:
                // Topic management takes page 1 whenever the group or topic test holds, with no
                // location or privacy check.
                if(RemoteConfig.getLong("GroupId")>0 || (FCMTopicManager.getPushTopicList() != null && FCMTopicManager.getPushTopicList().size() > 1)) {
                    setupIndicator(currentFragmentIndex);
                    setupTxt.setText("MANAGE NOTIFICATIONS");
                    showFragment(new ManageNotificationFragment());
                } else {
                    setupIndicator(currentFragmentIndex);
                    boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    // Example: no geofence URL and not a weather app shows privacy on page 1, and
                    // with numberOfDots 2 that is the last page, so continue finishes. A URL with
                    // fine location granted skips to page 2.
                    if (TextUtils.isEmpty(AppConfig.getGeofenceUrl()) || !granted) {
                        if (TextUtils.isEmpty(AppConfig.getGeofenceUrl()) && !Utils.isWeatherApp()) {
                            setupTxt.setText("PRIVACY");
                            showFragment(new PrivacyPolicyFragment());
                        } else {
                            setupTxt.setText("LOCATION");
                            showFragment(new LocationFragment());
                        }

                    } else {
                        // The pre-increment also updates currentFragmentIndex, so the indicator
                        // for page 2 reads the new value.
                        loadFragment(++currentFragmentIndex);

                    }

                }
                break;
            case 2:
                setupIndicator(currentFragmentIndex);
                setupTxt.setText("PRIVACY");
                showFragment(new PrivacyPolicyFragment());

                break;
        }
    }

    /**
     * Each page replaces the frame's content with a slide animation and adds one back-stack entry;
     * the back handler counts these entries.
     */
    void showFragment(Fragment fragment)
    {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fTx = fm.beginTransaction();
        fTx.setCustomAnimations(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
        fTx.replace(R.id.frameLayout, fragment);
        fTx.addToBackStack(null);
        fTx.commit();

    }





    /**
     * Sizes a background grid of square cells to fill the screen. Example: 1080 by 2340 pixels
     * with 180-pixel cells gives 6 columns, 13 rows and 78 items.
     */
    private void updateOnGridView()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height =  metrics.heightPixels;
        int numColumns = width/ getResources().getDimensionPixelSize(R.dimen.setup_page_grid_item_width);
        int numRows = height/getResources().getDimensionPixelSize(R.dimen.setup_page_grid_item_width);
        int totalGridItemsCount = numColumns*numRows;

        gridViewAppIcon.setNumColumns(numColumns);
        gridViewAppIcon.setAdapter(new ImageGridAdapter(this,totalGridItemsCount));

        // Returning true for ACTION_MOVE consumes drags so the grid does not scroll, while other
        // touch events pass through.
        gridViewAppIcon.setOnTouchListener((View v, MotionEvent event) -> {
            return (event.getAction() == MotionEvent.ACTION_MOVE);
        });
    }
    /**
     * On Android R and later, clearing the light status bar flag keeps the status bar icons light.
     * The root view takes left, right and bottom padding from the system bar insets but none at
     * the top, so the layout draws under the status bar.
     */
    private void applySystemBarPadding() {
        // Clear the light status bar appearance so the status bar icons stay light
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }

        View rootView = findViewById(R.id.setupActivityRootView);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // No top padding; bottom/sides from insets
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            // Returning CONSUMED stops the insets from reaching child views, so they are not
            // padded a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Saves the current pub id under the selected paper name only when no id is stored for that
     * name yet; an existing mapping stays unchanged.
     */
    private void savePaperID(){
        String paperName = UserPrefs.getSelectedPapername();
        String pubId = UserPrefs.getPaperID(paperName);
        if(pubId == null) {
            UserPrefs.setSelectedPaperID(UserPrefs.getSelectedPapername(), Utils.getCurrentPubId());
        }
    }
}
