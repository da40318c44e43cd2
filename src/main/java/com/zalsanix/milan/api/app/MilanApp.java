package com.zalsanix.milan.api.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.PromoProvider;
import com.zalsanix.milan.api.taskrunners.MilanLocationCacheCleaner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

// Based on MilanApp class we can always use Globals for initial loading data and longStanding containers
// that can be accessed across multiple screens without having to pass results to each screen
public class MilanApp extends Application {

	/**
	 * These are filled from string resources in onCreate. A missing resource leaves the default
	 * value: null or false.
	 */
	private String _api_url;
	private String _milan_user_name;
	private String _milan_password;
	private String _campaign_id;
	private String _banner_target;
	private String _gcm_sender_id;
	private String _currentLocale;
	
	protected boolean _hideTopTenCategory;
	
	private boolean _loadingForFeatured = false;
	private boolean _loadingForEvents = false;
	private boolean _loadingForGuide = false;
	private boolean _loadingForLocationsNear = false;
	private boolean _loadingForOffersNear = false;
	private boolean _usesOfferCategories = false;
	private boolean _usesSuperMarketListItems = false;
	
	
	public static final String COUPON_BOOK_SORT_STORE = "sort_store";
	public static final String COUPON_BOOK_SORT_CATEGORY = "sort_categories";
	public static final String COUPON_BOOK_SECTION_SORT = "coupon_book_sorter";
	public static final String COUPON_BOOK_SECTION_SORT_TYPE = "section_sort_type";
	public static final String MILAN_OFFERS_SEARCH_KEYWORD = "milan_search_keyword";
	public static final String MILAN_SEARCH_PREFRENCES = "milan_search_pref";

	private boolean isInitialized;
	private boolean _useJSON;
	private boolean _isDebugMode;
	
	private Class<?> homeActivityClass;
	private Class<?> locationSelectClass;
	private Class<?> startupActivityClass;
	
	private static MilanApp instance;
	
