/*
 * Builds and holds an in-memory tree of news sections (main sections, each with sub-sections) from
 * section rows, which are either loaded from SectionTable or passed in. It also tracks the current
 * section and tells a single listener, on the main thread, when that section changes. initSections
 * must run first: it fills mMainSectionList, sets showHomePage and homePageTitle from "menu" rows,
 * and picks mCurrentSection. The lookups, the default-section choice and the load methods then
 * read that static list. Each section's ad settings fall back to app-wide prefs, and each
 * sub-section's fall back to its parent's; initHomePageSections writes icon URLs from the tree
 * back into section rows and saves them.
 */
package com.calvabex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.alertbar.BreakingNewsAlertBar;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.database.SectionTable.Section;
import com.calvabex.network.NetworkHelper;
import com.calvabex.timeline.TimeLine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * All state is static, so there is one section tree per process, and no method synchronizes access
 * to it.
 */
public class SectionHandler {
	/**
	 * Set to true by initSections whenever it meets a "menu" row at either level; nothing here
	 * sets it back to false, so a later initSections without a menu row keeps it true.
	 */
	private static boolean showHomePage = false;
	/**
	 * Only a main-level "menu" row sets this title, so it can stay null while showHomePage is true
	 * if the only menu row is a sub-row.
	 */
	private static String homePageTitle;

	public static boolean showHomePage() {
		return showHomePage;
	}

	/**
	 * Currently gives exactly the same answer as showHomePage().
	 */
	public static boolean canShowHomePage() {
		return showHomePage();
	}

	public static String getHomePageTitle() {
		return homePageTitle;
	}

	/**
	 * Row atype strings map onto these values in initSections; SAVED, SEARCH_RESULTS,
	 * BREAKING_NEWS, PUSH_STORY, TIMELINE and EXTERNAL are never produced from an atype there.
	 */
	public static enum SectionType {
		UNKNOWN, 
		LIST, 
		LIVEAUDIO, 
		SAVED, 
		ISAY,
		WEBKIT, 
		SEARCH_RESULTS, 
		BREAKING_NEWS,
		PUSH_STORY,
		BARON_WEATHER,
		TIMELINE,
		EXTERNAL,
		NATIVE_WEATHER,
		WSI_WEATHER,
		WSI_TRAFFIC,
		VIDEO_CHAT,
		MY_HOME,
		HOME_PAGE,
		VIDEO,
		APP;

		/** The int stored in NewsSection.mSectionType: ordinal + 1 (2 list, 3 live audio ... 16 video chat, 17 my home, 18 home page, 19 video, 20 app). */
		public final int code = ordinal() + 1;
	}
	
	public static class NewsSection implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Fixed negative ids keep these special sections apart from database ids; getSection(long)
		 * routes BREAKING_NEWS_SECTION_ID to the alert bar.
		 */
		public static final int SEARCH_SECTION_ID = -99;
		public static final int BREAKING_NEWS_SECTION_ID = -98;
		public static  int PUSH_STORY_SECTION_ID = -97;
		/**
		 * Counter for ids given to external sections, counting downward from here across every
		 * initSections call.
		 */
		private static int lastAllocatedSectionId = -88;

		public int mSectionId;
		public String mLabel;
		public String mAType;
		public String mUrl;
		public String mParentLabel;
		public int mSectionType = SectionType.UNKNOWN.code;
		public int mParentId;
		public String mSearchTerm = null;
		/**
		 * initSections gives every main section that survives it a non-null list, empty when it
		 * has no included children; sub-sections keep null.
		 */
		public List<NewsSection> mSubSectionList = null;
		public int mInlineAdFrequency;
		public String mProductCode;
		public String mBannerAdJson;
		public String mInterstitialAdJson;
		public String mDfpBannerAd;
		public String mDfpFullPageAdPortrait;
		public String mDfpFullPageAdLandscape;		
		public String mPrerollAdUrl;
		public String mIconUrl;
		public boolean mUseFeatureStory;
		
		/**
		 * Post-decrement returns the current value and then lowers it, so successive calls give
		 * -88, -89, -90 and so on.
		 */
		private static int getNextSectionId() {
			return lastAllocatedSectionId--;
		}
		
		/**
		 * Shows the parent in brackets for sub-sections, e.g. parent "News" and label "Local" give
		 * "[News] Local"; main sections show the bare label.
		 */
		public String toString() {
			if (mParentLabel == null) {
				return mLabel;
			} else {
				return "[" + mParentLabel + "] " + mLabel;
			}
		}
		
