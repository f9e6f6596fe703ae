/*
 * Application class that holds app-wide state and starts shared services when the process starts.
 * onCreate stores the instance in a static context that the static helpers (device type, online
 * check, colour, download receiver) depend on, so they need onCreate to have run first. It then
 * initialises the database, image loader, lifecycle tracking, network callbacks, notification
 * channels and ad, analytics and remote-config SDKs. It also forwards activity and section events
 * to an optional ExternalSDKHandler, fans default-network changes out to listeners on the main
 * thread, and handles the login entry points. For ExoPlayer it lazily builds one shared download
 * cache: a download manager writes into it, and playback data sources read from it.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audioplayer.AudioPlayerNotificationReceiver;
import com.calvabex.database.Database;
import com.calvabex.exoplayer.DownloadTracker;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.pushnotification.WhizFCMInterface;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import geofence.Geofencing;

/**
 * As the Database change listener, it clears cached prefs each time the database reports a change.
 */
public class MFApp extends MultiDexApplication implements Database.DatabaseChangeListener {
    public static final String USER_AGENT_SUFFIX = " Whiz-App";
    private static final String DOWNLOAD_ACTION_FILE = "actions";
    private static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    private static final int MAX_SIMULTANEOUS_DOWNLOADS = 2;

    //Flag to load old WSI values
    public static boolean loadWSIWithOldValues = false;

    /**
     * Null until onCreate assigns it, so getAppColor, getDeviceType, isPhone and isOnline fail if
     * called earlier.
     */
    private static Context mContext = null;
    public static AdUtils.AdCodeProcessor interstitialAdProcessor = null;
    public static AdUtils.AdCodeProcessor bannerAdProcessor = null;
    private static boolean show_app_start_ad = true;
    public static void setAppStartAdFlag(boolean flag) {
        show_app_start_ad = flag;
    }
    public static boolean getAppStartAdFlag() {
        return show_app_start_ad;
    }

    //Cached app color scheme
    private static int appColor = 0;

    /**
     * 0 doubles as "not loaded yet", so a stored colour of 0 is re-read from the prefs on every
     * call.
     */
    public static int getAppColor() {
        if (appColor == 0) {
            appColor = new ConfigPrefs.AppPrefs(mContext).getColorScheme();
        }

        return appColor;
    }

    /**
     * External SDK Handler - notified of default activity lifecycle
     * and section events.
     */
    private static ExternalSDKHandler xSDKHandler = null;

    /**
     * Passing null detaches the handler, which turns every forwarding method below into a no-op.
     */
    public static void setExternalSDKHandler(ExternalSDKHandler handler) {
        xSDKHandler = handler;
    }

    public static void onCreateDefaultActivity() {
        if (xSDKHandler != null) {
            xSDKHandler.onCreateDefaultActivity();
        }
    }

    public static void onResumeDefaultActivity() {
        if (xSDKHandler != null) {
            xSDKHandler.onResumeDefaultActivity();
        }
    }

    public static void onPauseDefaultActivity() {
        if (xSDKHandler != null) {
            xSDKHandler.onPauseDefaultActivity();
        }
    }

    public static void onDestroyDefaultActivity() {
        if (xSDKHandler != null) {
            xSDKHandler.onDestroyDefaultActivity();
        }
    }

    /**
     * Returns null when no handler is set, just as when the handler itself returns null.
     */
    public static SectionHandler.NewsSection[] createSections() {
        if (xSDKHandler != null) {
            return xSDKHandler.createSections();
        }

        return null;
    }

    public static void onSectionSelected(SectionHandler.NewsSection section) {
        if (xSDKHandler != null) {
            xSDKHandler.onSectionSelected(section);
        }
    }

