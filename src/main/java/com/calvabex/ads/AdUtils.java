/*
 * Loads banner and full-page (interstitial) ads through a fallback chain: a DFP "sold" unit first,
 * then a DFP "remnant" unit, then a Facebook Audience Network placement. Ad codes are read field
 * by field from a section's JSON, and each empty field falls back to the app-wide JSON kept in
 * ConfigPrefs. Banners flow from initBannerAdWaterFall to startBannerAdWaterfall to loadDFP or
 * loadFBAd, whose failure callbacks start the next step and whose success callbacks hand the view
 * to an AdLoadingListener. Interstitials are preloaded by startInterstitialAdWaterfall into the
 * single static interstitialAds slot. showFullPageAdIfRequired later shows the preloaded ad and
 * empties that slot, which lets the next preload run.
 */
package com.calvabex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.calvabex.activity.StoryView;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.AdLoadingListener;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Stack;
import java.util.Vector;

import org.json.JSONObject;

public class AdUtils implements AdLoadingListener{

	public static final int MAX_ADS = 5;
	private static final int MAX_AD_COUNT = 500;

	private View[] adView;

	/**
	 * Prefix for every log tag in this class; the provider and slot name are appended per call.
	 */
	private static String TAG = "Current Ad: ";


	public static Vector<View> objects = new Vector<View>();

	/**
	 * Loads the section's banner into the screen's adhesion ad container (R.id.adhesionBannerAd)
	 * and shows the container once an ad is ready.
	 */
	public static void loadAdhesionBannerAd(final Activity activity, final SectionHandler.NewsSection section) {
		// Screens without this container get no adhesion banner and make no ad request.
		final android.view.ViewGroup container = activity.findViewById(R.id.adhesionBannerAd);
		if (container == null) {
			return;
		}
		// The ready callback is posted to the UI thread before it touches views. removeAllViews
		// keeps the container down to the newest banner.
		initBannerAdWaterFall(activity, section, view -> activity.runOnUiThread(() -> {
			container.removeAllViews();
			container.addView(view);
			container.setVisibility(View.VISIBLE);
		}), false);
	}

