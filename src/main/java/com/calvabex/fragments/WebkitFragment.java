/*
 * Hosts an in-app WebView in a fragment. onCreateView reads the launch arguments, restores a
 * remembered URL for e-edition pages, and calls setupWebView. setupWebView installs a
 * WebViewClient that routes links and a FullScreenWebChromeClient that handles video, file upload
 * and geolocation, then loads the page through loadDefaultUrl. Login state moves two ways: a login
 * redirect carrying tokens is saved to UserPrefs and checked against the authorization server on a
 * background thread, and pages on the start URL's host receive the saved tokens as JavaScript
 * variables and cookies. The page's file-chooser callback waits in fileChooserCallback until a
 * picker, the camera, a permission denial or a dialog cancel answers and clears it.
 */
package com.calvabex.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.LibMParticleCallback;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that acts as its own click listener for the close, refresh, previous and next buttons,
 * which onClick tells apart by view id.
 */
public class WebkitFragment extends Fragment implements View.OnClickListener {

    /**
     * Looked up in setupWebView; every later method assumes onCreateView has already set it.
     */
    private WebView mWebView;
    public static final String TAG = "WebkitFragment";
    /**
     * mUrl may be swapped for a remembered URL, while firstOpenURLKey keeps the URL from the
     * arguments so that saving and restoring use the same map key.
     */
    private String mUrl, mTitle, firstOpenURLKey;
    private TextView mTitleView;
    /**
     * True when the arguments mark a push-notification or deep-link launch.
     */
    private boolean isPushNotification = false;
    /**
     * In login mode the WebView sends a fixed user agent, loadDefaultUrl adds a callback_url
     * parameter, and the refresh button stays hidden.
     */
    private boolean isPianoLogin = false;
    /**
     * Set only by enterFullScreen and exitFullScreen; callers read it through isFullScreen().
     */
    private boolean isFullScreen = false;
    /**
     * javascript: URL that defines the user id, tokens and authorized flag as page variables. It
     * is rebuilt in onResume and after a browser login, and injected only into pages whose host
     * matches mUrl.
     */
    private String strLoginVarsJS = "";
    /**
     * Never assigned, so Java gives it the default value 0; authorise passes it to setResult when
     * authorization fails.
     */
    public static int RESULT_CODE_FAILURE;
    public static int RESULT_CODE_SUCCESS = 1;
    /**
     * When this equals "eedition" (ignoring case), the last URL viewed is saved in onStop and
     * restored on the next open.
     */
    private String webkitEEditionInfo;
    /**
     * Parent layout that the full-screen video view is added to and removed from.
     */
    private RelativeLayout rootView;
    /**
     * Inflated only once: onCreateView returns the cached view on later calls, so the WebView and
     * its history survive when the view is recreated.
     */
    private View mViewParent;
    /**
     * Content URI handed to the camera as EXTRA_OUTPUT; the camera writes the photo there, and
     * this URI, not the result intent, is returned to the page.
     */
    private Uri newPhotoFilePathUri;
    /**
     * Origin and callback of a geolocation prompt that is waiting for the runtime permission
     * result with request code 203.
     */
    private String locationPermissionOrigin;
    private GeolocationPermissions.Callback geolocationPermissionsCallback;
    private FullScreenWebChromeClient webChromeClient;
    /**
     * Pending answer to the page's file input; every path that answers it sets it back to null so
     * the same request is never answered twice.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private OnBackPressedCallback onBackPressedCallback;


    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to run
     * before the fragment is created. It is used for the system photo picker on API 31 and later.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), result -> {
                // A non-null result is one picked item, wrapped in a one-element array as the
                // WebView callback expects; null means the picker was closed, and the chooser is
                // cancelled.
                if (result != null)
                {
                    try {
                        Uri[] uris = {result};
                        if(fileChooserCallback != null){
                            fileChooserCallback.onReceiveValue(uris);
                            // Clearing the field stops a later cancel or result from answering the
                            // same request again.
                            fileChooserCallback = null;
                        }

                    }
                    catch (Exception e) {
                        // A failure while delivering is only printed, and the URI is still logged
                        // below.
                        e.printStackTrace();
                    }

                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    Log.d("PhotoPicker", "Selected URI: " + result);
                } else {
                    Log.d("PhotoPicker", "No media selected");
                    cancelFileChooser();
                }
            });


    /**
     * Both fields start null: no file request is pending and no view has been inflated yet.
     */
    public WebkitFragment(){
        fileChooserCallback = null;
        mViewParent = null;
    }