	/**
	 * This returns null until onCreate has run.
	 */
	public static MilanApp getInstance() {
		return instance;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// This is assigned first so code reached from onCreate and initialize can call
			// getInstance().
			instance = this;
		       
            // Tries to locate the HomeClass Class. If this class is not found
            // it will throw an error message in the debug log
           try {
        	   // If the class is missing, homeActivityClass stays null until a subclass calls
        	   // setHomeActivityClass.
        	   homeActivityClass = Class.forName("com.zalsanix.milan.ui.activity.lists.CategoryListActivity");
        	} catch (ClassNotFoundException e) {
        		// Using this error message to alert developer
        		Log.e("MilanApp", "No CategoryListActivity class was found. "+ 
                      "Please include a Activity class by using: setHomeActivityClass(Class<?> obj) from your class inheriting MilanApp.");
           }
            
            // Unlike the home class, a miss here jumps to the outer catch. Every resource read
            // below is then skipped, but initialize() still runs.
            locationSelectClass = Class.forName("com.zalsanix.milan.ui.activity.radius.LocationSelectActivity");
            startupActivityClass = Class.forName("com.zalsanix.milan.ui.activity.splash.StartupScreenActivity");
			// Resources are looked up by name in the host app's R$string, so each missing key
			// throws and is caught singly.
			Class<?> s = Class.forName(getPackageName() + ".R$string");
			// This must be read before the credential, campaign, banner and URL lookups, because
			// it picks their _dbg keys.
			try {
				// This is an exception safe way to obtain this field
				_isDebugMode =  this.getString(ResourceUtils.getResourceByName(s, "is_debug")).contentEquals("true");
			} catch (Exception e) {
			}
			try {
				// This is an exception safe way to obtain this field
				_useJSON = this.getString(ResourceUtils.getResourceByName(s, "use_json")).contentEquals("true");
			} catch (Exception e) {
				_useJSON = false;
			}
			try {
				// This is an exception safe way to obtain this field
				_loadingForFeatured = this.getString(ResourceUtils.getResourceByName(s, "uses_featured")).contentEquals("true");
			} catch (Exception e) {
				
			}
			try {
				// This is an exception safe way to obtain this field
				_loadingForEvents = this.getString(ResourceUtils.getResourceByName(s, "uses_events")).contentEquals("true");
			} catch (Exception e) {
				
			}
			try {
				// This is an exception safe way to obtain this field
				_loadingForGuide = this.getString(ResourceUtils.getResourceByName(s, "uses_guide")).contentEquals("true");
			} catch (Exception e) {
				
			}
			try {
				// This is an exception safe way to obtain this field
				_loadingForLocationsNear = this.getString(ResourceUtils.getResourceByName(s, "uses_locations_near")).contentEquals("true");
			} catch (Exception e) {
				
			}
			try {
				// This is an exception safe way to obtain this field
				_loadingForOffersNear = this.getString(ResourceUtils.getResourceByName(s, "uses_offers_near")).contentEquals("true");
			} catch (Exception e) {
				
			}
			// _currentLocale stays null when this resource is missing. getAppLocale needs it set.
			try {
				// This is an exception safe way to obtain this field
				_currentLocale = this.getString(ResourceUtils.getResourceByName(s, "configurable_locale"));
			} catch (Exception e) {
					
			}
			
			// In debug mode only the _dbg key is tried. A missing debug key does not fall back to
			// the release key.
			try {
				if(_isDebugMode)
					_milan_user_name = this.getString(ResourceUtils.getResourceByName(s, "configurable_login_name_dbg"));
				else 
					_milan_user_name = this.getString(ResourceUtils.getResourceByName(s, "configurable_login_name"));
			} catch (Exception e) {
				Log.e("Milan App User Retrieval", "Error: " + e.getMessage());
			}
			
			try {
				if(_isDebugMode)
					_milan_password = this.getString(ResourceUtils.getResourceByName(s, "configurable_login_password_dbg"));
				else
					_milan_password = this.getString(ResourceUtils.getResourceByName(s, "configurable_login_password"));
			} catch (Exception e) {
				Log.e("Milan App Password Retrieval", "Error: " + e.getMessage());
			}
			
			try {
				if(_isDebugMode)
					_campaign_id = this.getString(ResourceUtils.getResourceByName(s, "configurable_campaign_id_dbg"));
				else
					_campaign_id = this.getString(ResourceUtils.getResourceByName(s, "configurable_campaign_id"));
			} catch (Exception e) {
				Log.e("Milan App Campaign ID Retrieval", "Error: " + e.getMessage());
			}
			
			try {
				if(_isDebugMode)
					_banner_target = this.getString(ResourceUtils.getResourceByName(s, "configurable_banner_target_dbg"));
				else
					_banner_target = this.getString(ResourceUtils.getResourceByName(s, "configurable_banner_target"));
			} catch (Exception e) {
				Log.e("Milan App Banner Target Retrieval", "Error: " + e.getMessage());
			}
			
			
			try {
				_usesOfferCategories = this.getString(ResourceUtils.getResourceByName(s, "include_offer_categories")).contentEquals("true");
			} catch (Exception e) {
				Log.e("Milan App Uses Categories Retrieval", "Error: " + e.getMessage());
			}
			
			try {
				_usesSuperMarketListItems = this.getString(ResourceUtils.getResourceByName(s, "use_supermarket_offer_list_item")).contentEquals("true");
			} catch (Exception e) {
				Log.e("Milan App Uses Categories Retrieval", "Error: " + e.getMessage());
			}
			
			try {
				_gcm_sender_id = this.getString(ResourceUtils.getResourceByName(s, "configurable_sender_id"));
			} catch (Exception e) {
				Log.e("Milan App GCM Sender ID", "Error: " + e.getMessage());
			}
			
			try {
				if(_isDebugMode)
					_api_url = this.getString(ResourceUtils.getResourceByName(s, "app_root_url_debug"));
				else
					_api_url = this.getString(ResourceUtils.getResourceByName(s, "app_root_url_release"));
			} catch (Exception e) {
				Log.e("Milan App API URL", "Error: " + e.getMessage());
			}
			
			// This is protected, so a subclass may change it after calling super.onCreate().
			_hideTopTenCategory = false;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		// This runs even if class lookup failed, using whatever flags were read before the
		// failure.
		initialize();
	}
	