	/**
	 * Resolves the banner codes, then starts the waterfall. Only DFP and Facebook views reach
	 * onAdContainerReadyListener, and any exception while preparing is printed and swallowed.
	 */
	public static void initBannerAdWaterFall(final Context context, final SectionHandler.NewsSection section, final onAdContainerReadyListener onAdContainerReadyListener, final boolean isArticleDetail) {

		try{

			final ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
			AdJSON sectionAds = null;
			AdJSON appAds = null;
			// A missing section or empty banner JSON becomes an empty AdJSON, so each lookup below
			// falls through to the app-wide value.
			if(section!=null && !TextUtils.isEmpty(section.mBannerAdJson)){
				sectionAds = new AdJSON(section.mBannerAdJson);
			}else{
				sectionAds = new AdJSON("");
			}

			if(!TextUtils.isEmpty(appPrefs.getBannerAds())){
				appAds = new AdJSON(appPrefs.getBannerAds());
			}else{
				appAds = new AdJSON("");
			}

			String dfp1AdUnit = null;
			String dfp2AdUnit = null;
			String placementId = null;
			String size = null;

			// Fallback is per field. For example, if the section JSON has only dfp_code_sold, the
			// sold unit comes from the section and the remnant, placement and size come from the
			// app prefs.
			dfp1AdUnit = !TextUtils.isEmpty(sectionAds.getDFPCodeSold()) ? sectionAds.getDFPCodeSold() : appAds.getDFPCodeSold();
			dfp2AdUnit = !TextUtils.isEmpty(sectionAds.getDFPCodeRemnant()) ? sectionAds.getDFPCodeRemnant() : appAds.getDFPCodeRemnant();
			placementId = !TextUtils.isEmpty(sectionAds.getFBAdCode()) ? sectionAds.getFBAdCode() : appAds.getFBAdCode();
			size = !TextUtils.isEmpty(sectionAds.getSectionInlineLargeSize()) ? sectionAds.getSectionInlineLargeSize() : appAds.getSectionInlineLargeSize();

			AdDataHolder data = new AdDataHolder(dfp1AdUnit,dfp2AdUnit, placementId, size);
			startBannerAdWaterfall(context, data, new AdLoadingListener() {
				@Override
				public void onAdReady(View adView, AdDataHolder data) {
					if(adView instanceof PublisherAdView){
						objects.add(adView);
						onAdContainerReadyListener.onAdContainerReady(adView);
					}else if(adView instanceof com.facebook.ads.AdView){
						objects.add(adView);
						onAdContainerReadyListener.onAdContainerReady(adView);
					}
					objects.removeAllElements();
				}
			}, isArticleDetail);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Starts at the first non-empty code in order sold, remnant, Facebook placement. Later steps
	 * are reached only from failure callbacks inside loadDFP. If all three codes are empty,
	 * nothing is requested and the listener is never called.
	 */
	public static void startBannerAdWaterfall(final Context context, final AdDataHolder data, final AdLoadingListener adLoadingListener, Boolean isArticleDetail) {
		try{
			if (!TextUtils.isEmpty(data.getDFP1DAdUnit())) {
				loadDFP(context, data, true, adLoadingListener, true, isArticleDetail);
			} else if (!TextUtils.isEmpty(data.getDFP2DAdUnit())) {
				loadDFP(context, data, false, adLoadingListener, true, isArticleDetail);
			} else if (!TextUtils.isEmpty(data.getPlacementID())) {
				loadFBAd(context, data, adLoadingListener, true, isArticleDetail);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAdReady(View adView, AdDataHolder data) {

	}

	public interface AdCodeProcessor{
		public String execute(String adCode);
	}

	/**
	 * Carries the three ad codes plus the size flag string. loadDFP and loadFBAd read its fields
	 * directly.
	 */
	public static class AdDataHolder{

		private String mDFP1DAdUnit;
		private String mDFP2DAdUnit;
		private String mPlacementID;
		/**
		 * Size flag: "1" picks a 300x250 rectangle and "0" a 320x50 banner on phones. Any other
		 * value uses defaults, and a non-numeric value makes Integer.parseInt throw.
		 */
		private String mIsLarge;

		public AdDataHolder(String dfp1AdUnit, String dfp2AdUnit,
				String placementID, String large) {
			super();
			mDFP1DAdUnit = dfp1AdUnit;
			mDFP2DAdUnit = dfp2AdUnit;
			mPlacementID = placementID;
			mIsLarge = large;
		}

		public String getDFP1DAdUnit() {
			return mDFP1DAdUnit;
		}

		public void setDFP1DAdUnit(String dFP1DAdUnit) {
			mDFP1DAdUnit = dFP1DAdUnit;
		}

		public String getDFP2DAdUnit() {
			return mDFP2DAdUnit;
		}

		public void setDFP2DAdUnit(String dFP2DAdUnit) {
			mDFP2DAdUnit = dFP2DAdUnit;
		}

		public String getPlacementID() {
			return mPlacementID;
		}

		public void setPlacementID(String placementID) {
			mPlacementID = placementID;
		}

		public String getLarge() {
			return mIsLarge;
		}

		public void setLarge(String large) {
			mIsLarge = large;
		}
	}

	/**
	 * Builds a DFP banner for the sold (isDFP1) or remnant unit, sizes it by device class and
	 * screen, and starts loading. It returns the view at once, before the ad arrives. With
	 * addListener false, no callback fires and no fallback is tried.
	 */
	public static PublisherAdView loadDFP(final Context context, 
			final AdDataHolder adDataHolder,
			final boolean isDFP1, 
			final AdLoadingListener adLoadingListener,
			final boolean addListener,
			final Boolean isArticleDetail) {


		final PublisherAdView adView = new PublisherAdView(context);
		try {
			int orientation =
					context.getResources().getConfiguration().orientation;
			boolean isLandscape = 	orientation == Configuration.ORIENTATION_LANDSCAPE;

			adView.setAdUnitId(isDFP1 ? adDataHolder.getDFP1DAdUnit() : adDataHolder.getDFP2DAdUnit());
			// On phones, a non-article screen uses the size flag. For example, "1" gives 300x250
			// and "" reads banner_ad_width and banner_ad_height from resources.
			if (MFApp.isPhone()) {
				if (isArticleDetail) {
					adView.setAdSizes(new AdSize(320, 50));
				} else {
					int width = 0;
					int height = 0;
					if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 1) {
						width = 300;
						height = 250;
					} else if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 0) {
						height = 50;
						width = 320;
					} else {
						width = context.getResources().getInteger(R.integer.banner_ad_width);
						height = context.getResources().getInteger(R.integer.banner_ad_height);
					}
					// When the resource size is 0x0, several candidate sizes are offered so the
					// server can choose one.
					if (height == 0 && width == 0) {
						adView.setAdSizes(new AdSize(320, 40), new AdSize(320, 50), new AdSize(320, 100), new AdSize(330, 250), new AdSize(336, 280), new AdSize(300, 250));
					} else {
						adView.setAdSizes(new AdSize(width, height));
					}
				}
			} else if (MFApp.is7InchTab()) {
				// A StoryView in landscape gets a 320x50 banner. Every other 7-inch case requests
				// 468x60.
				if (context instanceof StoryView) {
					if (isLandscape) {
						adView.setAdSizes(new AdSize(320, 50));
					} else {
						// 7" tab banner ads
						DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
						Utils.log("Density: " + displayMetrics.density + " - ht: " + displayMetrics.heightPixels + " wd: " + displayMetrics.widthPixels);
						// The width check only changes the log line; both branches request 468x60.
						// For example, density 2.0 and a width of 1080 px give 1200 > 1080.
						if ((600 * displayMetrics.density) > displayMetrics.widthPixels) {
							Utils.log("Using phone banner ad. 900x90 doesn't fit here");
							adView.setAdSizes(new AdSize(468, 60));
						} else {
							adView.setAdSizes(new AdSize(468, 60));
						}
					}
				} else {
					DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
					Utils.log("Density: " + displayMetrics.density + " - ht: " + displayMetrics.heightPixels + " wd: " + displayMetrics.widthPixels);
					if ((600 * displayMetrics.density) > displayMetrics.widthPixels) {
						Utils.log("Using phone banner ad. 900x90 doesn't fit here");
						adView.setAdSizes(new AdSize(468, 60));
					} else {
						adView.setAdSizes(new AdSize(468, 60));
					}
				}
			} else {
				// Larger tablets get 728x90 except a StoryView in landscape, which gets 320x50.
				if (context instanceof StoryView) {
					if (isLandscape) {
						adView.setAdSizes(new AdSize(320, 50));
					} else {
						adView.setAdSizes(new AdSize(728, 90));
					}
				} else {
					adView.setAdSizes(new AdSize(728, 90));
				}
			}

			// Custom targeting sent through the AdMob adapter extras. "sub" is true when the user
			// is logged in or subscribed to free content.
			Bundle bundle = new Bundle();
			bundle.putString("app", "true");
			bundle.putString("pos", "1");

			ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(context);
			bundle.putBoolean("sub", prefs.isLoggedIn() || prefs.isSubscribedToFreeContent());
			PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
			builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

			// Prefers the helper's current location and falls back to the last known one. With
			// neither available, the request carries no location.
			Location location = LocationHelper.getLocation();
			if (location == null) {
				location = LocationHelper.getLastKnownLocation(context);
			}
			if (location != null) {
				builder.setLocation(location);
			}
			PublisherAdRequest request = builder.build();
			adView.loadAd(request);
			// Keeps the request on the view so code holding the view can read it back through
			// getTag.
			adView.setTag(request);
			if(addListener){
				adView.setAdListener(new AdListener() {

					@Override
					public void onAdFailedToLoad(int errorCode) {
						if(isDFP1){
							Log.w(TAG + "Google ad", "Google ad 1 failed.");
							if(!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit)){
								loadDFP(context, adDataHolder, false, adLoadingListener, addListener, isArticleDetail);
							}else if(!TextUtils.isEmpty(adDataHolder.mPlacementID)){
								loadFBAd(context, adDataHolder, adLoadingListener, true, isArticleDetail);
							}
						}else{
							Log.w(TAG + "Google ad", "Google ad 2 failed.");
							if(!TextUtils.isEmpty(adDataHolder.mPlacementID)){
								loadFBAd(context, adDataHolder, adLoadingListener, true, isArticleDetail);
							}
						}
					}

					@Override
					public void onAdLoaded() {
						if(isDFP1){
							Log.w(TAG + "Google ad", "Google ad 1 loaded.");
						}else{
							Log.w(TAG + "Google ad", "Google ad 2 loaded.");
						}

						if(adLoadingListener!=null){
							adLoadingListener.onAdReady(adView, adDataHolder);
						}
					}

					@Override
					public void onAdOpened() {
						Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
						FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
								.add(FBAnalytics.Param.AD_TYPE, "Banner")
								.add(FBAnalytics.Param.AD_PROVIDER, "DFP")
								.build());
						super.onAdOpened();
					}
				});
			}

		}catch (Exception e) {
			e.printStackTrace();
			if(isDFP1){
				Log.w(TAG + "Google ad", "Google ad 1 failed.");
				if(!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit)){
					loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticleDetail);
				}else if(!TextUtils.isEmpty(adDataHolder.mPlacementID)){
					loadFBAd(context, adDataHolder, adLoadingListener, true, isArticleDetail);
				}
			}else{
				Log.w(TAG + "Google ad", "Google ad 2 failed.");
				if(!TextUtils.isEmpty(adDataHolder.mPlacementID)){
					loadFBAd(context, adDataHolder, adLoadingListener, true, isArticleDetail);
				}
			}
		}