    public boolean isFullScreen() {
        return isFullScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A second call returns the first view unchanged, skipping argument parsing, analytics and
        // WebView setup.
        if (mViewParent != null) {
            return mViewParent;
        }
        // With adjust-resize the window shrinks when the keyboard opens, so form fields near the
        // bottom of the page stay reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mViewParent = inflater.inflate(R.layout.webkit, container, false);

        // Back-press handling is set up on the host activity before the rest of the setup runs.
        Utils.addOnBackPressedCallBack(getActivity());

        AnalyticsManager.initAnalytics(requireActivity());

        // The host's header is hidden unless the app is the weather app.
        if (getActivity() instanceof SectionFrontActivity && !Utils.isWeatherApp()) {
            ((SectionFrontActivity) getActivity()).hideHeaderForWebkit();
        }

        // The arguments must be present; each read below calls getArguments() without a null
        // check.
        Bundle bundle = getArguments();

        isPianoLogin = bundle.getBoolean("IsPianoLogin", false);
        // A deep-link launch counts the same as a push notification.
        isPushNotification = bundle.getBoolean("PushNotification", false) || bundle.getBoolean("fromDeepLink", false);

        mUrl = bundle.getString("WebKitUrl");
        webkitEEditionInfo = bundle.getString("webkitEEditionInfo");
        firstOpenURLKey = mUrl;
        // Only for e-edition pages: if the app-wide map has an entry under the original URL, the
        // page reopens where the user left it in onStop.
        if (webkitEEditionInfo != null && webkitEEditionInfo.equalsIgnoreCase("eedition") && ((MFApp) getActivity().getApplication()).lastOpenedURLHashMap.containsKey(firstOpenURLKey)) {
            mUrl = ((MFApp) getActivity().getApplication()).getLastOpenedURL(mUrl);
        }
        // An empty URL is turned into null, and loadDefaultUrl then shows its built-in error page
        // instead of loading.
        if (mUrl == null || mUrl.length() == 0) {
            mUrl = null;
        }
        mTitle = bundle.getString("Title");
        // The literal text "null" counts as no title. Any other non-empty title has its HTML tags
        // stripped; otherwise the title is "".
        if (mTitle != null && (mTitle.length() > 0) && (mTitle.equalsIgnoreCase("null") ? false : true)) {
            mTitle = Utils.stripHTMLTags(mTitle);
        } else {
            mTitle = "";
        }
        rootView = mViewParent.findViewById(R.id.root);
        mTitleView = mViewParent.findViewById(android.R.id.title);
        mTitleView.setText(mTitle);
        String sectionName = bundle.getString("Section");
        // The analytics page name is the Section argument when one is given, otherwise the cleaned
        // title.
        String pageName = (TextUtils.isEmpty(sectionName)) ? mTitle : sectionName;
        UIUtils.setAppColor(mViewParent.findViewById(android.R.id.progress));
        mViewParent.findViewById(R.id.refresh).setOnClickListener(this);
        UIUtils.setAppColor(mViewParent.findViewById(R.id.refresh));
        UIUtils.setAppColor(mViewParent.findViewById(android.R.id.closeButton));
        mViewParent.findViewById(android.R.id.closeButton).setOnClickListener(this);

        // The subscriber status is 1 when logged in and 0 otherwise, and it is set before the page
        // view is logged.
        AnalyticsManager.setUserSubscriberStatus(LoginManager.isLoggedIn() ? 1 : 0);
        AnalyticsManager.logPageView(requireActivity(), mTitle, mUrl, pageName, "");
        // Must run after inflation, because setupWebView finds the WebView inside mViewParent.
        setupWebView(mUrl);

        return mViewParent;
    }

