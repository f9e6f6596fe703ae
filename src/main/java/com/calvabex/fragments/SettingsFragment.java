/*
 * Builds and drives the app's settings screen. It inflates the layout once, restores font size,
 * refresh interval and autoplay choices from UserPrefs, and writes each change straight back. It
 * shows or hides rows according to AppConfig values and resource flags. Clicks go through onClick,
 * which logs analytics and then opens a web page, a child fragment, the login flow or a feedback
 * email. Login state lives in mIsLoggedIn: initLoginState sets it from stored prefs, the login,
 * logout and callback paths change it, and it decides whether the login button logs in or out.
 * Feedback first fetches two Firebase ids asynchronously and only then composes the email.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.Webkit;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;
import java.net.URLEncoder;

/**
 * The fragment is the listener for its own views, its seek bar, the login dialog and the login
 * manager callbacks, so every event arrives at this one object and shares root_view and
 * mIsLoggedIn.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, LoginManager.LoginResponseListener, SeekBar.OnSeekBarChangeListener, TextWatcher, View.OnFocusChangeListener, LoginDialogFragment.LoginStatusListener, Auth0LoginListener {

    /**
     * Tag used by every Log call in this fragment.
     */
    public static final String TAG = "SETTINGS_FRAGMENT";
    /**
     * Request code passed to startActivityForResult for the feedback email; onActivityResult
     * checks it before showing the sent toast.
     */
    private final int REQ_CODE_SEND_FEEDBACK = 1;
    /**
     * sendEmail uses the Support Request subject and chooser caption for any request code other
     * than the feedback one, including this one.
     */
    private final int REQ_CODE_SEND_REQUEST_SUPPORT = 2;
    /**
     * Cached inflated layout. onCreateView builds views only while this is null, so a later
     * onCreateView call returns the same hierarchy with its listeners already attached.
     */
    private View root_view = null;
    private SeekBar seekBar = null;
    /**
     * Filled from the hosting activity's intent extra; getSerializableExtra returns null when the
     * extra is absent.
     */
    private Class<?> mCallerActivity;
    /**
     * Set true once a stored session is found or a login path succeeds; login() reads it to choose
     * between logging in and logging out.
     */
    private boolean mIsLoggedIn;
    private TextView btnIncrease, btnDecrease;
    private TextView tvRefreshCount;
    /**
     * Minutes shown by the counter. The initial 10 is replaced in onCreateView by the stored or
     * resource default, and the plus and minus buttons keep it within 1 to 120.
     */
    private int refreshInterval=10;
    /**
     * Holds this instance, assigned in the constructor.
     */
    private final SettingsFragment mSettingsFragment;

    public SettingsFragment() {
        mSettingsFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every call but only applied while the views are first built below.
        int color = AppConfig.getAppColorScheme();
        if (root_view == null) {
            /************* change to whiz color ****************/
            root_view = inflater.inflate(R.layout.settings_fragment, container, false);
            tvRefreshCount = root_view.findViewById(R.id.refrershCnt);
            btnIncrease = root_view.findViewById(R.id.increseMinutesBtn);
            btnDecrease = root_view.findViewById(R.id.decreseMinutesBtn);
            seekBar = root_view.findViewById(R.id.seekBar);
            // Tints the font seek bar and the shared spinner, which the login flows show and the
            // result callbacks hide.
            UIUtils.setAppColor(seekBar);
            UIUtils.setAppColor((ProgressBar) root_view.findViewById(android.R.id.progress));

            // A stored size of zero or less means nothing was saved yet, so the resource default
            // is written back and later reads get a real size.
            int fontSize = UserPrefs.getFontSize();
            if (fontSize <= 0) {
                fontSize = getActivity().getResources().getInteger(R.integer.defaultFont);
                UserPrefs.setFontSize(fontSize);
            }
            // Maps font size to seek bar steps of 20 starting at 80, so size 120 gives (120-80)/20
            // = 2. Integer division drops the remainder, so 110 shows as step 1. A size below 80
            // gives a negative step, which the seek bar clamps to its minimum.
            seekBar.setProgress((fontSize - 80) / 20);
            // Attached after the initial setProgress. onProgressChanged also ignores changes the
            // user didn't make, so restoring the position never rewrites the pref or logs
            // analytics.
            seekBar.setOnSeekBarChangeListener(this);

            //refresh interval
            refreshInterval = UserPrefs.getUpdateInterval();
            Log.i(TAG, "onCreateView: getrefreshInterval "+refreshInterval);
            // Same default-and-store rule as the font size, using the resource update interval.
            if (refreshInterval <= 0) {
                refreshInterval = getActivity().getResources().getInteger(R.integer.updateInterval);
                UserPrefs.setUpdateInterval(refreshInterval);
            }

            tvRefreshCount.setText(String.valueOf(refreshInterval));
            tvRefreshCount.setTextColor(color);
            btnIncrease.setTextColor(color);
            btnDecrease.setTextColor(color);

            // Increasing wraps from 120 back to 1, so the counter cycles 119, 120, 1.
            btnIncrease.setOnClickListener(v -> {
                refreshInterval++;
                if (refreshInterval > 120) {
                    refreshInterval = 1;
                }
                updateRefreshInterval();
            });

            // Decreasing wraps from 1 to 120, mirroring the increase button.
            btnDecrease.setOnClickListener(v -> {
                refreshInterval--;
                if (refreshInterval < 1) {
                    refreshInterval = 120;
                }
                updateRefreshInterval();
            });
            //refresh interval end

            final CheckBox chkAutoPlayVdo = root_view.findViewById(R.id.chkAutoPlayVdo);
            chkAutoPlayVdo.setButtonTintList(ColorStateList.valueOf(color));
            // The autoplay row exists only when the resource flag allows it; otherwise the whole
            // row is hidden and its checkbox gets no listener.
            if (getResources().getBoolean(R.bool.videoAutoPlay)) {
                boolean autoPlayHintShownMark = UserPrefs.isAutoPlayHintShown();
                boolean autoPlayMark = UserPrefs.isAutoPlayEnabled();
                boolean autoPlayDefaultOn = getResources().getBoolean(R.bool.videoAutoPlayDefaultON);
                // && binds tighter than ||, so the box is checked when the stored choice is on, or
                // when the hint was never shown and the resource default is on. Example: hint not
                // shown, default on, stored off gives checked; once a toggle marks the hint shown,
                // only the stored choice counts.
                chkAutoPlayVdo.setChecked((!autoPlayHintShownMark) && autoPlayDefaultOn || autoPlayMark);
                chkAutoPlayVdo.setOnCheckedChangeListener((compoundButton, b) -> {
                    FBAnalytics.setVideoAutoPlayProperty(b ? "ON" : "OFF");
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoAutoPlayOptIn")
                            .add(FBAnalytics.Param.CHOICE, b ? "ON" : "OFF")
                            .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                            .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                            .build());
                    UserPrefs.setAutoPlayEnabled(b);
                    // Marking the hint as shown on the first toggle stops the resource default
                    // from applying on later visits, so the user's own choice wins from then on.
                    if (!UserPrefs.isAutoPlayHintShown()) {
                        UserPrefs.setAutoPlayHintShown(true);
                    }
                });
            } else {
                root_view.findViewById(R.id.autoPlaySettings).setVisibility(View.GONE);
            }

            // Any nonzero resource value turns on the launch sound row; zero leaves the row at its
            // layout visibility with no listener.
            if (getResources().getInteger(R.integer.app_launch_sound_setting) != 0) {
                root_view.findViewById(R.id.appLaunchSoundLayout).setVisibility(View.VISIBLE);
                final CheckBox chkAutoAppLaunchSound = root_view.findViewById(R.id.chkAutoAppLaunchSound);
                chkAutoAppLaunchSound.setButtonTintList(ColorStateList.valueOf(color));
                chkAutoAppLaunchSound.setChecked(UserPrefs.isAppLaunchSoundEnabled());
                chkAutoAppLaunchSound.setOnCheckedChangeListener((compoundButton, b) -> {
                    UserPrefs.setAppLaunchSoundLLEnabled(b);
                });
            }
            final CheckBox chkAutoPlayAdo = root_view.findViewById(R.id.chkAutoPlayAdo);
            chkAutoPlayAdo.setButtonTintList(ColorStateList.valueOf(color));
            // The audio autoplay views become visible and the checkbox gets a listener only under
            // this flag; otherwise they keep their layout visibility.
            if (getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart)) {
                root_view.findViewById(R.id.txtAutoPlayAdo).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.subtxtAutoPlayAdo).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.autoPlayAudioDivider).setVisibility(View.VISIBLE);
                chkAutoPlayAdo.setVisibility(View.VISIBLE);
                chkAutoPlayAdo.setChecked(UserPrefs.isLiveAudioAutoPlayEnabled());
                chkAutoPlayAdo.setOnCheckedChangeListener((compoundButton, b) -> {
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                            .add(FBAnalytics.Param.SETTINGS_ITEM, "Audio Autoplay")
                            .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                            .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                            .build());
                    UserPrefs.setLiveAudioAutoPlayEnabled(b);
                });
            }

            // Alarm rows are made visible only under this flag, but their click listeners are
            // attached further down either way.
            if (getResources().getBoolean(R.bool.enableAlarm)) {
                root_view.findViewById(R.id.alarmContainer).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.alarmBar).setVisibility(View.VISIBLE);
            }

            // Expects a Class stored under this extra and holds null when the extra is absent.
            mCallerActivity = (Class<?>) getActivity().getIntent().getSerializableExtra("CallerActivity");
            // Both calls read root_view, so they must run after the inflate; they then hide or
            // fill rows in the already built hierarchy.
            setupUI();
            initLoginState();
            Button loginBtn = root_view.findViewById(R.id.login);
            loginBtn.setOnClickListener(this);
            loginBtn.setTextColor(AppConfig.getAppColorScheme());
            // Each setupButton routes clicks to onClick and applies the app color state list. Rows
            // that setupUI hid still get listeners but can't be tapped while gone.
            setupButton(root_view.findViewById(R.id.feedback));
            setupButton(root_view.findViewById(R.id.terms));
            setupButton(root_view.findViewById(R.id.privacyPolicy));
            setupButton(root_view.findViewById(R.id.credits));
            setupButton(root_view.findViewById(R.id.pushNotificationContainer));
            setupButton(root_view.findViewById(R.id.loginHelp));
            setupButton(root_view.findViewById(R.id.faq));
            setupButton(root_view.findViewById(R.id.alarmContainer));
            setupButton(root_view.findViewById(R.id.linearLayoutAlarm));

            // The privacy row starts hidden and gets a listener only when managing privacy is
            // enabled. onClick still checks a separate CCPA flag before opening anything.
            if (AppConfig.isManagePrivacyEnabled()) {
                View v = root_view.findViewById(R.id.dontSellMyInfo);
                v.setVisibility(View.VISIBLE);
                setupButton(v);
                root_view.findViewById(R.id.dontSellMyInfoDivider).setVisibility(View.VISIBLE);
            }
        }

        // Runs on every onCreateView, including when the cached view is returned.
        Utils.addOnBackPressedCallBack(getActivity());

        return root_view;
    }

    /**
     * Shared by every clickable row, so all of them dispatch through onClick by view id.
     */
    private void setupButton(View clickView) {
        clickView.setOnClickListener(this);
        UIUtils.setAppColorStateList(clickView);
    }

    public void setupUI() {
        // One try covers every step, so an exception stops the remaining rows from being
        // configured; they keep their layout defaults and the stack trace is printed.
        try {
            if (Utils.isAboutTextAvailable(getActivity())) {
                TextView aboutApp = root_view.findViewById(R.id.aboutApp);
                aboutApp.setText("About " + AppConfig.getPaperName());
                setupButton(aboutApp);
            } else {
                root_view.findViewById(R.id.aboutApp).setVisibility(View.GONE);
            }

            String email = AppConfig.getFeedbackEmail();
            // Rows whose configured target is null or empty are hidden, so a visible row never
            // opens a blank email or URL.
            if (email == null || email.length() == 0) {
                root_view.findViewById(R.id.feedback).setVisibility(View.GONE);
            }
            String tcUrl = AppConfig.getTermsConditionsUrl();
            if (tcUrl == null || tcUrl.length() == 0) {
                root_view.findViewById(R.id.terms).setVisibility(View.GONE);
            }
            String ppUrl = AppConfig.getPrivacyPolicyUrl();
            if (ppUrl == null || ppUrl.length() == 0) {
                root_view.findViewById(R.id.privacyPolicy).setVisibility(View.GONE);
            }

            String loginHelpUrl = AppConfig.getLoginHelpUrl();
            if (loginHelpUrl == null || loginHelpUrl.length() == 0) {
                root_view.findViewById(R.id.loginHelp).setVisibility(View.GONE);
                root_view.findViewById(R.id.loginHelpDivider).setVisibility(View.GONE);
            }

            String faqUrl = AppConfig.getFaqUrl();
            if (faqUrl == null || faqUrl.length() == 0) {
                root_view.findViewById(R.id.faq).setVisibility(View.GONE);
                root_view.findViewById(R.id.faqDivider).setVisibility(View.GONE);
            }

            // A non-empty push system string shows both the notification row and the application
            // settings header; an empty one hides both.
            if (getString(R.string.pushSystem).length() > 0) {
                root_view.findViewById(R.id.pushNotificationContainer).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.applicationSettings).setVisibility(View.VISIBLE);
            } else {
                root_view.findViewById(R.id.pushNotificationContainer).setVisibility(View.GONE);
                root_view.findViewById(R.id.applicationSettings).setVisibility(View.GONE);
            }

            String appName = Utils.getAppName(getActivity());

            // Falls back to the resource app name when Utils returns null or empty.
            if (TextUtils.isEmpty(appName)) {
                ((TextView) root_view.findViewById(R.id.appName)).setText(getResources().getString(R.string.appName));
            } else {
                ((TextView) root_view.findViewById(R.id.appName)).setText(appName);
            }
            ((TextView) root_view.findViewById(R.id.versionNo)).setText("Version " + getResources().getString(R.string.appVersionString));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initLoginState() {
        // For two login types, an empty login URL falls back to the authentication or
        // authorization URL, so those types can still show the login row.
        boolean noLogin = getResources().getBoolean(R.bool.noLogin);
        String loginUrl = AppConfig.getLoginUrl();
        if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano") && TextUtils.isEmpty(loginUrl)) {
            loginUrl = AppConfig.getAuthenticationUrl();
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0") && TextUtils.isEmpty(loginUrl)) {
            loginUrl = AppConfig.getAuthorizationUrl();
        }
        // The login row appears only when login is allowed, some URL exists and the user isn't on
        // free content. Otherwise it is hidden and mIsLoggedIn keeps its current value.
        if (!noLogin && !TextUtils.isEmpty(loginUrl) && !UserPrefs.isSubscribedToFreeContent()) {
            root_view.findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            Button login = root_view.findViewById(R.id.login);
            String user = null;
            // Checks the three stored sessions in this order and takes the name from the first
            // that holds. This method only ever sets mIsLoggedIn to true, never back to false.
            if (UserPrefs.isLoggedIn()) {
                mIsLoggedIn = true;
                user = UserPrefs.getLoginName();
            } else if (UserPrefs.getAuthorisation()) {
                mIsLoggedIn = true;
                user = UserPrefs.getUser();
            } else if (UserPrefs.isAuth0LoggedIn()) {
                mIsLoggedIn = true;
                user = UserPrefs.getAuth0UserName();
            }

            // Only the logged-in path changes the button text; otherwise the button keeps whatever
            // text it already has.
            if (mIsLoggedIn) {
                ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("You are logged in as\n" + user);
                login.setText("Log Out");
            } else {
                ((TextView) root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
            }
        } else {
            root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
        }
    }

    public void enableUI(final boolean enable) {
        // Posts the changes to the UI thread, so the username, password and login views can be
        // toggled from any calling thread.
        getActivity().runOnUiThread(() -> {
            root_view.findViewById(R.id.userName).setEnabled(enable);
            root_view.findViewById(R.id.password).setEnabled(enable);
            root_view.findViewById(R.id.login).setEnabled(enable);
        });
    }

    public void login() {
        // With no network it returns at once and changes no state.
        if (!NetworkHelper.isNetworkConnected(getActivity(), true)) {
            return;
        }
        // The same button both logs in and logs out; mIsLoggedIn picks the direction.
        if (mIsLoggedIn) {
            // Subscriber status is cleared before logout() runs.
            AnalyticsManager.setUserSubscriberStatus(0);
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Logout")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            logout();
        } else {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Login")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            // The configured login type picks the flow. One type, and any type not recognised,
            // opens LoginDialogFragment. Another uses a browser login with the inline listener
            // below. A third starts a login whose result arrives through this fragment's
            // onLoginSuccess and onLoginFailure.
            if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("whiz")) {
                LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                loginDialogFragment.setLoginStatusListener(this);
                loginDialogFragment.show(getActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                // The flag is set and the spinner shown before the browser login starts; only the
                // listener methods below hide the spinner again.
                MFFragmentActivity.leaveCalled = true;
                root_view.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                ((MFApp) getActivity().getApplication()).doBrowserLogin(getActivity(), this, new BrowserLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        // Posts the view changes so they run on the UI thread whichever thread
                        // delivers the result. The name shown is the stored user that the browser
                        // flow saved.
                        getActivity().runOnUiThread(() -> {
                            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("You are logged in as\n" + UserPrefs.getUser());
                            root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
                            ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
                            mIsLoggedIn = true;
                            Blueconic.onLoginSuccess(getActivity());
                            FBAnalytics.setLoggedInProperty(true);
                        });
                    }

                    @Override
                    public void onLoginFailure() {
                        getActivity().runOnUiThread(() -> {
                            root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
                            ((MFFragmentActivity) getActivity()).showToast("Login failure.");
                        });
                    }
                });
            } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                // The spinner stays up until one of this fragment's login callbacks hides it.
                root_view.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                ((MFApp) getActivity().getApplication()).doAuth0Login(getActivity(), this, false);
            } else {
                LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                loginDialogFragment.setLoginStatusListener(this);
                loginDialogFragment.show(getActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            }
        }
    }

    private void logout() {
        try {
            // The basic login flag and name are cleared first, for every login type.
            UserPrefs.setLoggedIn(false);
            UserPrefs.setLoginName("");
            // When that login type has a live session, logout goes through MFApp and its callbacks
            // only hide the spinner. Otherwise the stored tokens, user and product fields are
            // blanked, but only if authorisation was set.
            if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0") && UserPrefs.isAuth0LoggedIn()) {
                ((MFApp) getActivity().getApplication()).doAuth0Logout(getActivity(), this);
            } else {
                if (UserPrefs.getAuthorisation()) {
                    UserPrefs.setAuthorisation(false);
                    UserPrefs.setAccessToken("");
                    UserPrefs.setAccessTokenExpiry("");
                    UserPrefs.setRefreshToken("");
                    UserPrefs.setUser("");
                    UserPrefs.setExpiryDate("");
                    UserPrefs.setProductCode("");
                    try {
                        // Before the user id is cleared, a profile property is set to the old id
                        // joined with the current Unix time in seconds, e.g. abc_ followed by the
                        // seconds count. Failures here are printed and logout carries on.
                        if(BlueconicManager.getInstance() != null && !TextUtils.isEmpty(UserPrefs.getUserID())) {
                            Blueconic.setProperty(getActivity(), "ForceNewProfile_ID", UserPrefs.getUserID()+"_"+(System.currentTimeMillis() / 1000));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Cleared only after the property above, which needs the old value.
                    UserPrefs.setUserID("");
                }
            }
            // The broadcast action is the package name plus a fixed suffix, and setPackage limits
            // delivery to receivers inside this app.
            Intent intent = new Intent(MFApp.getContext().getPackageName() + ".WHIZ_LOGGED_OUT");
            intent.setPackage(MFApp.getContext().getPackageName());
            MFApp.getContext().sendBroadcast(intent);
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
            FBAnalytics.setLoggedInProperty(false);
            ((MFFragmentActivity) getActivity()).showToast("Logged out.");
            ((Button) root_view.findViewById(R.id.login)).setText(R.string.login);
            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
            // Reset after the UI changes, so the next tap on the button starts a login.
            mIsLoggedIn = false;
            //remove user orders from DB
            ProductsTable productsTable = new ProductsTable();
            // Stored product rows are deleted so the logged-out user's orders don't remain, then
            // data is fetched again from the configured Android Auto URL.
            productsTable.deleteAll();
            Utils.fetchAndroidAutoData(AppConfig.getAndroidAutoUrl());
        } catch (Exception e) {
            // A failure at any step skips all the steps after it, including the UI reset and
            // database cleanup, and is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Dispatches on the view id. Each branch logs a Firebase event, usually a second analytics
        // event too, and then acts. Ids not listed here do nothing.
        int id = view.getId();
        if (id == R.id.login) {
            login();
        } else if (id == R.id.aboutApp) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "About App")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");
            // On phones, AboutFragment is added into the list container with slide animations; on
            // other devices it is shown as a dialog.
            if (MFApp.isPhone()) {
                // Uses add rather than replace, so this fragment stays in the container beneath
                // the new one; no back stack entry is added.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left).add(R.id.sfListFragmentContainer, new AboutFragment(), "ABOUT_PAGE_FRAGMENT").commit();
            } else {
                new AboutDialogFragment().show(getActivity().getSupportFragmentManager(), "ABOUT_DIALOG_FRAGMENT");
            }
        } else if (id == R.id.feedback) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Feedback")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Feedback");
            // sendFeedback is asynchronous; the email intent starts only after both Firebase id
            // lookups complete.
            sendFeedback();
        } else if (id == R.id.terms) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Terms and Conditions")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Terms and Conditions");
            loadURL(AppConfig.getTermsConditionsUrl(), "Terms & Conditions");
        } else if (id == R.id.privacyPolicy) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Privacy Policy")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Privacy Policy");
            loadURL(AppConfig.getPrivacyPolicyUrl(), "Privacy Policy");
        } else if (id == R.id.credits) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Credits")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Credits");
            // Credits use a fixed relative path passed to Utils.launchUrlInWebkit, while the other
            // pages use URLs from AppConfig.
            Utils.launchUrlInWebkit(getActivity(), "/nativeapp/credits", "Licenses", "Settings");
        } else if (id == R.id.pushNotificationContainer) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Notification Settings")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Notifications");
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left).add(R.id.sfListFragmentContainer, new NotificationSettingsFragment(), "NOTIFICATION_SETTINGS_FRAGMENT").commit();
        } else if (id == R.id.loginHelp) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Login Help")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login Help");
            loadURL(AppConfig.getLoginHelpUrl(), "Login Help");
        } else if (id == R.id.faq) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "FAQ")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "FAQ");
            loadURL(AppConfig.getFaqUrl(), "Frequently Asked Questions");
        } else if (id == R.id.forgotPassword) {
            // This branch runs only when the forgot password view has this fragment as its click
            // listener; setupButton isn't called for it in this class.
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Forgot Password")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");
            loadURL(AppConfig.getForgotPasswordUrl(), "Forgot Password");
        } else if (id == R.id.dontSellMyInfo) {
            // The row is shown when isManagePrivacyEnabled is true, but a tap acts only when CCPA
            // is also enabled; otherwise the tap does nothing, not even analytics.
            if (AppConfig.isCCPAEnabled()) {
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                        .add(FBAnalytics.Param.SETTINGS_ITEM, "DNS")
                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                        .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                        .build());
                WhizGoogleAnalytics.logEvent("Settings", "Selection", "DNS");
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left,R.anim.slide_middle_to_right,0,R.anim.slide_middle_to_left)
                        .add(R.id.sfListFragmentContainer, new PrivacySettingsFragment(), "PRIVACY_SETTINGS_FRAGMENT").commit();
            }
        } else if (id == R.id.alarmContainer || id == R.id.linearLayoutAlarm) {
            // Both the alarm container and its inner layout open the same AlarmFragment.
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Alarm")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Alarm");

            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left)
                    .add(R.id.sfListFragmentContainer, new AlarmFragment(), "ALARM_SETTINGS_FRAGMENT")
                    .commit();
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The spinner is hidden for every result. Webkit result codes report a login done in a web
        // view: the success branch repeats the logged-in UI of initLoginState, and the failure
        // branch changes nothing.
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
        if (resultCode == Activity.RESULT_OK) {
            // Both request codes share the sent toast; whether it appears depends on the mail app
            // or chooser returning RESULT_OK.
            if (requestCode == REQ_CODE_SEND_FEEDBACK || requestCode == REQ_CODE_SEND_REQUEST_SUPPORT) {
                ((MFFragmentActivity) getActivity()).showToast("Successfully sent the email.");
            }
        } else if (resultCode == Webkit.RESULT_CODE_SUCCESS) {
            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("You are logged in as\n " + UserPrefs.getUser());
            ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
            ((MFFragmentActivity) getActivity()).showToast("Login successful.");
            mIsLoggedIn = true;
        } else if (resultCode == Webkit.RESULT_CODE_FAILURE) {
        }
    }


    /**********************************SEND FEEDBACK STARTS **************************************/

    private String getMemoryInfo() {
        // Builds two blank lines and then the free space of the data partition in whole megabytes.
        StringBuilder memInfo = new StringBuilder();
        memInfo.append("\n");
        memInfo.append("\n");
        memInfo.append("Available Memory - ");

        try {
            File dir = Environment.getDataDirectory();
            StatFs stat = new StatFs(dir.getPath());
            // Block size times available blocks gives the free bytes; both are longs, so large
            // partitions don't overflow int.
            long bytesAvailable = stat.getBlockSizeLong() *
                    stat.getAvailableBlocksLong();
            // 1048576 is 1024 times 1024, so 262144 blocks of 4096 bytes are 1073741824 bytes,
            // which gives 1024MB; the division truncates any remainder.
            long megAvailable = bytesAvailable / 1048576;

            memInfo.append(String.valueOf(megAvailable));
            memInfo.append("MB");
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the whole section, label included, is dropped by returning an empty
            // string.
            return "";
        }
        memInfo.append("\n");

        return memInfo.toString();
    }

    /**
     * Looks up the Firebase app instance and installation ids, then sends the feedback email.
     */
    private void sendFeedback() {
        // The app instance id is fetched first. Its value, or NOT FOUND, is captured before the
        // installation id lookup starts, so the two lookups run one after the other.
        FirebaseAnalytics.getInstance(MFApp.getContext()).getAppInstanceId().addOnCompleteListener(task -> {
            final String faid;
            if (task.isSuccessful()) {
                faid = task.getResult();
            } else {
                faid = "NOT FOUND";
            }

            FirebaseInstallations.getInstance().getId().addOnCompleteListener(installationIdTask -> {
                final String fiid;
                if (installationIdTask.isSuccessful()) {
                    fiid = installationIdTask.getResult();
                } else {
                    fiid = "NOT FOUND";
                }

                // Passes both ids, real or the NOT FOUND placeholder, along with the feedback
                // request code.
                sendEmail(faid, fiid, REQ_CODE_SEND_FEEDBACK);
            });
        });
    }

    private void sendEmail(String faid, String fiid, int requestCode) {
        // The body opens with blank lines for the user's text, followed by marker lines and the
        // technical block, so the user types above the markers.
        StringBuilder data = new StringBuilder();
        data.append("\n\n\n\n");
        data.append("\n<< Write feedback above this line >>\n");
        data.append("\n<< App information below. Do not modify >>\n");
        data.append("\n*Technical Information*\n\n");
        data.append("App Version# ");
        data.append(getString(R.string.appVersionString));
        // The version name is followed by the numeric version code in parentheses.
        data.append("(").append(Utils.getAppVersionCode(getContext())).append(")");
        data.append("\n\n");
        data.append("Phone Model ");
        data.append(Build.MANUFACTURER);
        data.append("(").append(Build.MODEL).append(")");
        data.append("\n\n");
        data.append("OS v ");
        data.append(Build.VERSION.RELEASE);
        data.append("(").append(Build.DISPLAY).append(")");
        data.append(getMemoryInfo());
        // The token label depends on the configured push system; any system name other than the
        // two checked gets the default Firebase label.
        String token = UserPrefs.getPushToken();
        if (!TextUtils.isEmpty(token)) {
            String pushSystem = getString(R.string.pushSystem);
            String tokenStr;
            if (pushSystem.equalsIgnoreCase("braze"))
                tokenStr = "TokenBR: ";
            else if (pushSystem.equalsIgnoreCase("pushwoosh"))
                tokenStr = "TokenPW: ";
            else
                tokenStr = "TokenFB: ";
            Log.d(TAG, tokenStr + token);
            data.append("\n\n").append(tokenStr);
            data.append(token);
        }
        // Each further id is appended only when non-empty, each under its own fixed label.
        String uaChannelID = UserPrefs.getUAChannelID();
        if (!TextUtils.isEmpty(uaChannelID)) {
            String tokenStr = "TokenUA: ";
            Log.d(TAG, tokenStr + uaChannelID);
            data.append("\n\n").append(tokenStr);
            data.append(uaChannelID);
        }
        String oneSignalPushUserId = UserPrefs.getOneSignalPushUserId();
        if (!TextUtils.isEmpty(oneSignalPushUserId)) {
            String tokenStr = "TokenOSP: ";
            Log.d(TAG, tokenStr + oneSignalPushUserId);
            data.append("\n\n").append(tokenStr);
            data.append(oneSignalPushUserId);
        }
        String otherPushToken = UserPrefs.getOtherPushToken();
        if (!TextUtils.isEmpty(otherPushToken)) {
            String tokenStr = "STDID: ";
            Log.d(TAG, tokenStr + otherPushToken);
            data.append("\n\n").append(tokenStr);
            data.append(otherPushToken);
        }
        data.append("\n\nFAID: ").append(faid);
        data.append("\n\nFIID: ").append(fiid);
        String googleClientId = WhizGoogleAnalytics.getClientId();
        if (!TextUtils.isEmpty(googleClientId)) {
            data.append("\n\nGAID: ").append(googleClientId);
        }
        // Profile fields are read only when the manager instance exists; the FORID value is the
        // property that logout() writes.
        if (BlueconicManager.getInstance() != null) {
            String profId = Blueconic.getProfileID(getActivity(), false);
            if (!TextUtils.isEmpty(profId)) {
                data.append("\n\nPRID: ").append(profId);
            }
            String scribeId = Blueconic.getProperty(getActivity(), "arc_subs_id");
            if (!TextUtils.isEmpty(scribeId)) {
                data.append("\n\nSCRID: ").append(scribeId);
            }
            String forceNewProfileID = Blueconic.getProperty(getActivity(), "ForceNewProfile_ID");
            if (!TextUtils.isEmpty(forceNewProfileID)) {
                data.append("\n\nFORID: ").append(forceNewProfileID);
            }
        }

        String emailData = data.toString();

        // The subject suffix comes from the request code; anything other than the feedback code
        // means a support request.
        String subject;
        if (requestCode == REQ_CODE_SEND_FEEDBACK)
            subject = " Feedback";
        else
            subject = " Support Request";

        try {
            // URL-encode the app name while keeping its spaces as plain spaces
            String encodedAppName = URLEncoder.encode(Utils.getAppName(getActivity()).replaceAll(" ", "WHIZ"), "UTF-8")
                    .replaceAll("WHIZ", " ");
            // When Utils finds an email intent, it is started and the method returns. A null
            // intent, a missing activity or any other exception falls through to the generic
            // mailto chooser below; only the other exceptions are printed.
            Intent i = Utils.findEmailIntent(AppConfig.getFeedbackEmail(), encodedAppName + subject, emailData);
            if (i != null) {
                startActivityForResult(i, requestCode);
                return;
            }
        } catch (ActivityNotFoundException ignored) {
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // fall back to a plain mailto intent
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto: URI offers only apps that handle mailto; this subject uses
        // the plain app name, not the encoded one.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppConfig.getFeedbackEmail()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.getAppName(getActivity()) + subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailData);
        try {
            // The chooser caption follows the same request-code rule as the subject.
            String caption = requestCode == REQ_CODE_SEND_FEEDBACK ? "Submit Feedback" : "Request Support";
            startActivityForResult(Intent.createChooser(emailIntent, caption), requestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**************************** SEND FEEDBACK ENDS **********************/
    private void loadURL(String url, String title) {
        // A launch failure only prints a stack trace and doesn't reach the click handler.
        try {
            Utils.launchUrl(getActivity(), url, title, "Settings");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles LoginManager results. A success applies only on the first change to logged in and
     * reads the name from the userName field; later successes do nothing. A failure toast appears
     * only when not logged in, showing the given message or a default one.
     */
    @Override
    public void onLoginResponseReceived(boolean success, String message, boolean lockUI, boolean firstLogin) {
        try {
            if (success) {
                if (!mIsLoggedIn) {
                    mIsLoggedIn = true;
                    UserPrefs.setLoggedIn(true);
                    AnalyticsManager.setUserSubscriberStatus(1);
                    final String userName = ((EditText) root_view.findViewById(R.id.userName)).getText().toString();
                    UserPrefs.setLoginName(userName);
                    FBAnalytics.setLoggedInProperty(true);
                    getActivity().runOnUiThread(() -> {
                        ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("You are logged in as\n " + userName);
                        root_view.findViewById(R.id.userNameLayout).setVisibility(View.GONE);
                        root_view.findViewById(R.id.forgotPassword).setVisibility(View.GONE);
                        ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
                        WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login");
                        ((MFFragmentActivity) getActivity()).showToast("Login successful.");
                    });
                }
            } else {
                if (!mIsLoggedIn) {
                    getActivity().runOnUiThread(() -> {
                        String text = message == null ? "Incorrect username/password. Please try again." : message;
                        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The finally block re-enables the inputs after a failure or a first login; a success
            // that isn't a first login leaves them as they were.
            if (!success || firstLogin) {
                enableUI(true);
            }
        }
    }


    /**
     * Only user drags write the pref, so restoring the position in onCreateView doesn't.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar != null && fromUser) {
            try {
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                        .add(FBAnalytics.Param.SETTINGS_ITEM, "Font Size")
                        .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                        .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The stored size is recomputed from the seek bar as step times 20 plus 80, so step 3
            // stores 140; the analytics try above means a logging failure can't stop this save.
            progress = seekBar.getProgress() * 20 + 80;
            UserPrefs.setFontSize(progress);
        }
    }

    /**
     * Only the final value matters, and onProgressChanged already saves it on each change, so
     * touch start and stop need nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The three TextWatcher methods satisfy the interface; text edits need no handling here.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When an edit field loses focus, its window's soft keyboard is hidden.
        if (!hasFocus) {
            // hide the keyboard when an edit field loses focus
            if (v instanceof EditText) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onLoginStatusChanged(boolean isLoginSuccess) {
        // Rebuilds the login row from stored prefs rather than from the flag, posting to the UI
        // thread.
        getActivity().runOnUiThread(() -> initLoginState());
    }

    /**
     * Called when the login started from login() completes; the prompt wording here differs from
     * the other login paths.
     */
    @Override
    public void onLoginSuccess() {
        // show the Auth0 user and hide the progress bar
        ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + UserPrefs.getAuth0UserName());
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
        ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
        mIsLoggedIn = true;
    }

    @Override
    public void onLoginFailure() {
        // A failure only hides the spinner; the button and prompt keep their logged-out text.
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onLogoutSuccess() {
        // logout() has already reset the button, prompt and mIsLoggedIn by the time this arrives,
        // so only the spinner remains to hide.
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onLogoutFailure() {
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
    }
    /**
     * Shared by both counter buttons. It shows the new value, stores it at once and then logs
     * analytics; a logging failure is caught, so the saved value stands.
     */
    private void updateRefreshInterval() {
        tvRefreshCount.setText(String.valueOf(refreshInterval));
        UserPrefs.setUpdateInterval(refreshInterval);
        Log.i(TAG, "onCreateView: setrefreshInterval " + refreshInterval);

        try {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                    .add(FBAnalytics.Param.SETTINGS_ITEM, "Refresh Interval")
                    .add(FBAnalytics.Param.SELECTED_LOCATION, AppConfig.getPaperName())
                    .add(FBAnalytics.Param.PLATFORM, getResources().getString(R.string.platform))
                    .build());
        } catch (Exception e) {
            Log.e("RefreshInterval", "Failed to log event", e);
        }
    }

}