	/**
	 * Core managers are created eagerly here. Optional ones are created only when their uses_*
	 * flag is true, and deconstructInstances mirrors the same flags.
	 */
	public void initialize() {
		// get the shared application tracker instance for analytics
		EasyTracker.getInstance().setContext(this);
		
		// Persistent List data
		CategoryListManager.getInstance();
		OfferListManager.getInstance();
		LocationsListManager.getInstance();
		
		LimitedTimeOfferListManager.getInstance();
		OfferBannersManager.getInstance(this, null);
		
		// Location Lists based on Offers
		OfferLocationCacheManager.getInstance();
		
		LocationsListsCacheManager.getInstance();
		
		// Start background tasks
		MilanTaskRunnerManager.getInstance(this);
		
		// Get Device Location
		LocationLoader ll = LocationLoader.getInstance(this);
		// A persisted fixed location takes precedence, and the device location manager is then not
		// enabled here.
		if(LocationSettingsPersistor.hasFixedLocation(this)) {
			// Get the persisted values
			double lat = LocationSettingsPersistor.restoreLatitude(this);
			double lng = LocationSettingsPersistor.restoreLongitude(this);
			// Set the persisted values to Location Loader
			ll.setFixedLocation(LocationSettingsPersistor.restoreAddress(this));
			ll.setFixedLat(lat);
			ll.setFixedLng(lng);
		} else {
			ll.enableLocationManager(true);
			ll.setShouldForceUpdate(false);
		}
		if(this._loadingForFeatured) {
			CampaignPicturesManager.getInstance();
		}
		if(this._loadingForEvents) {
			NewsEventsListManager.getInstance();
		}
		if(this._loadingForGuide) {
			GuideLocationsListManager.getInstance();
		}
		
		if(this._loadingForLocationsNear) {
			LocationsNearListManager.getInstance(this);
		}
		
		if(this._loadingForOffersNear) {
			OffersNearListManager.getInstance(this);
		}
		
		Object[] offer_ids = SavedOffersPersistor.getAllIds(this).toArray();
		FavoriteOffersListManager favorites = FavoriteOffersListManager.getInstance(this, null);
		// The whole saved list is requested, from item 1 to its count. An empty list passes 0 as
		// the end.
		favorites.startLoadingFavoriteOffers(offer_ids, 1, offer_ids.length);
		
		// Load the web saved locations
		SavedLocationsListManager.getInstance(this).updateSavedLocationsFromServer();
		
		// Array of current used activities
		activeScreens = new ArrayList<WeakReference<Activity>>();
		
		// Listeners are enabled only after every manager exists, so location updates find them in
		// place.
		ll.enableLocationListeners();
		
		isInitialized = true;
		
		Log.d("Milan App Initialization", "App is Initialized");
	}
	