    private static void initImageLoader(Context context) {
        // Uses a 50 MB disk cache (52,428,800 bytes) with MD5 file names. LIFO order loads the
        // most recently requested image first, and both executors are AsyncTask's serial one, so
        // images load one at a time on a lowered-priority thread.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .taskExecutor(AsyncTask.SERIAL_EXECUTOR)
                .taskExecutorForCachedImages(AsyncTask.SERIAL_EXECUTOR)
                .writeDebugLogs() // only for development
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static int getDeviceType() {
        return mContext.getResources().getInteger(R.integer.deviceType);
    }

    /**
     * All three checks compare the deviceType resource with a resource value, so the result comes
     * from the resource set chosen for the device.
     */
    public static boolean isPhone() {
        return (getDeviceType() == mContext.getResources().getInteger(R.integer.phone)) ? true : false;
    }

    public static boolean is7InchTab() {
        return (getDeviceType() == mContext.getResources().getInteger(R.integer.tab7)) ? true : false;
    }

    public static boolean is10InchTab() {
        return (getDeviceType() == mContext.getResources().getInteger(R.integer.tab10)) ? true : false;
    }

    public static Context getMFAppContext() {
        return mContext;
    }

    /** Same as getMFAppContext. */
    public static Context getContext() {
        return getMFAppContext();
    }

    public static boolean isOnline() {
        return NetworkHelper.isNetworkConnected(mContext, false);
    }

    /** Told on the main thread when the default network comes up or goes away. */
    public interface NetworkStatusListener {
        void onNetworkConnected();

        void onNetworkDisconnected();
    }

    /**
     * CopyOnWriteArrayList lets the posted loops iterate while listeners add or remove themselves,
     * even from inside a callback.
     */
    private static final List<NetworkStatusListener> networkStatusListeners = new CopyOnWriteArrayList<>();

    public static void addNetworkStatusListener(NetworkStatusListener listener) {
        // The contains check keeps a listener from being added twice, so each event reaches it
        // once.
        if (!networkStatusListeners.contains(listener)) {
            networkStatusListeners.add(listener);
        }
    }

    public static void removeNetworkStatusListener(NetworkStatusListener listener) {
        networkStatusListeners.remove(listener);
    }

    private void registerNetworkCallback() {
        final Handler handler = new Handler(Looper.getMainLooper());
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback stays registered for the life of the process. ConnectivityManager calls it
        // on its own thread, so each event is posted to the main looper before listeners are told.
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                handler.post(() -> {
                    for (NetworkStatusListener l : networkStatusListeners) l.onNetworkConnected();
                });
            }

            @Override
            public void onLost(@NonNull Network network) {
                handler.post(() -> {
                    for (NetworkStatusListener l : networkStatusListeners) l.onNetworkDisconnected();
                });
            }
        });
    }

    private static boolean isPiP = false;

    /** Whether a video plays picture-in-picture. */
    public static void setIsPiP(boolean pip) {
        isPiP = pip;
    }

    private static boolean appForegrounded = false;

    /** True while any of the app's activities is started. */
    public static boolean isAppForegrounded() {
        return appForegrounded;
    }

    /**
     * Follows the process-wide lifecycle: onStart when the first activity starts, onStop a short
     * delay after the last one stops.
     */
    private final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            appForegrounded = true;
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            appForegrounded = false;
        }
    };

    /** Stops following the app's foreground state. */
    public void stopLifeCycleObserver() {
        // Once removed, appForegrounded keeps whatever value it last had.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
    }

    /** The inline video player kept across the strip and picture-in-picture screens. */
    private InlineVideoPlayer inlineVideoPlayer;

    public InlineVideoPlayer getInlineVideoPlayer() {
        return inlineVideoPlayer;
    }

    public void setInlineVideoPlayer(InlineVideoPlayer player) {
        inlineVideoPlayer = player;
    }

    /** Web page URL last shown for each first-opened URL (e-edition pages). */
    public final HashMap<String, String> lastOpenedURLHashMap = new HashMap<>();

    public String getLastOpenedURL(String firstOpenedUrl) {
        // Gives null for a URL never recorded.
        return lastOpenedURLHashMap.get(firstOpenedUrl);
    }

    public void setLastOpenedURL(String firstOpenedUrl, String lastUrl) {
        lastOpenedURLHashMap.put(firstOpenedUrl, lastUrl);
    }

    /**
     * Sets up geofencing with the geofence service URL (base + pub id + "/"); an empty URL turns
     * it off.
     */
    public void initGeofence(String geofenceUrl) {
        Utils.log("MFApp::initGeofence(" + geofenceUrl + ")");
        Geofencing.start(geofenceUrl);
    }

    /** Listener of the browser login in progress, called by the login web page. */
    public BrowserLoginListener browserLoginListener = null;

    /**
     * Opens the login web page (AppConfig.getAuthenticationUrl); the page reports the result to
     * the listener. Without a login URL the login fails at once.
     */
    public void doBrowserLogin(Activity activity, Fragment fragment, BrowserLoginListener listener) {
        // The listener is stored before the URL check, so it stays set even when the login fails
        // at once.
        browserLoginListener = listener;
        String url = AppConfig.getAuthenticationUrl();
        if (url == null || url.isEmpty()) {
            if (listener != null) listener.onLoginFailure();
            return;
        }
        // From here the result depends only on the login page calling back through
        // browserLoginListener.
        Utils.openLoginPage(activity, url, 0);
    }

    /** Auth0 sign-in is not available in this build: the login always fails. */
    public void doAuth0Login(Activity activity, Auth0LoginListener listener, boolean isLoggedIn) {
        Utils.log("MFApp::doAuth0Login() - Auth0 not available");
        if (listener != null) listener.onLoginFailure();
    }

    /** Signs out locally: the stored Auth0 session is cleared. */
    public void doAuth0Logout(Activity activity, Auth0LoginListener listener) {
        // The five session values are cleared one by one, and the listener is told of success
        // afterwards whatever those calls did.
        UserPrefs.setAuth0LoggedInStatus(false);
        UserPrefs.setAuth0AccessToken("");
        UserPrefs.setAuth0UserEmailID("");
        UserPrefs.setAuth0UserName("");
        UserPrefs.setAuth0UserID("");
        if (listener != null) listener.onLogoutSuccess();
    }

    /** Auth0 is not available in this build, so stored credentials can never be confirmed. */
    public void validateAuth0Credentials(Activity activity, Auth0LoginListener listener, boolean silent) {
        Utils.log("MFApp::validateAuth0Credentials() - Auth0 not available");
        if (listener != null) listener.onLoginFailure();
    }

    protected String userAgent;

    /** Held here, as the prefs keep their listeners only weakly. */
    private final PushNotificationSettingsChangedListener pushSettingsListener = new PushNotificationSettingsChangedListener();

    private DatabaseProvider exoDatabaseProvider;
    private File downloadDirectory;
    private Cache downloadCache;
    private DownloadManager downloadManager;
    private DownloadTracker downloadTracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate, so classes kept in them can load
        // during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.log(getClass().getSimpleName() + "::onCreate()");

        // Must be set before any buildHttpDataSourceFactory call, since every HTTP source built
        // there uses it.
        userAgent = Util.getUserAgent(this, "ExoPlayer");

        // Set before anything else in onCreate that may reach the static getters.
        mContext = this;
        new LocationHelper().buildGoogleApiClient(this);
        // Registered before initApp runs Database.initDatabase.
        Database.setDatabaseChangeListener(this);
        initApp();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
        registerNetworkCallback();

        //initialize push notification channels
        FCMTopicManager.createDefaultChannel(this);
        FCMTopicManager.createCustomSoundChannel(this);
        FCMTopicManager.createDNDChannel(this);
        // The push switch is kept in the user prefs; its changes are broadcast.
        getSharedPreferences(UserPrefs.PREFS_NAME, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(pushSettingsListener);
        AudioPlayerNotificationReceiver.createNotificationChannel(this);

        //init comScore analytics
        ComScoreAnalytics.initComScore(getApplicationContext());

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //initialize baron weather
        initBaron();

        //initialize facebook audience network sdk
        AudienceNetworkAds.initialize(this);

        //init admob sdk
        MobileAds.initialize(this);

        //get the facebook app id
        FBAnalytics.getAppID(this);

        // The fetch runs asynchronously, so until it completes RemoteConfig getters give
        // previously activated or default values.
        RemoteConfig.init(this);
    }

    private void initApp() {
        Database.initDatabase(this);

        //Init the custom dimensions
        WhizGoogleAnalytics.initCustomDimensions(this);

        MFApp.initImageLoader(getApplicationContext());
    }

    @Override
    public void onDatabaseChanged() {
        Utils.log(getClass().getSimpleName() + "::onDatabaseChanged()");
        // All three cache keys are dropped together, so the next read of any of them finds nothing
        // cached.
        ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "LAST_MODIFIED", this);
        ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "IS_CACHE_AVAILABLE", this);
        ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "LAST_OPEN_CATEGORY_ID", this);

        //refresh the audio timeline
        // 0 marks the audio timeline as never updated.
        new ConfigPrefs.UserPrefs(this).setTimelineLastUpdated(0);
    }

    public DataSource.Factory buildDataSourceFactory() {
        DefaultDataSourceFactory upstreamFactory =
                new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
        // Reads first from the download cache and goes to the network on a miss. A null write sink
        // means playback never adds to the cache, so only content fetched by the download manager
        // is served from it. FLAG_IGNORE_CACHE_ON_ERROR switches to the network when a cache read
        // fails.
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }

    public boolean useExtensionRenderers() {
        return false;
    }

    private static CacheDataSource.Factory buildReadOnlyCacheDataSource(
            DefaultDataSourceFactory upstreamFactory, Cache cache) {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(/* cacheWriteDataSinkFactory= */ null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setConnectTimeoutMs(5 * 60 * 1000)
                .setReadTimeoutMs(5 * 60 * 1000)
                .setAllowCrossProtocolRedirects(true);
    }

    private void initBaron() {
        // SybeMexHelper is set up on a plain background thread, so onCreate does not wait for it
        // and nothing signals when it is done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SybeMexHelper.initialize(MFApp.this.getApplicationContext());
            }
        }).start();
    }

    public static void resetPushTopicPrefs(Context context) {
        //reinitialize the push topics if push is enabled
        if (WhizFCMInterface.isPushEnabled(context)) {
            FCMTopicManager.initTopics();
        }
    }

    public DownloadManager getDownloadManager() {
        // Both getters run the lazy setup first, so either one may be the call that builds the
        // manager and the tracker.
        initDownloadManager();
        return downloadManager;
    }

    public DownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

    /**
     * Synchronized, so concurrent first calls build one manager. The download data source writes
     * into the same cache that buildDataSourceFactory reads, which makes finished downloads
     * playable from it.
     */
    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getExoDatabaseProvider());
            // Both legacy action files are only checked and logged, so the index starts from what
            // the ExoPlayer database already holds.
            upgradeActionFile(
                    DOWNLOAD_ACTION_FILE, downloadIndex, false);
            upgradeActionFile(
                    DOWNLOAD_TRACKER_ACTION_FILE, downloadIndex, true);
            CacheDataSource.Factory downloadDataSourceFactory = new CacheDataSource.Factory()
                    .setCache(getDownloadCache()).setUpstreamDataSourceFactory(buildHttpDataSourceFactory());
            downloadManager =
                    new DownloadManager(
                            /* context= */ this,
                            downloadIndex,
                            new DefaultDownloaderFactory(downloadDataSourceFactory));
            // No DownloadService runs the manager here, so its downloads are started at once.
            downloadManager.resumeDownloads();
            // Built after the manager exists, because the tracker is given that manager.
            downloadTracker =
                    new DownloadTracker(/* context= */ this, buildDataSourceFactory(), downloadManager);
        }
    }


    private void upgradeActionFile(
            String fileName, DefaultDownloadIndex downloadIndex, boolean addNewDownloadsAsCompleted) {
        // ExoPlayer 2.19 no longer has ActionFileUpgradeUtil, so a legacy (2.10/2.11) action
        // file cannot be imported into the index; it is left in place and only logged.
        if (new File(getDownloadDirectory(), fileName).exists()) {
            Log.w("MFApp", "Legacy action file not imported: " + fileName);
        }
    }

    private DatabaseProvider getExoDatabaseProvider() {
        // Not synchronized itself; in this class it is reached only from the synchronized
        // initDownloadManager.
        if (exoDatabaseProvider == null) {
            exoDatabaseProvider = new ExoDatabaseProvider(this);
        }

        return exoDatabaseProvider;
    }

    private synchronized Cache getDownloadCache() {
        // SimpleCache allows one instance per folder, so building it once under this lock avoids a
        // second instance on the same directory. NoOpCacheEvictor never evicts, so the cache grows
        // until downloads are removed.
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache =
                    new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor());
        }

        return downloadCache;
    }

    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            // getExternalFilesDir returns null when external storage is unavailable, and internal
            // files storage is used instead. The choice is fixed for the rest of the process.
            downloadDirectory = getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = getFilesDir();
            }
        }

        return downloadDirectory;
    }
}