    //check and update status of the Prev and Next buttons
    private void updateNavButtons() {
        //prev
        ImageButton ib = mViewParent.findViewById(R.id.prev);
        // When a direction is available the button gets the app colour and a click listener;
        // otherwise it gets a fixed colour filter. The listener is never removed, so onClick
        // checks canGoBack and canGoForward again before moving.
        if (mWebView.canGoBack()) {
            ib.setColorFilter(AppConfig.getAppColorScheme());
            ib.setOnClickListener(this);
        } else {
            ib.setColorFilter(0xCC777777, PorterDuff.Mode.SRC_ATOP);
        }
        //next
        ib = mViewParent.findViewById(R.id.next);
        if (mWebView.canGoForward()) {
            ib.setColorFilter(AppConfig.getAppColorScheme());
            ib.setOnClickListener(this);
        } else {
            ib.setColorFilter(0xCC777777, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Configures the WebView once, installs both clients, then loads strUrl. The WebViewClient
     * returns true for every URL, so each navigation passes through the routing in
     * shouldOverrideUrlLoading.
     */
    private void setupWebView(String strUrl) {
        mWebView = mViewParent.findViewById(R.id.webkit);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Kept in a field so the chrome client's full-screen and chooser state belongs to this
        // fragment.
        webChromeClient = new FullScreenWebChromeClient();
        mWebView.setWebChromeClient(webChromeClient);
        WebSettings webSettings = mWebView.getSettings();
        // Compatibility mode lets an HTTPS page load some insecure subresources instead of
        // blocking all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Form input is not saved by the WebView.
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Together with the wide viewport, pages are laid out at their declared width and first
        // shown zoomed out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Login pages get a fixed user-agent string. Other pages keep the WebView default plus
        // MFApp.USER_AGENT_SUFFIX, which lets servers recognise the app.
        if (isPianoLogin) {
            webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 5.0; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        } else {
            webSettings.setUserAgentString(webSettings.getUserAgentString() + MFApp.USER_AGENT_SUFFIX);
        }
        // DOM storage is enabled so pages can use localStorage and sessionStorage.
        webSettings.setDomStorageEnabled(true);
        mWebView.setFocusable(true);
        mWebView.setWebViewClient(new WebViewClient() {
            // for piano logins the login variables are injected into each page
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Injection happens both at page start and at page finish, and only when the login
                // type is "piano" and the page's host matches mUrl.
                if (AppConfig.getLoginType().equals("piano") && isLoginVarsHost(url)) {
                    view.loadUrl(strLoginVarsJS);
                }
                // Back and forward availability changes with each navigation, so the buttons are
                // refreshed at both ends of a load.
                updateNavButtons();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (AppConfig.getLoginType().equals("piano") && isLoginVarsHost(url)) {
                    view.loadUrl(strLoginVarsJS);
                }
                updateNavButtons();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors are only logged, and the default handling still runs.
                Log.d("MF", "Webkit error: " + error.getDescription());
                super.onReceivedError(view, request, error);
            }

            @SuppressLint("QueryPermissionsNeeded")
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // A tel: link opens the dialer with the number filled in, then reloads the page;
                // any failure is printed, and the link is still treated as handled.
                if (url.startsWith("tel:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                        view.reload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("mailto:")) {
                    try {
                        startActivity(Utils.createEmailIntent(url));
                    } catch (Exception e) {

                    }
                    return true;
                } else if (isPianoLogin && url.startsWith("app://login.example")) {
                    Uri uri = Uri.parse(url);
                    String accessToken = getQueryParameter(uri, "access_token");
                    String refreshToken = getQueryParameter(uri, "refresh_token");

                    if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
                        BrowserLoginListener loginListener = ((MFApp) getActivity().getApplication()).browserLoginListener;
                        if (loginListener != null) {
                            loginListener.onLoginFailure();
                        }
                        return true;
                    } else {                        // saving the access token in local storage
                        UserPrefs.setAccessToken(accessToken);
                        UserPrefs.setRefreshToken(refreshToken);
                        UserPrefs.setUser(getQueryParameter(uri, "user"));
                        UserPrefs.setPianoUid(getQueryParameter(uri, "uid"));
                        authorise();
                        BrowserLoginListener loginListener = ((MFApp) getActivity().getApplication()).browserLoginListener;
                        if (loginListener != null) {
                            loginListener.onLoginSuccess();
                        }
                        return true; // prevent browser to load
                    }
                }
                // A link whose URL contains "_login_activity_" starts the app's browser login
                // instead of navigating, and the WebView shows a blank page until the listener
                // reloads mUrl.
                if (AppConfig.getLoginType().equals("piano")) {
                    if (url.contains("_login_activity_")) {
                        MFFragmentActivity.leaveCalled = true;
                        ((MFApp) getActivity().getApplication()).doBrowserLogin(requireActivity(), null, new BrowserLoginListener() {
                            @Override
                            public void onLoginSuccess() {
                                // WebView calls must run on the UI thread, whichever thread the
                                // login listener is called from.
                                requireActivity().runOnUiThread(() -> {
                                    String userid, accessToken, refreshToken;
                                    userid = !TextUtils.isEmpty(UserPrefs.getUserID()) ? UserPrefs.getUserID() : "";
                                    accessToken = !TextUtils.isEmpty(UserPrefs.getAccessToken()) ? UserPrefs.getAccessToken() : "";
                                    refreshToken = !TextUtils.isEmpty(UserPrefs.getRefreshToken()) ? UserPrefs.getRefreshToken() : "";
                                    // Empty prefs become '' inside the quotes. For example, with
                                    // no refresh token saved the script still defines
                                    // whizUserRefreshToken as an empty string.
                                    strLoginVarsJS = String.format("javascript: var whizUserId = '%s'; var whizUserAccessToken = '%s'; var whizUserRefreshToken = '%s'; var whizUserAuthorized = '%s'", userid, accessToken, refreshToken, "1");
                                    if (AppConfig.getLoginType().equals("piano") && isLoginVarsHost(view.getUrl())) {
                                        view.loadUrl(strLoginVarsJS);
                                    }
                                    // Cookies are set for the URL that setupWebView was given, and
                                    // then mUrl is loaded again with the new login state.
                                    setAuthorizationCookies(strUrl);
                                    loadDefaultUrl(mUrl);
                                    FBAnalytics.setLoggedInProperty(true);
                                });
                                Blueconic.onLoginSuccess(requireActivity());
                            }

                            @Override
                            public void onLoginFailure() {
                                // A failed login still reloads mUrl, so the blank page is
                                // replaced.
                                requireActivity().runOnUiThread(() ->
                                        loadDefaultUrl(mUrl)
                                );
                            }
                        });
                        mWebView.loadUrl("about:blank");
                        return true; // the login itself is handled by doBrowserLogin
                    }
                }
                // When the callback singleton exists, the WebView is bound to it before each
                // followed link.
                if (LibMParticleCallback.getInstance() != null) {
                    LibMParticleCallback.getInstance().bindWebSdk(mWebView);
                }
                // Ordinary links are loaded here by the app, not by the WebView, which is why the
                // method returns true below.
                mWebView.loadUrl(url);
                // The previous button is coloured right away because the new load will create
                // history; updateNavButtons attaches its listener when the page starts.
                ImageButton ib = mViewParent.findViewById(R.id.prev);
                ib.setColorFilter(AppConfig.getAppColorScheme());
                return true;
            }
        });

        loadDefaultUrl(strUrl);
    }

    @Override
    public void onPause() {
        // Media playing in the page is paused before the fragment pauses.
        Utils.pauseWebviewMediaPlayback(mWebView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The variables are rebuilt on every resume, so tokens that changed while the user was
        // away reach the next injected page.
        if (AppConfig.getLoginType().equals("piano")) {
            String userid, accessToken, refreshToken;
            userid = !TextUtils.isEmpty(UserPrefs.getUserID()) ? UserPrefs.getUserID() : "";
            accessToken = !TextUtils.isEmpty(UserPrefs.getAccessToken()) ? UserPrefs.getAccessToken() : "";
            refreshToken = !TextUtils.isEmpty(UserPrefs.getRefreshToken()) ? UserPrefs.getRefreshToken() : "";
            strLoginVarsJS = String.format("javascript: var whizUserId = '%s'; var whizUserAccessToken = '%s'; var whizUserRefreshToken = '%s'; var whizUserAuthorized = '%s'",
                    userid,
                    accessToken,
                    refreshToken, "1");
        }

        if (mWebView != null)
            mWebView.onResume();

        // Each resume is logged as a "Webkit" event with the current URL.
        Analytics.logEvent("Webkit", mUrl, null);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == android.R.id.closeButton) {
            // Closing clears the history and the cache, shows the host's tab bar again, and then
            // goes through the normal back-press path to leave.
            mWebView.clearHistory();
            mWebView.clearCache(true);
            if (requireActivity() instanceof SectionFrontActivity)
                ((SectionFrontActivity) requireActivity()).hideTabBar(View.VISIBLE);
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        } else if (id == R.id.prev) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        } else if (id == R.id.next) {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
        } else if (id == R.id.refresh) {
            // Any exception from reload is ignored.
            try {
                mWebView.reload();
            } catch (Exception ignored) {
            }
        }
    }