	/**
	 * Running tasks are cancelled before their managers are destroyed, and the task runner is
	 * destroyed only after its cancel calls.
	 */
	public void deconstructInstances() {
		// Stop running threads
		MilanTaskRunnerManager runnerManager = MilanTaskRunnerManager.getInstance(this);
		
		if(runnerManager.isLoadCategoriesRunning() ) {
			runnerManager.cancelLoadCategories();
		}
		
		if(runnerManager.isLoadingCampaignPictures()) {
			runnerManager.cancelLoadingCampaignPictures();
		}
		
		if(runnerManager.isLoadingGuideLocations()) {
			runnerManager.cancelLoadingGuideLocations();
		}
		
		if(runnerManager.isLoadingLimitedOffers()) {
			runnerManager.cancelLoadingLimitedOffers();
		}
		
		if(runnerManager.isLoadingLocationsList()) {
			runnerManager.cancelLoadingLocationsList();
		}
		
		if(runnerManager.isLoadingNewsEvents()) {
			runnerManager.cancelLoadingNewsEvents();
		}
		
		if(runnerManager.isLoadingTopTenOffers()) {
			runnerManager.cancelLoadingTopTenOffers();
		}
		
		OffersNearListManager offersNearManager = OffersNearListManager.getInstance(this);
		if(offersNearManager.isLoadingOffersNear()) 
			offersNearManager.cancelLoadingOffersNear();
		
		LocationsNearListManager locationsNearManager = LocationsNearListManager.getInstance(this);
		if(locationsNearManager.isLoadingLocations()) 
			locationsNearManager.cancelLoadingLocationsNear();
		
		// After this, getInstance() calls create fresh managers. initialize() must run again
		// before the app is used.
		CategoryListManager.destroyInstance();
		OfferListManager.destroyInstance();
		LocationsListManager.destroyInstance();
		LimitedTimeOfferListManager.destroyInstance();
		OfferBannersManager.destroyInstance();
		OfferLocationCacheManager.destroyInstance();
		LocationsListsCacheManager.destroyInstance();
		MilanTaskRunnerManager.destroyInstance();
		LocationLoader.destroyInstance();
		
		if(this._loadingForFeatured) {
			CampaignPicturesManager.destroyInstance();
		}
		if(this._loadingForEvents) {
			NewsEventsListManager.destroyInstance();
		}
		if(this._loadingForGuide) {
			GuideLocationsListManager.destroyInstance();
		}
		if(this._loadingForLocationsNear) {
			LocationsNearListManager.destroyInstance();
		}
		if(this._loadingForOffersNear) {
			OffersNearListManager.destroyInstance();
		}
		
		// This is cleared last, so getIsInitialized stays true until every instance is destroyed.
		isInitialized = false;
	}
	
	public String getBaseApiURL() {
		return _api_url;
	}
	
	public String getApiUrl() {
		// The promo host is used only when a promo is active and its host is not empty. Otherwise
		// the base URL from resources is used.
		return PromoProvider.getInstance().hasPromo() && !PromoProvider.getInstance().get_server_host().contentEquals("") ? PromoProvider.getInstance().get_server_host() : getBaseApiURL();
	}
	
	public boolean useJSON() {
		return _useJSON;
	}
	
	public String getMilanUserName() {
		return _milan_user_name;
	}
	
	public String getMilanPassword() {
		return _milan_password;
	}
	
	public String getBaseCampaignID() {
		return _campaign_id;
	}
	
	public String getCampaignId() {
		// Unlike getApiUrl, an active promo's id is used even when it is empty.
		return PromoProvider.getInstance().hasPromo() ? PromoProvider.getInstance().getId() : getBaseCampaignID();
	}
	
	public String getBannerTarget() {
		return _banner_target;
	}
	
	public boolean getUsesOfferCategories() {
		return _usesOfferCategories;
	}
	
	public boolean getUsesSuperMarketListItems() {
		return _usesSuperMarketListItems;
	}
	
	public String getGcmSenderID() {
		return _gcm_sender_id;
	}
	
	public boolean getIsInitialized() {
		return isInitialized;
	}
	
	public boolean getLoadingForFeatured() {
		return _loadingForFeatured;
	}
	public boolean getLoadingForEvents() {
		return _loadingForEvents;
	}
	public boolean getLoadingForGuide() {
		return _loadingForGuide;
	}
	public boolean getLoadingForLocationsNear() {
		return _loadingForLocationsNear;
	}
	public boolean getLoadingOffersNear() {
		return _loadingForOffersNear;
	}
	
	
	// Activities registered as currently in use, held weakly so finished screens can be freed
	private ArrayList<WeakReference<Activity>> activeScreens;
	public void addActiveActivity(Activity activity) {
		activeScreens.add(new WeakReference<Activity>(activity));
	}
	
    /**
     * This drops only cached location data. Other manager lists are kept.
     */
    @Override
    public void onLowMemory() {
		// Clear cached location data
		LocationsListsCacheManager.getInstance().removeAll();
		LocationsListManager.getInstance().destroyList();
		
    	MilanLocationCacheCleaner cleaner = new MilanLocationCacheCleaner(true);
    	cleaner.execute();
    	
        super.onLowMemory();
    }
    