		return adView;
	}

	/**
	 * Builds a Facebook banner for the placement ID. The size selection mirrors loadDFP using
	 * Facebook's fixed-height sizes. The size parse sits outside any try, so a non-numeric flag
	 * throws to the caller.
	 */
	public static com.facebook.ads.AdView loadFBAd(final Context context, 
			final AdDataHolder adDataHolder, final AdLoadingListener adLoadingListener, final boolean addListener, final boolean isArticleDetail) {

		int orientation =
				context.getResources().getConfiguration().orientation;
		boolean isLandscape = 	orientation == Configuration.ORIENTATION_LANDSCAPE;

		com.facebook.ads.AdSize size = null;
		if (MFApp.isPhone()) {
			if (isArticleDetail) {
				size = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
			} else {
				// On a non-article phone screen whose flag is neither "1" nor "0", size stays null
				// when it reaches the AdView constructor.
				if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 1) {
					size = com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250;
				} else if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 0) {
					size = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
				}
			}
		} else if (MFApp.is7InchTab()) {
			if (context instanceof StoryView) {
				if (isLandscape) {
					size = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
				} else {
					DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
					Utils.log("Density: " + displayMetrics.density + " - ht: " + displayMetrics.heightPixels + " wd: " + displayMetrics.widthPixels);
					// Both branches pick the 90-high banner; the width check only changes the log
					// line.
					if ((600 * displayMetrics.density) > displayMetrics.widthPixels) {
						Utils.log("Using phone banner ad. 900x90 doesn't fit here");
						size = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
					} else {
						size = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
					}
				}
			} else {
				DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
				Utils.log("Density: " + displayMetrics.density + " - ht: " + displayMetrics.heightPixels + " wd: " + displayMetrics.widthPixels);
				if ((600 * displayMetrics.density) > displayMetrics.widthPixels) {
					Utils.log("Using phone banner ad. 900x90 doesn't fit here");
					size = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
				} else {
					size = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
				}
			}
		} else {
			if (context instanceof StoryView) {
				if (isLandscape) {
					size = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
				} else {
					size = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
				}
			} else {
				size = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
			}
		}

		final com.facebook.ads.AdView fbAd = new com.facebook.ads.AdView(context, adDataHolder.mPlacementID, size);
		
		// When addListener is false, loadAd is never called, so the returned view stays unloaded
		// until the caller loads it.
		if (addListener) {
			try{
				fbAd.loadAd(fbAd.buildLoadAdConfig().withAdListener(new com.facebook.ads.AdListener() {
							// Facebook is the last step of the chain, so an error is only logged
							// and the listener is not called.
							@Override public void onError(Ad ad, AdError error) {

								Log.w(TAG + "FBBannerAd:", "FB banner ad not loaded." + error.getErrorMessage());

							}

							@Override public void onAdLoaded(Ad ad) {

								Log.w(TAG + "FBBannerAd:", "FB banner ad loaded.");
								if(addListener){
									if(adLoadingListener!=null){
										adLoadingListener.onAdReady(fbAd, adDataHolder);
									}
								}
							}

							@Override public void onAdClicked(Ad ad) {
								Analytics.logEvent("Advertisement Tapped","Selection", "Banner");
								FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
										.add(FBAnalytics.Param.AD_TYPE, "Banner")
										.add(FBAnalytics.Param.AD_PROVIDER, "Facebook")
										.build());
							}

							@Override public void onLoggingImpression(Ad ad) {

							}
						}).build());
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		return fbAd;
	}
	/**
	 * Shows the preloaded full-page ad once enough stories have been viewed. This is gated on the
	 * section having both landscape and portrait full-page codes, and all errors are swallowed.
	 */
	public static void showFullPageAdIfRequired(final Activity context, final SectionHandler.NewsSection section){
		try{
			int frequency = 0;
			if(section!=null && (!TextUtils.isEmpty(section.mDfpFullPageAdLandscape)) && (!TextUtils.isEmpty(section.mDfpFullPageAdPortrait))){
				String interstitialJson = section.mInterstitialAdJson;

				try{
					JSONObject json = new JSONObject(interstitialJson);
					// The frequency comes from the section's interstitial JSON. An empty value or
					// any parse failure falls back to getPhotosPerAd from the app prefs.
					String appContentFreq = json.optString("app_content_freq");

					if(!TextUtils.isEmpty(appContentFreq)){
						frequency = Integer.parseInt(appContentFreq);
					}else{
						ConfigPrefs.AppPrefs appPref = new ConfigPrefs.AppPrefs(context);
						frequency = appPref.getPhotosPerAd();
					}
				}catch(Exception ex){
					//Default value
					ConfigPrefs.AppPrefs appPref = new ConfigPrefs.AppPrefs(context);
					frequency = appPref.getPhotosPerAd();
				}

				// A frequency of zero or less disables both showing and counting.
				if(frequency>0){
					ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
					int articleViewCount = userPrefs.getStoryViewCount();
				    // Worked example: with frequency 3 and a stored count of 2, the count becomes
				    // 3 and the ad is shown if one is ready. The stored count is then reset to 0.
				    // If no ad is ready, 3 is saved and the next view tries again with 4.
				    articleViewCount++;

					if(articleViewCount >= frequency && interstitialAds!=null && interstitialAds[0]!=null){

						if(interstitialAds[0]!=null && interstitialAds[0] instanceof PublisherInterstitialAd){
							// A DFP ad that is not loaded returns before the count is saved, so
							// this view is not counted.
							if (((PublisherInterstitialAd)interstitialAds[0]).isLoaded()) {
								((PublisherInterstitialAd)interstitialAds[0]).show();
							}else{
								return;
							}
						}
						else if(interstitialAds[0]!=null && interstitialAds[0] instanceof InterstitialAd){
								((InterstitialAd)interstitialAds[0]).show();
						}

						// Emptying the slot lets startInterstitialAdWaterfall preload the next ad;
						// an ad is shown at most once.
						interstitialAds[0] = null;
						articleViewCount = 0;
					}
					userPrefs.setStoryViewCount(articleViewCount);
				}

			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single shared slot for the preloaded interstitial. It is filled only by the load callbacks
	 * below and emptied only after showing.
	 */
	private static Object[] interstitialAds = new Object[1];

	/**
	 * Preloads an interstitial unless one is already waiting. Code resolution matches the banner
	 * path, and the size is not used for interstitials.
	 */
	public static void startInterstitialAdWaterfall(Context context, final SectionHandler.NewsSection section){
try{
	if(interstitialAds[0]!=null){
		return;
	}

	final ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
	AdJSON sectionAds = null;
	AdJSON appAds = null;
	if(section!=null && !TextUtils.isEmpty(section.mInterstitialAdJson)){
		sectionAds = new AdJSON(section.mInterstitialAdJson);
	}else{
		sectionAds = new AdJSON("");
	}

	if(!TextUtils.isEmpty(appPrefs.getInterstitialAds())){
		appAds = new AdJSON(appPrefs.getInterstitialAds());
	}else{
		appAds = new AdJSON("");
	}

	String dfp1AdUnit = null;
	String dfp2AdUnit = null;
	String placementId = null;
	String size = "";

	dfp1AdUnit = !TextUtils.isEmpty(sectionAds.getDFPCodeSold()) ? sectionAds.getDFPCodeSold() : appAds.getDFPCodeSold();

	dfp2AdUnit = !TextUtils.isEmpty(sectionAds.getDFPCodeRemnant()) ? sectionAds.getDFPCodeRemnant() : appAds.getDFPCodeRemnant();

	placementId = !TextUtils.isEmpty(sectionAds.getFBAdCode()) ? sectionAds.getFBAdCode() : appAds.getFBAdCode();

	AdDataHolder data = new AdDataHolder(dfp1AdUnit,dfp2AdUnit, placementId, size);

	// Starts with the sold unit, then the remnant. If both DFP codes are empty, it goes straight
	// to Facebook with whatever placement was resolved.
	if (!TextUtils.isEmpty(data.getDFP1DAdUnit())) {
		loadDFPInterstitial(context, data, true);
	} else if (!TextUtils.isEmpty(data.getDFP2DAdUnit())) {
		loadDFPInterstitial(context, data, false);
	} else {
		loadFBInterstitial(context, data);
	}
}catch(Exception ex){
	ex.printStackTrace();
}

	}


	/**
	 * Loads one DFP interstitial and stores it in the shared slot on success. Unlike banners, the
	 * request carries only the location and no custom extras.
	 */
	private static void loadDFPInterstitial(final Context context, final AdDataHolder data,
			final boolean dfpAd1) {

		final PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(context);
		if(dfpAd1){
			interstitialAd.setAdUnitId(data.getDFP1DAdUnit());
		}else{
			interstitialAd.setAdUnitId(data.getDFP2DAdUnit());
		}

		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
		Location location = LocationHelper.getLocation();
		if (location == null) {
			location = LocationHelper.getLastKnownLocation(context);
		}
		if (location != null) {
			builder.setLocation(location);
		}
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				if(dfpAd1){
					Log.w(TAG + "Google Interstitial Ad", "Google ad 1 failed.");
					loadDFPInterstitial(context, data, false);
				}else{
					Log.w(TAG + "Google Interstitial Ad", "Google ad 2 failed.");
					loadFBInterstitial(context, data);
				}
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if(dfpAd1){
					Log.w(TAG + "Google Interstitial Ad", "Google ad 1 loaded.");
				}else{
					Log.w(TAG + "Google Interstitial Ad", "Google ad 2 loaded.");
				}
				// Only a loaded ad is published to the slot, which showFullPageAdIfRequired relies
				// on.
				interstitialAds[0] = interstitialAd;
			}

			@Override
			public void onAdOpened() {
				Analytics.logEvent("Advertisement Tapped", "Selection", "Full Page");
				FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
				.add(FBAnalytics.Param.AD_TYPE, "Full Page")
				.add(FBAnalytics.Param.AD_PROVIDER, "DFP")
				.build());
				super.onAdOpened();
			}

		});

		interstitialAd.loadAd(builder.build());
	}


	/**
	 * Last step for interstitials: a load error is only logged and leaves the slot empty, so the
	 * next startInterstitialAdWaterfall call retries from the sold unit.
	 */
	private static void loadFBInterstitial(final Context context, final AdDataHolder data) {
		final InterstitialAd interstitialAd = new InterstitialAd(context, data.getPlacementID());

		interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {

					@Override public void onError(Ad ad, AdError error) {
						Log.w(TAG+ "Facebook Interstitial", "Facebook ad failed: " + error.getErrorMessage()); 
					}

					@Override public void onAdLoaded(Ad ad) {
						Log.w(TAG+"Facebook Interstitial", "Facebook ad loaded.");
						// A successful load publishes the ad to the shared slot, where
						// showFullPageAdIfRequired picks it up.
						interstitialAds[0]=interstitialAd;
					}

					@Override public void onAdClicked(Ad ad) {
						Analytics.logEvent("Advertisement Tapped", "Selection", "Full Page");
						FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
						.add(FBAnalytics.Param.AD_TYPE, "Full Page")
						.add(FBAnalytics.Param.AD_PROVIDER, "Facebook")
						.build());
					}

					@Override public void onInterstitialDisplayed(Ad ad) {}

					@Override public void onInterstitialDismissed(Ad ad) {}

					@Override public void onLoggingImpression(Ad ad) {}
				}).build());
	}

	/**
	 * Parses one ad-config JSON string into the four codes used here. Every field starts as "", so
	 * an empty or unparsable string yields all empty values and callers fall back to the app-wide
	 * config.
	 */
	private static class AdJSON{

		private String sDFPCodeSold = "";
		private String sDFPCodeRemnant = "";
		private String sFBAdCode = "";
		private String sSectionInlineLargeSize = "";
		private String sJSON = "";

		public AdJSON(String json){
			sJSON = json;
			try{
				if(!TextUtils.isEmpty(sJSON)){
					JSONObject object = new JSONObject(sJSON);
					sDFPCodeSold = object.optString("dfp_code_sold");
					sDFPCodeRemnant = object.optString("dfp_code_remnant");
					// The Facebook placement is read from this key for both banners and
					// interstitials.
					sFBAdCode = object.optString("fb_android_section_inline_pid");
					sSectionInlineLargeSize = object.optString("section_inline_large_size");
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		public String getDFPCodeSold(){
			return sDFPCodeSold;
		}

		public String getDFPCodeRemnant(){
			return sDFPCodeRemnant;
		}

		public String getFBAdCode(){
			return sFBAdCode;
		}

		public String getSectionInlineLargeSize(){
			return sSectionInlineLargeSize;
		}
	}

	/**
	 * Returns MAX_AD_COUNT + 1 positions spaced offset apart, with the largest on top of the
	 * stack. For example, start 3 and offset 5 give 3, 8, 13 … 2503. The values are plain int
	 * sums, so start + 500 * offset must fit in an int.
	 */
	public static Stack<Integer> getAdPositions(int start, int offset){
		Stack<Integer> positions = new Stack<Integer>();
		positions.push(start);
		for(int ad = 0; ad < MAX_AD_COUNT;++ad){
			positions.push(positions.lastElement()+offset);
		}
		return positions;
	}
}