    /*
     * Fetches the authorization data for the logged in user from the server.
     */
    private void authorise() {
        // Runs on its own thread because network access is not allowed on the main thread. It
        // sends a POST with {"refresh_token": ...}, reads the whole response, and on success opens
        // the e-paper through the host activity; otherwise it sets the failure result.
        new Thread() {
            public void run() {
                try {
                    // showProgress posts to the WebView, so it may be called from this background
                    // thread.
                    showProgress(true);
                    String refreshToken = UserPrefs.getRefreshToken();
                    URL url = new URL(AppConfig.getAuthorizationUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("refresh_token", refreshToken);
                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    os.writeBytes(jsonParam.toString());
                    os.flush();
                    os.close();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    // Lines are joined with "\n"; the parser ignores the line breaks.
                    while ((output = br.readLine()) != null) {
                        {
                            sb.append(output + "\n");
                        }
                    }
                    conn.disconnect();
                    if (parseJson(sb.toString())) {
                        ((SectionFrontActivity) requireActivity()).openEPaper(null);
                    } else {
                        requireActivity().setResult(RESULT_CODE_FAILURE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after an exception, so the spinner is always hidden again.
                    showProgress(false);
                }
            }
        }.start();
    }

    /**
     * Reads result, access_token, refresh_token and a non-empty response array before looking at
     * result. A missing key therefore throws into the catch, even for a failed result, and still
     * sets authorization to false.
     */
    private boolean parseJson(String jsonString) {
        try {
            JSONObject jsonobject = new JSONObject(jsonString);
            boolean result = jsonobject.getInt("result") == 1;
            String accessToken = jsonobject.getString("access_token");
            String refreshToken = jsonobject.getString("refresh_token");
            JSONArray jsonArray = jsonobject.getJSONArray("response");
            JSONObject firstProduct = jsonArray.getJSONObject(0);
                // Example: {"result":1, ..., "response":[{"expire_date":N, "product_code":"P"}]}
                // saves both tokens, authorization true, N as text, P, and the whole array, then
                // returns true. A result of 0 returns false.
                if (result) {
                    long expiryDate = firstProduct.getLong("expire_date");
                    String productCode = firstProduct.getString("product_code");

                    UserPrefs.setAccessToken(accessToken);
                    UserPrefs.setRefreshToken(refreshToken);
                    UserPrefs.setAuthorisation(true);
                    // The expiry is saved as its decimal text.
                    UserPrefs.setExpiryDate(expiryDate + "");
                    UserPrefs.setProductCode(productCode);
                    new ProductsTable().addProducts(jsonArray);
                    return true;
                } else
                    UserPrefs.setAuthorisation(false);

        } catch (Exception e) {
            UserPrefs.setAuthorisation(false);
        }
        return false;
    }

    /**
     * Posted through the WebView with a 100 ms delay, so the views change on the UI thread even
     * when the caller is a background thread. In login mode the refresh button stays hidden.
     */
    private void showProgress(boolean visible) {
        mWebView.postDelayed(() -> {
            if (visible) {
                mViewParent.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                mViewParent.findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
            } else {
                mViewParent.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
                if (!isPianoLogin) {
                    mViewParent.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
                }
            }

        }, 100);

    }

    /**
     * Does not move through history. It runs a script that leaves document full screen only when a
     * video element exists and something is in full screen, and it ignores the script's result.
     */
    public void goBack() {
        if (mWebView != null) {
            mWebView.evaluateJavascript("(function() { " +
                            "var video = document.querySelector('video'); " +
                            "if (video && document.fullscreenElement) { " +
                            "document.exitFullscreen(); " +
                            "} " +
                            "})();",
                    null);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 114:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was requested just to take a photo, so capture starts once it
                    // is granted.
                    startNewPhoto();
                } else {
                    // The page must still get an answer, so a denial cancels the pending chooser
                    // before the snackbar is shown.
                    cancelFileChooser();
                    UIUtils.showSnackbarWithDismissActionWithNumberOfLines(mViewParent.findViewById(R.id.root), getString(R.string.read_storage_permission_denied), 3);
                }
                break;
            case 203:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (geolocationPermissionsCallback != null && !TextUtils.isEmpty(locationPermissionOrigin)) {
                        // Allows the waiting origin and tells the WebView to remember the choice;
                        // both saved values are then cleared so one request is answered only once.
                        geolocationPermissionsCallback.invoke(locationPermissionOrigin, true, true);
                        geolocationPermissionsCallback = null;
                        locationPermissionOrigin = null;
                    }

                } else {
                    if (geolocationPermissionsCallback != null && !TextUtils.isEmpty(locationPermissionOrigin)) {
                        // Denies the origin without remembering it, so the page can ask again
                        // later.
                        geolocationPermissionsCallback.invoke(locationPermissionOrigin, false, false);
                        geolocationPermissionsCallback = null;
                        locationPermissionOrigin = null;
                    }
                    UIUtils.showSnackbarWithDismissActionWithNumberOfLines(mViewParent.findViewById(R.id.root), getString(R.string.location_permission_denied_web_view), 3);
                }
                break;
            case 204:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once storage access is granted, the gallery chooser opens.
                    startMediaSelection();
                } else {
                    cancelFileChooser();
                    UIUtils.showSnackbarWithDismissActionWithNumberOfLines(mViewParent.findViewById(R.id.root), getString(R.string.read_storage_permission_denied), 3);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void startMediaSelection() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
        String[] mimeTypes = {"image/*", "video/*"};
        photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(photoPickerIntent, 204);
    }

    /**
     * Makes the target file, wraps it in a FileProvider URI using the package name plus
     * ".fileprovider" as the authority, and grants the camera read and write access to it. The
     * result comes back under request code 114.
     */
    private void startNewPhoto() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Create the File where the photo should go
            File photoFile = createMediaFile();
            newPhotoFilePathUri = FileProvider.getUriForFile(requireContext(), requireActivity().getPackageName() + ".fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, newPhotoFilePathUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startActivityForResult(takePictureIntent, 114);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a path in the app's external Pictures directory, named with the pattern
     * yyyyMMdd_HHmmss plus ".jpg" (eight date digits, an underscore, six time digits). If the
     * directory cannot be created, this is only logged.
     */
    private File createMediaFile() {
        try {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = timeStamp + ".jpg";
            File storageDir = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
            if (!storageDir.exists()) {
                // create the app's pictures folder if it is missing
                if (!storageDir.mkdirs()) {
                    Log.d("MF", "failed to create directory");
                }

            }
            return new File(storageDir.getPath() + File.separator + imageFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new File("");
    }

    /**
     * Shows a two-choice dialog. Cancel and dismiss both answer the chooser with null; each choice
     * first checks its permissions and asks for them when needed.
     */
    private void selectImage() {
        final CharSequence[] options = {"Take Photo", "Choose From Gallery"};

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelFileChooser();
            }
        });
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is found by comparing option text, so these strings must match the
                // options array exactly.
                if (options[item].equals("Take Photo")) {

                    // From API 33 only CAMERA is checked and requested; older versions also need
                    // WRITE_EXTERNAL_STORAGE before capture starts.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CAMERA}, 114);
                        } else {
                            startNewPhoto();
                        }
                    }
                    else if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 114);
                    } else {
                        startNewPhoto();
                    }
                } else if (options[item].equals("Choose From Gallery")) {

                    // The photo picker is used from API level 31 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                        // The system photo picker needs no storage permission; its result arrives
                        // in the pickMedia callback.
                        pickMedia.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                                .build());
                    }
                    else {
                        // Below API level 31 the storage permissions are needed.
                        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            // Below API 31 both storage permissions are asked for under 204, and
                            // the gallery opens from onRequestPermissionsResult if they are
                            // granted.
                            ActivityCompat.requestPermissions(requireActivity(),  new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 204);
                        }
                        else
                        {
                            startMediaSelection();
                        }
                    }

                }
            }
        });
        // Back press or a tap outside the dialog also answers the chooser, so the page is never
        // left waiting.
        builder.setOnCancelListener(dialog -> cancelFileChooser());
        builder.show();
    }

    /** The web page waits for an answer to its file chooser: a cancelled choice answers null. */
    private void cancelFileChooser() {
        // Does nothing once the callback has been answered or cleared, so repeated calls have no
        // effect.
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK for the gallery or camera cancels the chooser first; the
        // branches below only deliver on OK.
        if ((requestCode == 204 || requestCode == 114) && resultCode != Activity.RESULT_OK) {
            cancelFileChooser();
        }

        if (requestCode == 204) {
            if (resultCode == Activity.RESULT_OK) {

                try {
                    // The gallery returns the chosen content URI in the result intent.
                    Uri[] uris = {data.getData()};
                    if (fileChooserCallback != null) {
                        fileChooserCallback.onReceiveValue(uris);
                        fileChooserCallback = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 114) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The camera wrote to the URI passed as EXTRA_OUTPUT, so that saved URI is
                    // returned, not the intent data.
                    Uri[] uris = {newPhotoFilePathUri};
                    if(fileChooserCallback != null){
                        fileChooserCallback.onReceiveValue(uris);
                        fileChooserCallback = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets four cookies on the given URL from the saved prefs; any missing value is written as an
     * empty value. Third-party cookies are enabled in a post to the WebView so that the call runs
     * on the UI thread.
     */
    private void setAuthorizationCookies(String url) {
        String userid, accessToken, refreshToken;
        userid = !TextUtils.isEmpty(UserPrefs.getUserID()) ? UserPrefs.getUserID() : "";
        accessToken = !TextUtils.isEmpty(UserPrefs.getAccessToken()) ? UserPrefs.getAccessToken() : "";
        refreshToken = !TextUtils.isEmpty(UserPrefs.getRefreshToken()) ? UserPrefs.getRefreshToken() : "";

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, "whizUserId=" + userid);
        cookieManager.setCookie(url, "whizUserAccessToken=" + accessToken);
        cookieManager.setCookie(url, "whizUserRefreshToken=" + refreshToken);
        cookieManager.setCookie(url, "whizUserAuthorized=" + "1");
        mWebView.post(() -> {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        });
    }

    /**
     * Compares hosts without regard to case. Hosts that differ only in letter case match;
     * different hosts, an unparsable URL or an empty input give false.
     */
    private boolean isLoginVarsHost(String pageUrl) {
        if (TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(pageUrl)) {
            return false;
        }
        String host = Uri.parse(mUrl).getHost();
        String pageHost = Uri.parse(pageUrl).getHost();
        return host != null && host.equalsIgnoreCase(pageHost);
    }

    /**
     * Returns the first value of a repeated parameter, so "user=a&user=b" gives "a". A missing
     * parameter or an exception gives "".
     */
    private String getQueryParameter(Uri uri, String parameter) {
        try {
            List<String> parameters = uri.getQueryParameters(parameter);
            if (parameters != null && parameters.size() > 0) {
                return parameters.get(0);
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Picks one of four loads: the bundled credits page at 200 percent scale, the login page with
     * a callback_url parameter added, a normal page (with auth cookies for the "piano" login
     * type), or an inline error page when the URL is null.
     */
    private void loadDefaultUrl(String strUrl) {
        if (strUrl != null) {
            if (strUrl.equals("/nativeapp/credits")) {
                getString(R.string.credits_details);
                mWebView.loadUrl("file:///android_res/raw/credits.html");
                mWebView.setInitialScale(200);
            } else if (isPianoLogin) {
                Uri uri = Uri.parse(strUrl);
                uri = uri.buildUpon().appendQueryParameter("callback_url", "app://login.example").build();
                strUrl = uri.toString();
                mWebView.loadUrl(strUrl);
            } else {
                // pass the login state to the page as cookies
                if (AppConfig.getLoginType().equals("piano")) {
                    setAuthorizationCookies(strUrl);
                }
                mWebView.loadUrl(strUrl);
            }
        } else {
            mWebView.loadData("<html><body><h1>Oops! Something went wrong!</h1><p>There was some error while loading the requested page.<br/><br/>Please try again after some time...<br/><br/><b><i>OR</i></b><br/><br/>Go to <b><i>Settings</i></b> page and write to us.</p1></body></html>", "text/html", "utf-8");
        }
        // The back and forward list is cleared after each load started here, including the reloads
        // after a login.
        mWebView.clearHistory();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the current URL under the original argument URL, so onCreateView can reopen an
        // e-edition page where it was left.
        if (webkitEEditionInfo != null && webkitEEditionInfo.equalsIgnoreCase("eedition")) {
            ((MFApp) getActivity().getApplicationContext()).setLastOpenedURL(firstOpenURLKey, mWebView.getUrl());
        }
    }

    /**
     * Chrome client that shows page video full screen, reports load progress, opens windows the
     * page asks for, and forwards geolocation and file-chooser requests to this fragment.
     */
    public class FullScreenWebChromeClient extends WebChromeClient {
        /**
         * The full-screen view from the page and its callback, held from onShowCustomView until
         * onHideCustomView.
         */
        View customView = null;
        CustomViewCallback customViewCallback;
        /**
         * Page scroll offset saved on entering full screen and restored after leaving it.
         */
        int currentScrollPosition;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The scroll offset is saved before the video view covers the page.
            currentScrollPosition = mWebView.getScrollY();
            this.customView = view;
            this.customViewCallback = callback;
            enterFullScreen(view);
        }

        @Override
        public void onHideCustomView() {
            try {
                // Exceptions are caught so the fields below are cleared and the scroll is restored
                // even if the exit steps fail.
                exitFullScreen(customView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            customView = null;
            customViewCallback = null;

            try {
                // The saved offset is restored 500 ms after leaving full screen.
                mWebView.postDelayed(() -> mWebView.scrollTo(0, currentScrollPosition), 500);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Create dynamically a new webview
            WebView newWebView = new WebView(view.getContext());
            // Add it to the resultMsg
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            // Send the message
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // At 100 percent the spinner is hidden and, except in login mode, the refresh button
            // shows; below that the spinner shows and refresh is hidden.
            if (progress == 100) {
                mViewParent.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
                if (!isPianoLogin) {
                    mViewParent.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
                }
            } else {
                mViewParent.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                mViewParent.findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Hides the host's tab bar and the status bar (the insets controller on API 30 and later,
         * the fullscreen flag before that), then adds the video view over the whole root. On
         * phones, rotation follows the sensor while in full screen.
         */
        private void enterFullScreen(View view) {
            try {
                // If the host is not a SectionFrontActivity the cast throws, and the catch skips
                // only the tab-bar and status-bar steps.
                SectionFrontActivity activity = (SectionFrontActivity) getContext();
                activity.hideTabBar(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requireActivity().getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
                } else {
                    requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                view.setLayoutParams(layoutParams);

                rootView.addView(view);
                view.bringToFront();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (MFApp.isPhone())
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            isFullScreen = true;

        }

        /**
         * Reverses enterFullScreen: it shows the tab bar and status bar again, removes the view,
         * and on phones locks the orientation back to portrait.
         */
        private void exitFullScreen(View view) {

            try {
                SectionFrontActivity activity = (SectionFrontActivity) getContext();
                activity.hideTabBar(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requireActivity().getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
                } else {
                    requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            rootView.removeView(view);

            if (MFApp.isPhone())
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            isFullScreen = false;

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            if (getActivity() != null) {
                if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // navigation requires the permission to be granted
                    callback.invoke(origin, true, true);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 203);
                    geolocationPermissionsCallback = callback;
                    locationPermissionOrigin = origin;
                }
            }
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }


        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {

            fileChooserCallback = filePathCallback;
            selectImage();
            return true;
        }

    }
}