		/**
		 * Overloads equals with a NewsSection parameter and does not override Object.equals, so
		 * collection methods such as contains still compare by identity; a null argument throws
		 * NullPointerException.
		 */
		public boolean equals(NewsSection section) {
			return this.mSectionId == section.mSectionId;
		}
	}

	public interface OnSectionChangeListener {
		public void onSectionChanged(NewsSection section, boolean force);
	}

	/**
	 * Only one listener is kept; setting a new one replaces the old, and null turns notifications
	 * off.
	 */
	private static OnSectionChangeListener mOnSectionChangeListener;

	/**
	 * Null until initSections runs; most readers that call size() on it then throw inside their
	 * try blocks and return null or false.
	 */
	protected static List<NewsSection> mMainSectionList;
	protected static NewsSection mCurrentSection;

	public static List<NewsSection> getSectionList() {
		return mMainSectionList;
	}

	/** The list sections that have a feed, each main section before its subsections (home page, My Home, timeline). */
	public static List<NewsSection> getListSectionsWithFeed() {
		// Only sections whose type code is LIST and whose URL is non-empty are collected, so home
		// page, My Home and timeline sections, which have other codes, never appear.
		List<NewsSection> sections = new ArrayList<>();
		if (mMainSectionList != null) {
			for (NewsSection mainSection : mMainSectionList) {
				addIfListWithFeed(sections, mainSection);
				if (mainSection.mSubSectionList != null) {
					for (NewsSection subSection : mainSection.mSubSectionList) {
						addIfListWithFeed(sections, subSection);
					}
				}
			}
		}
		return sections;
	}

	private static void addIfListWithFeed(List<NewsSection> sections, NewsSection section) {
		// TextUtils.isEmpty treats null and "" alike; a LIST section gets a null URL from
		// getSectionUrl unless its parser is the RSS one.
		if (section.mSectionType == SectionType.LIST.code && !TextUtils.isEmpty(section.mUrl)) {
			sections.add(section);
		}
	}

	public static void setOnSectionChangeListener(OnSectionChangeListener listener) {
		mOnSectionChangeListener = listener;
	}

	/**
	 * Returns false when the database gives no rows or when any exception is thrown; by then
	 * mMainSectionList has already been replaced and may hold only part of the tree.
	 */
	public static boolean initSections(Context context, List<Section> fullSectionList) {
		boolean loadFromDatabase = (fullSectionList == null);
		
		// The app-wide ad defaults are read once here and reused for every section in both passes.
		ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);		
		boolean useDfpAds = appPrefs.useDfpAds();
		
		String defaultDfpBannerAd = appPrefs.getDfpBannerAd();
		String defaultBannerAdJson = appPrefs.getBannerAds();
		String defaultInterstitialAdJson = appPrefs.getInterstitialAds();
		String defaultDfpFullPageAdLandscape = appPrefs.getDfpFullPageAdLandscape();
		String defaultDfpFullPageAdPortrait = appPrefs.getDfpFullPageAdPortrait();
		String defaultPrerollAdUrl = appPrefs.getPrerollAdUrl();

		try {		
			boolean isTablet = false;
			if (!MFApp.isPhone()) {
				isTablet = true;
			}

			// The old tree is dropped at once, so readers see an empty list that fills as this
			// method runs.
			mMainSectionList = new Vector<NewsSection>(0);


			List<Section> completeSectionList;	
			if (loadFromDatabase) {
				SectionTable sectionTable = new SectionTable();
				// order is quoted because it is an SQL keyword used here as a column name, so rows
				// come back in display order.
				completeSectionList = sectionTable.getSectionList(-1, "\"order\"");
				if (completeSectionList == null) {
					return false;					
				}				
			} else {
				completeSectionList = fullSectionList;
			}
			
			// The timeline, when present, always comes first, so getDefaultSection(true) picks it
			// ahead of any database section.
			NewsSection timelineSection = TimeLine.getTimelineSection(context);
			if (timelineSection != null) {
				mMainSectionList.add(timelineSection);
			}

			for (int i=0; i<completeSectionList.size(); i++) {
				Section dbSection = completeSectionList.get(i);

				// Rows with a positive parent id are sub-sections and are handled in the second
				// pass; rows with zero or negative parent ids count as main sections.
				if (dbSection.getParentId() > 0) {
					continue;
				}

				if (dbSection.canInclude(isTablet) == false) {
					continue;
				}

				// A null atype throws here, which makes the whole method return false.
				String atype = dbSection.getSectionAType();
				SectionType sectionType = SectionType.UNKNOWN;
				if (atype.equalsIgnoreCase("isay")) {
					sectionType = SectionType.ISAY;
				} else if (atype.equalsIgnoreCase("webkit")) {
					sectionType = SectionType.WEBKIT;
				} else if (atype.equalsIgnoreCase("list")) {				
					sectionType = SectionType.LIST;
				} else if (atype.equalsIgnoreCase("liveaudio")) {	
					sectionType = SectionType.LIVEAUDIO;
				} else if (atype.equalsIgnoreCase("sybemex")) {								
					sectionType = SectionType.BARON_WEATHER;
				} else if (atype.equalsIgnoreCase("wsiweather")) {								
					sectionType = SectionType.WSI_WEATHER;
				} else if (atype.equalsIgnoreCase("wsitraffic")) {								
					sectionType = SectionType.WSI_TRAFFIC;
				} else if (atype.equalsIgnoreCase("nativeweather")) {								
					sectionType = SectionType.NATIVE_WEATHER;
				} else if (atype.equalsIgnoreCase("videochat")) {								
					sectionType = SectionType.VIDEO_CHAT;
				} else if (atype.equalsIgnoreCase("myhome")) {
					sectionType = SectionType.MY_HOME;
				} else if (atype.equalsIgnoreCase("homepage")) {
					sectionType = SectionType.HOME_PAGE;
				} else if (atype.equalsIgnoreCase("video")) {
					sectionType = SectionType.VIDEO;
				} else if (atype.equalsIgnoreCase("app")) {
					sectionType = SectionType.APP;
				} else {
					// A "menu" row is not a section; it only enables the home page, and with
					// several menu rows the last label becomes the title.
					if (atype.equalsIgnoreCase("menu")) {						
						homePageTitle = dbSection.getSectionLabel();
						showHomePage = true;
					}
					continue;
				}

				NewsSection section = new NewsSection();
				section.mSectionId = dbSection.getSectionId();
				section.mLabel = dbSection.getSectionLabel();
				section.mParentLabel = null;
				section.mAType = dbSection.getSectionAType();
				section.mSectionType = sectionType.code;
				section.mUrl = getSectionUrl(dbSection, sectionType);
				section.mProductCode = dbSection.getProductCode();
				section.mUseFeatureStory = dbSection.getUseFeatureStory();				
				section.mInlineAdFrequency = dbSection.getInlineAdFrequency();

				// When DFP ads are off, all five ad fields stay null; the preroll URL below is
				// still filled either way.
				if (useDfpAds) {
					section.mBannerAdJson = dbSection.getBannerAds();
					if (TextUtils.isEmpty(section.mBannerAdJson)) {
						section.mBannerAdJson = defaultBannerAdJson;
					}

					section.mInterstitialAdJson = dbSection.getInterstitialAds();
					if (TextUtils.isEmpty(section.mInterstitialAdJson)) {
						section.mInterstitialAdJson = defaultInterstitialAdJson;
					}

					section.mDfpBannerAd = dbSection.getDfpBannerAd();
					if (section.mDfpBannerAd == null || section.mDfpBannerAd.length() == 0) {
						section.mDfpBannerAd = defaultDfpBannerAd;
					}

					section.mDfpFullPageAdPortrait = dbSection.getDfpFullPageAdPortrait();
					if (TextUtils.isEmpty(section.mDfpFullPageAdPortrait)) {
						section.mDfpFullPageAdPortrait = defaultDfpFullPageAdPortrait;
					}

					section.mDfpFullPageAdLandscape = dbSection.getDfpFullPageAdLandscape();
					if (TextUtils.isEmpty(section.mDfpFullPageAdLandscape)) {
						section.mDfpFullPageAdLandscape = defaultDfpFullPageAdLandscape;
					}
				}
				
				section.mPrerollAdUrl = dbSection.getPrerollAdUrl();
				section.mIconUrl = dbSection.getIconUrl();

				// Depends on row order: a menu row that comes after this section has not set
				// showHomePage yet, so this section gets no generated icon.
				if (showHomePage && TextUtils.isEmpty(section.mIconUrl) && !(context instanceof SectionFrontActivity)) {					
					section.mIconUrl = NetworkHelper.getSectionImage(context, section, false);
				}

				// The preroll fallback runs whether or not DFP ads are on.
				if (section.mPrerollAdUrl == null || section.mPrerollAdUrl.length() == 0) {
					section.mPrerollAdUrl = defaultPrerollAdUrl;
				}

				mMainSectionList.add(section);
			}

			// External sections are appended after the database sections, are forced to EXTERNAL
			// type, and get fresh ids from the downward counter, so ids differ between calls.
			NewsSection[] externalSections = MFApp.createSections();
			if (externalSections != null) {
				for (NewsSection externalSection : externalSections) {
					externalSection.mSectionType = SectionType.EXTERNAL.code;
					externalSection.mSectionId = NewsSection.getNextSectionId();
					mMainSectionList.add(externalSection);
				}
			}

			// count is lowered whenever a main section is removed, so the loop bound follows the
			// shrinking list.
			int count = mMainSectionList.size();
			for (int i=0; i<count; i++) {
				// Get parent information for sub-sections
				String mainLabel = mMainSectionList.get(i).mLabel;
				// Each parent value resolved here, its own or else the app default, becomes the
				// fallback for its sub-sections below.
				String mainAdBannerJson = mMainSectionList.get(i).mBannerAdJson;
				if (mainAdBannerJson == null || mainAdBannerJson.length() == 0) {
					mainAdBannerJson = defaultBannerAdJson;
				}

				String mainAdInterstitialJson = mMainSectionList.get(i).mInterstitialAdJson;
				if (mainAdInterstitialJson == null || mainAdInterstitialJson.length() == 0) {
					mainAdInterstitialJson = defaultInterstitialAdJson;
				}

				String mainAdDfpBanner = mMainSectionList.get(i).mDfpBannerAd;
				if (mainAdDfpBanner == null || mainAdDfpBanner.length() == 0) {
					mainAdDfpBanner = defaultDfpBannerAd;
				}

				String mainAdDfpFullPagePortrait = mMainSectionList.get(i).mDfpFullPageAdPortrait;
				String mainAdDfpFullPageLandscape = mMainSectionList.get(i).mDfpFullPageAdLandscape;

				if (mainAdDfpFullPagePortrait == null || mainAdDfpFullPagePortrait.length() == 0) {
					mainAdDfpFullPagePortrait = defaultDfpFullPageAdPortrait;
				}

				if (mainAdDfpFullPageLandscape == null || mainAdDfpFullPageLandscape.length() == 0) {
					mainAdDfpFullPageLandscape = defaultDfpFullPageAdLandscape;
				}

				String mainPrerollAdUrl = mMainSectionList.get(i).mPrerollAdUrl;
				if (mainPrerollAdUrl == null || mainPrerollAdUrl.length() == 0) {
					mainPrerollAdUrl = defaultPrerollAdUrl;
				}


				// A new list per main section means parents never share sub-section lists.
				List<NewsSection> sectionSubList = new Vector<NewsSection>(0);
				int mainParentID = mMainSectionList.get(i).mSectionId;

				// foundSubSection is set when any row names this parent, even an excluded one;
				// subSectionIncluded is set only when a child actually makes it into the list.
				boolean foundSubSection = false;
				boolean subSectionIncluded = false;
				// Every row is scanned again for each main section, so the cost grows with main
				// sections times rows.
				for (int j=0; j<completeSectionList.size(); j++) {
					Section dbSubSection = completeSectionList.get(j);
					int parentID = dbSubSection.getParentId();

					if (parentID == mainParentID) {
						foundSubSection = true;
						// An excluded child still counts as found, so a parent whose children are
						// all excluded is removed below.
						if (dbSubSection.canInclude(isTablet) == false) {
							continue;
						}

						String atype = dbSubSection.getSectionAType();
						SectionType sectionType = SectionType.UNKNOWN;
						if (atype.equalsIgnoreCase("isay")) {
							sectionType = SectionType.ISAY;
						} else if (atype.equalsIgnoreCase("webkit")) {
							sectionType = SectionType.WEBKIT;
						} else if (atype.equalsIgnoreCase("list")) {				
							sectionType = SectionType.LIST;
						} else if (atype.equalsIgnoreCase("liveaudio")) {	
							sectionType = SectionType.LIVEAUDIO;
						} else if (atype.equalsIgnoreCase("sybemex")) {								
							sectionType = SectionType.BARON_WEATHER;
						} else if (atype.equalsIgnoreCase("wsiweather")) {								
							sectionType = SectionType.WSI_WEATHER;
						} else if (atype.equalsIgnoreCase("wsitraffic")) {								
							sectionType = SectionType.WSI_TRAFFIC;						
						} else if (atype.equalsIgnoreCase("nativeweather")) {								
							sectionType = SectionType.NATIVE_WEATHER;
						} else if (atype.equalsIgnoreCase("videochat")) {								
							sectionType = SectionType.VIDEO_CHAT;
						} else if (atype.equalsIgnoreCase("myhome")) {
							sectionType = SectionType.MY_HOME;
						} else if (atype.equalsIgnoreCase("homepage")) {
							sectionType = SectionType.HOME_PAGE;
						} else if (atype.equalsIgnoreCase("video")) {
							sectionType = SectionType.VIDEO;
						} else if (atype.equalsIgnoreCase("app")) {
							sectionType = SectionType.APP;
						} else {
							// At this level a menu row turns on the home page flag but leaves
							// homePageTitle unchanged.
							if (atype.equalsIgnoreCase("menu")) {						
								showHomePage = true;
							}

							continue;
						}

						subSectionIncluded = true;

						NewsSection section = new NewsSection();
						section.mSectionId = dbSubSection.getSectionId();
						section.mLabel = dbSubSection.getSectionLabel();
						// The parent label is copied so toString can show "[parent] label" without
						// a lookup.
						section.mParentLabel = mainLabel;
						section.mParentId = mainParentID;
						section.mSectionType = sectionType.code;

						// Sub-sections fall back to the parent's resolved ad values, which already
						// include the app defaults.
						if (useDfpAds) {
							section.mBannerAdJson = dbSubSection.getBannerAds();
							if (TextUtils.isEmpty(section.mBannerAdJson)) {
								section.mBannerAdJson = mainAdBannerJson;
							}

							section.mInterstitialAdJson = dbSubSection.getInterstitialAds();
							if (TextUtils.isEmpty(section.mInterstitialAdJson)) {
								section.mInterstitialAdJson = mainAdInterstitialJson;
							}

							String dfpBannerAd = dbSubSection.getDfpBannerAd();
							if (dfpBannerAd == null || dfpBannerAd.length() == 0) {
								section.mDfpBannerAd = mainAdDfpBanner;
							} else {
								section.mDfpBannerAd = dbSubSection.getDfpBannerAd();
							}

							String dfpFullPagePortrait = dbSubSection.getDfpFullPageAdPortrait();
							if (TextUtils.isEmpty(dfpFullPagePortrait)) {
								section.mDfpFullPageAdPortrait = mainAdDfpFullPagePortrait;
							} else {
								section.mDfpFullPageAdPortrait = dfpFullPagePortrait;
							}

							String dfpFullPageLandscape = dbSubSection.getDfpFullPageAdLandscape();
							if (TextUtils.isEmpty(dfpFullPageLandscape)) {
								section.mDfpFullPageAdLandscape = mainAdDfpFullPageLandscape;
							} else {
								section.mDfpFullPageAdLandscape = dfpFullPageLandscape;
							}
						}
						
						section.mPrerollAdUrl = dbSubSection.getPrerollAdUrl();
						section.mIconUrl = dbSubSection.getIconUrl();
						
						if (section.mPrerollAdUrl == null || section.mPrerollAdUrl.length() == 0) {
							section.mPrerollAdUrl = mainPrerollAdUrl;
						}

						section.mAType = dbSubSection.getSectionAType();
						section.mUrl = getSectionUrl(dbSubSection, sectionType);
						section.mProductCode = dbSubSection.getProductCode();
						section.mUseFeatureStory = dbSubSection.getUseFeatureStory();
						section.mInlineAdFrequency = dbSubSection.getInlineAdFrequency();
						
						// Unlike the main-level check, which tests the context type, sub-section
						// icons are generated only when this runs off the main thread.
						if (Looper.myLooper() != Looper.getMainLooper()) {							
							if (showHomePage == true && TextUtils.isEmpty(section.mIconUrl)) {
								section.mIconUrl = NetworkHelper.getSectionImage(context, section, false);
							}
						}

						sectionSubList.add(section);
					}
				}

				// Example: a parent at index 2 whose two child rows are both excluded is removed,
				// i goes back to 1 and then forward to 2, so the next parent, now at index 2, is
				// not skipped.
				if (foundSubSection == true && subSectionIncluded == false) {
					// delete parent section if none of its sub-sections are included in the current section list
					mMainSectionList.remove(i);
					i--;
					count--;
				} else {
					// Parents with no child rows at all keep an empty list, not null, which
					// initHomePageSections and the radio lookups rely on.
					mMainSectionList.get(i).mSubSectionList = sectionSubList;
				}
			}

			// Picked without timeline, so a timeline section never becomes current here.
			mCurrentSection = getDefaultSection();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Gives the row's source URI for the listed types; any other type gets one only when its
	 * parser is "whiz_rss_stories", and otherwise null.
	 */
	private static String getSectionUrl(final Section section, final SectionType sectionType) {
		String sourceUrl = null;
		if (sectionType == SectionType.WEBKIT || sectionType == SectionType.BARON_WEATHER || 
				sectionType == SectionType.WSI_WEATHER ||  sectionType == SectionType.WSI_TRAFFIC || 
				sectionType == SectionType.NATIVE_WEATHER || sectionType == SectionType.LIVEAUDIO 
				|| sectionType == SectionType.VIDEO_CHAT || sectionType == SectionType.VIDEO || sectionType == SectionType.APP) {
			sourceUrl = section.getSourceUri();
		} else {
			String parser = section.getParserType();
			if (parser != null && parser.equals("whiz_rss_stories")) {
				sourceUrl = section.getSourceUri();
			}
		}
		
		return sourceUrl;
	}
	
	/**
	 * Does nothing unless initSections has set showHomePage; it has no try block and reads
	 * mMainSectionList and every mSubSectionList without null checks, so initSections must have
	 * run first.
	 */
	public static void initHomePageSections(final Context context, List<Section> sectionList) {
		if (showHomePage == true) {
			Vector<Section> sections = new Vector<Section>();
			for (int i = 0; i < sectionList.size(); i++) {
				Section section = sectionList.get(i);

				// For a parent with sub-sections only the children are compared, never the parent
				// itself, and the inner break leaves only the k loop, so the j loop goes on.
				for (int j = 0; j < mMainSectionList.size(); j++) {
					int sub_section_id = section.getSectionId();
					int main_section_id = mMainSectionList.get(j).mSectionId;

					// For a childless main section a match ends the search over main sections.
					if (mMainSectionList.get(j).mSubSectionList.size() == 0) {
						if (sub_section_id == main_section_id) {
							section.setIconUrl(mMainSectionList.get(j).mIconUrl);
							break;
						}
					} else {
						List<NewsSection> listSubSections = mMainSectionList.get(j).mSubSectionList;
						for (int k = 0; k < listSubSections.size(); k++) {							
							if (section.getSectionId() == listSubSections.get(k).mSectionId) {
								section.setIconUrl(listSubSections.get(k).mIconUrl);
								break;
							}
						}
					}
				}

				// Every row is kept, matched or not; rows with no match keep the icon URL they
				// already had.
				sections.add(section);
			}

			// Writes every row back, with its copied icon URL, through Database.saveSections.
			Database.saveSections(context, sections, -1);
		}
	}
	
	/**
	 * Timeline may be chosen as the default here, but its contents are not fetched by this method,
	 * nor anything when there is no default section.
	 */
	public static void downloadFirstSectionContentIfNotTimeline(final Context context) {
		NewsSection section = SectionHandler.getDefaultSection(true);
		if (section != null && section.mSectionType != SectionType.TIMELINE.code) {
			NetworkHelper.getSectionContents(context, section, false);
		}
	}
	
	public static NewsSection getDefaultSection() {
		return getDefaultSection(false);
	}
	
	/**
	 * LIST, LIVEAUDIO and VIDEO_CHAT sections always qualify; TIMELINE qualifies only when the
	 * flag is set.
	 */
	private static boolean canLoadAsDefaultSection(NewsSection section, boolean loadDefaultAsTimeline) {
		if ((section.mSectionType == SectionType.LIST.code || section.mSectionType == SectionType.LIVEAUDIO.code || 
				section.mSectionType == SectionType.VIDEO_CHAT.code) ||
				(loadDefaultAsTimeline && section.mSectionType == SectionType.TIMELINE.code)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Example: with mains [Timeline, News(LIST) with subs Video(VIDEO), Local(LIST)] and the flag
	 * false, News is chosen, Video is skipped and Local is returned; with the flag true, Timeline,
	 * which has an empty sub-list, is returned.
	 */
	public static NewsSection getDefaultSection(boolean loadDefaultAsTimeline) {
		NewsSection section = null;
		try {
			int count = mMainSectionList.size();
			for (int i=0; i<count; i++) {
				section = mMainSectionList.get(i);
				if (canLoadAsDefaultSection(section, loadDefaultAsTimeline)) {
					break;
				}
			}

			// Without a match the last main section is used
			if (section != null) {
				// A childless main section is returned as it is, even if it was only the last one
				// reached without a match.
				if (section.mSubSectionList == null || section.mSubSectionList.size() == 0) {
					return section;
				}

				List<NewsSection> subSectionList = section.mSubSectionList;
				int subCount = subSectionList.size();
				boolean found = false;
				for (int j=0; j<subCount; j++) {
					section = subSectionList.get(j);
					if (canLoadAsDefaultSection(section, loadDefaultAsTimeline)) {
						found = true;
						break;
					}
				}

				// An eligible parent whose children are all ineligible gives null rather than the
				// parent itself.
				if (found == true){
					return section;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Also reached for an empty or uninitialized list, since the exception from a null list is
		// caught.
		return null;
	}

	/**
	 * The long id is compared with int ids by widening; the first match wins, checking each main
	 * section before its children.
	 */
	public static NewsSection getSection(long sectionId) {
		try {
			// This section lives in the alert bar, not in the main list.
			if (sectionId == NewsSection.BREAKING_NEWS_SECTION_ID) {
				return BreakingNewsAlertBar.getSection();
			} else {
				int mainCount = mMainSectionList.size();
				for (int i=0; i<mainCount; i++) {
					if (mMainSectionList.get(i).mSectionId == sectionId) {
						return mMainSectionList.get(i);
					}

					List<NewsSection> subSectionList = mMainSectionList.get(i).mSubSectionList;

					if (subSectionList != null) {
						int subCount = subSectionList.size();
						for (int j=0; j<subCount; j++) {
							if (subSectionList.get(j).mSectionId == sectionId) {
								return subSectionList.get(j);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;		
	}

	/**
	 * The label is matched ignoring case; a null argument matches nothing, and a section with a
	 * null label throws, which ends the search with null.
	 */
	public static NewsSection getSection(String label) {
		try {
			int mainCount = mMainSectionList.size();
			for (int i=0; i<mainCount; i++) {
				if (mMainSectionList.get(i).mLabel.equalsIgnoreCase(label)) {
					return mMainSectionList.get(i);
				}

				List<NewsSection> subSectionList = mMainSectionList.get(i).mSubSectionList;
				if (subSectionList != null) {
					int subCount = subSectionList.size();
					for (int j=0; j<subCount; j++) {
						if (subSectionList.get(j).mLabel.equalsIgnoreCase(label)) {
							return subSectionList.get(j);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;		
	}
	
	/**
	 * Matches on the raw atype string rather than the type code, so any atype can be looked up; a
	 * null mAType ends the search with null.
	 */
	public static NewsSection getLiveAudioSection(String aType) {
		try {
			int mainCount = mMainSectionList.size();
			for (int i=0; i<mainCount; i++) {
				if (mMainSectionList.get(i).mAType.equalsIgnoreCase(aType)) {
					return mMainSectionList.get(i);
				}

				List<NewsSection> subSectionList = mMainSectionList.get(i).mSubSectionList;
				if (subSectionList != null) {
					int subCount = subSectionList.size();
					for (int j=0; j<subCount; j++) {
						if (subSectionList.get(j).mAType.equalsIgnoreCase(aType)) {
							return subSectionList.get(j);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;		
	}

	/** All main sections followed, for each, by its sub-sections. */
	private static List<NewsSection> getAllSections() {
		List<NewsSection> all = new ArrayList<>();
		if (mMainSectionList != null) {
			for (NewsSection mainSection : mMainSectionList) {
				all.add(mainSection);
				if (mainSection.mSubSectionList != null) {
					all.addAll(mainSection.mSubSectionList);
				}
			}
		}
		return all;
	}

	/** The first section whose mSectionType is the given code, searching each main section before its sub-sections. */
	public static NewsSection findSectionByType(int sectionType) {
		for (NewsSection section : getAllSections()) {
			if (section.mSectionType == sectionType) {
				return section;
			}
		}
		return null;
	}

	/**
	 * Returns the first LIST section, which may be a sub-section, or null.
	 */
	public static NewsSection getFirstListSection() {
		return findSectionByType(SectionType.LIST.code);
	}

	/**
	 * Collects every live audio section in tree order, both main sections and sub-sections.
	 */
	public static ArrayList<NewsSection> getLiveAudioSections() {
		ArrayList<NewsSection> sections = new ArrayList<>();
		for (NewsSection section : getAllSections()) {
			if (section.mSectionType == SectionType.LIVEAUDIO.code) {
				sections.add(section);
			}
		}
		return sections;
	}

	/** The URLs of all webkit sections. */
	public static List<String> getAllWebkitUrls() {
		List<String> urls = new ArrayList<>();
		for (NewsSection section : getAllSections()) {
			// Webkit sections with a null or empty URL are left out.
			if (section.mSectionType == SectionType.WEBKIT.code && !TextUtils.isEmpty(section.mUrl)) {
				urls.add(section.mUrl);
			}
		}
		return urls;
	}

	/**
	 * The current section is set immediately. The listener then runs on the main thread, posted
	 * after the caller's work, since it shows the section's views.
	 */
	public static void loadSection(final NewsSection section, final boolean force) {
		// The current section changes even when no listener is set.
		mCurrentSection = section;

		if (mOnSectionChangeListener != null) {			
			// Posting to the main looper defers the call even on the main thread; the lambda reads
			// the listener field when it runs, so a listener set in the meantime receives the
			// call.
			new Handler(Looper.getMainLooper()).post(() -> mOnSectionChangeListener.onSectionChanged(section, force));
		}
	}

	/**
	 * When no section qualifies, the current section becomes null and null is passed to the
	 * listener.
	 */
	public static void loadDefaultSection(final boolean force) {
		mCurrentSection = getDefaultSection(true);
		loadSection(mCurrentSection, force);				
	}

	/**
	 * A main LIVEAUDIO section is checked before its children; iterating mSubSectionList assumes
	 * initSections gave every main a list, and any exception yields false.
	 */
	public static boolean hasRadioSection() {
		NewsSection radioSection = null;

		try {
			for (NewsSection mainSection : mMainSectionList) {
				if (mainSection.mSectionType == SectionType.LIVEAUDIO.code) {
					radioSection = mainSection;
					break;
				}

				for (NewsSection subSection : mainSection.mSubSectionList) {
					if (subSection.mSectionType == SectionType.LIVEAUDIO.code) {
						radioSection = subSection;
						break;
					}
				}

				if (radioSection != null) {
					break;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (radioSection != null) {
			return true;
		}

		return false;
	}
	
	/**
	 * Runs the same search as hasRadioSection and loads the first match without force; when none
	 * is found, the current section is left as it was.
	 */
	public static void loadRadioSection() {			
		NewsSection radioSection = null;

		try {
			for (NewsSection mainSection : mMainSectionList) {
				if (mainSection.mSectionType == SectionType.LIVEAUDIO.code) {
					radioSection = mainSection;
					break;
				}

				for (NewsSection subSection : mainSection.mSubSectionList) {
					if (subSection.mSectionType == SectionType.LIVEAUDIO.code) {
						radioSection = subSection;
						break;
					}
				}

				if (radioSection != null) {
					break;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (radioSection != null) {
			mCurrentSection = radioSection;
			loadSection(mCurrentSection, false);
		}
	}

	/**
	 * Passes the current section as it is, null included.
	 */
	public static void reloadCurrentSection(final boolean force) {
		loadSection(mCurrentSection, force);
	}

	public static NewsSection getCurrentSection() {
		return mCurrentSection;
	}

	/**
	 * Always forces the reload; the assignment here is repeated inside loadSection.
	 */
	public static void setCurrentSection(NewsSection section) {
		mCurrentSection = section;
		loadSection(mCurrentSection, true);
	}

	/**
	 * Loads without force; an unknown id changes nothing and notifies nobody, and unlike
	 * getSection(long) the breaking news id gets no special handling.
	 */
	public static void setCurrentSection(long sectionId) {
		try {
			int mainCount = mMainSectionList.size();
			for (int i=0; i<mainCount; i++) {
				if (mMainSectionList.get(i).mSectionId == sectionId) {
					mCurrentSection = mMainSectionList.get(i);
					loadSection(mCurrentSection, false);
					return;
				}

				List<NewsSection> subSectionList = mMainSectionList.get(i).mSubSectionList;
				if (subSectionList != null) {
					int subCount = subSectionList.size();
					for (int j=0; j<subCount; j++) {
						if (subSectionList.get(j).mSectionId == sectionId) {
							mCurrentSection = subSectionList.get(j);
							loadSection(mCurrentSection, false);
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