	@Override
	public void onTerminate() {
		// Android does not call onTerminate on real devices, so this cleanup cannot be relied on
		// at process exit. The last screen to close may already have deconstructed the instances.
		if (isInitialized)
			deconstructInstances();
		super.onTerminate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Caches are cleared before loaders restart, so stale entries are not served. Near lists
	 * reload with a count of 10. Offers near reuses the saved search keyword, or "" when none is
	 * stored.
	 */
	public void reloadData() {
		// Reset data
		MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(this);
		LocationsListsCacheManager.getInstance().removeAll();
		OfferBannersManager.getInstance(this, null).destroyList();
		
		runner.startGetCategories(null);
		if(this._loadingForFeatured)
			runner.startLoadCampaignPictures(null);
		
		if(this._loadingForEvents)
			runner.startloadingNewsEvents(null);
		if(this._loadingForGuide)
			runner.startloadingGuideLocations(null, 0);
		if(this._loadingForLocationsNear){
			LocationsNearListManager.getInstance(this).destroyList();
			LocationsNearListManager.getInstance(this).startLoadingLocationsNear(null, 10);
		}
		if(this._loadingForOffersNear){
			OffersNearListManager.getInstance(this).destroyList();
			SharedPreferences pref = getSharedPreferences(MILAN_SEARCH_PREFRENCES, MODE_PRIVATE);
			OffersNearListManager.getInstance(this).startLoadingOffersNear(null, 10, pref.getString(MILAN_OFFERS_SEARCH_KEYWORD, ""));
		}
	}
	
	public Locale getAppLocale() {
		// "jp" and "ja" map to Japanese, and any other value maps to English.
		return _currentLocale.contentEquals("jp") || _currentLocale.contentEquals("ja") ? Locale.JAPANESE : Locale.ENGLISH;
	}
	
	public String getAppLocaleString() {
		return _currentLocale;
	}
	
	/**
     * Sets the Home Activity Class. This class overrides any default
     * HomeClass defined. Set the Home Activity class to allow
     * for switching between Screens other than the Core Home Activity
     *
     * @param  obj class to set
     * @see    getHomeActivityClass()
     */
    public void setHomeActivityClass(Class<?> obj) {
        // Call this after super.onCreate(), which assigns this field when the default class is
        // found and would overwrite an earlier value.
        this.homeActivityClass = obj;
    }
    
    /**
     * Sets the StartupActivity Class. This class overrides any default
     * StartupActivityClass defined. Set the StartupActivity class to allow
     * for switching between Screens other than the Core StartupScreenActivity.
     *
     * @param  obj class to set
     * @see    getStartupActivityClass()
     */
    public void setStartupActivityClass(Class<?> obj) {
        // Call this after super.onCreate(), which assigns this field and would overwrite an
        // earlier value.
        this.startupActivityClass = obj;
    }
    
    /**
     * Returns the Home Activity Class, used as the 
     * "Home Screen". 
     *
     * @return Class<?>
     * @see    Class
     * @see    setHomeActivityClass(Class<?> obj)
     */
    public Class<?> getHomeActivityClass() {
        return homeActivityClass;
    }
    
    /**
     * Returns the StartupActivity Class, used as the 
     * "Startup Screen". 
     *
     * @return Class<?>
     * @see    Class
     * @see    setStartupActivityClass(Class<?> obj)
     */
    public Class<?> getStartupActivityClass() {
        return startupActivityClass;
    }
    
    /**
     * Returns the LocationSelectClass Class, used as the 
     * "Location Select Screen". 
     *
     * @return Class<?>
     * @see    Class
     * @see    setLocationSelectClass(Class<?> obj)
     */
    public Class<?> getLocationSelectClass() {
        return locationSelectClass;
    }
    
    /**
     * Sets the LocationSelectClass Class, used as the 
     * "Location Select Screen". 
     *
     * @param  locationSelectClass class to set
     * @see    getLocationSelectClass()
     */
    public void setLocationSelectClass(Class<?> locationSelectClass) {
        // Call this after super.onCreate(), which assigns this field and would overwrite an
        // earlier value.
        this.locationSelectClass = locationSelectClass;
    }
    
    public boolean isDebugMode() {
    	return _isDebugMode;
    }
    
    public boolean hideTopTenCategory() {
    	return _hideTopTenCategory;
    }
    
}
