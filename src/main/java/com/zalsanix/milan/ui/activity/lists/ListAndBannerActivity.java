/*
 * Hosts a list screen with a rotating offer banner, and provides protected views and helpers for
 * screens that extend it. onCreate binds the header, list, search and banner views and registers a
 * listener with the shared banner manager. onResume either shows the next banner at once or starts
 * loading, after which the listener shows one. Tapping a banner opens its store location, taken
 * from the location cache or fetched by LoadLocationTask, which also fills the cache; a banner
 * without a location opens its web page instead, and each tap records a view. When isBuzz is true
 * by onPostCreate, an info panel replaces the banner, and both the info button and the back key
 * toggle it.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.MainMenuActivity;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class ListAndBannerActivity extends MainMenuActivity{
	protected ScrollView svList;
	protected LinearLayout lyList;
	protected SharedPreferences searchPref;
	protected PullToRefreshListView list;
	protected Button btnRefresh;

	/**
	 * isHidden is false from onResume to onPause and true after it. isBuzz is read by onPostCreate
	 * and onResume to choose info-panel mode instead of banners.
	 */
	protected boolean isLoadingData,isHidden,isBuzz;

	protected RelativeLayout lySearchBar;
	protected AutoCompleteTextView txtSearch;
	protected ImageButton btnSearch,btnHome;
	protected HeaderTextView tvHeaderText;
	protected ImageButton bannerView;
	protected ImageView ivOutOfArea;
	protected ScrollView svBuzzInfo;

	protected OfferLocationCacheManager offerLocationCacheManager;
	protected OfferBannersManager bannerManager;
	protected LayoutInflater inflater=null;

	/**
	 * The banner now on screen, replaced on each getNextBanner call; onWebClick reads its location
	 * id, URL and id.
	 */
	private Offer_Banner _currentBanner;


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_dynamic_layout);

		lyList = (LinearLayout) findViewById(R.id.lyList);
		svList = (ScrollView) findViewById(R.id.svList);
		list = (PullToRefreshListView) findViewById(android.R.id.list);
		btnRefresh = (Button) findViewById(R.id.header_button_refresh);
		tvHeaderText = (HeaderTextView) findViewById(R.id.titleBarTitle);
		bannerView = (ImageButton) findViewById(R.id.bannerAds);
		svBuzzInfo = (ScrollView) findViewById(R.id.svBuzzInfo);
		lySearchBar = (RelativeLayout) findViewById(R.id.lySearchBar);
		txtSearch = (AutoCompleteTextView) findViewById(R.id.txt_search);
		btnSearch = (ImageButton) findViewById(R.id.btn_search);
		btnHome = (ImageButton) findViewById(R.id.header_button_home);
		ivOutOfArea = (ImageView) findViewById(R.id.imgOutOfArea);
			
		// The listener is given here and set again on every onResume, so after a return to this
		// screen the manager reports to this activity's listener.
		bannerManager = OfferBannersManager.getInstance(milanapp,loadingOfferBannersListener);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		bannerView.setOnClickListener(onWebClick);

		searchPref = milanapp.getSharedPreferences("milan_search_pref", Context.MODE_PRIVATE);

		offerLocationCacheManager = OfferLocationCacheManager.getInstance();
		
		//Add Listener for Radius
		findViewById(R.id.header_button_radius).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchRadiusSelectActivity();				
			}
		});
		
		if(milanapp.isDebugMode()){
			ImageView imgDebug = (ImageView) findViewById(R.id.imgDebug);
			imgDebug.setVisibility(View.VISIBLE);
		}
	}
	
	@Override protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		// This runs after onCreate, so an extending screen that sets isBuzz in its own onCreate
		// after super.onCreate has it in effect here.
		if(isBuzz){
			bannerView.setVisibility(View.GONE);
			RelativeLayout rlBuzz = (RelativeLayout) findViewById(R.id.rlBuzz);
			rlBuzz.setVisibility(View.VISIBLE);
			ImageButton btnBuzzInfo = (ImageButton) findViewById(R.id.btnBuzzInfo);
			btnBuzzInfo.setOnClickListener(onBuzzClick);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		isHidden = false;

		// In buzz mode the banner manager is neither listened to nor started.
		if(!isBuzz){
			bannerManager.setLoadingOfferBannersListener(loadingOfferBannersListener);
			//Be sure banners are loaded, if not started
			if(!bannerManager.isLoadingOfferBanners() && bannerManager.getHasList()){
				bannerView.setVisibility(View.VISIBLE);
				_currentBanner = bannerManager.getNextBanner();
				setBannerImage(_currentBanner.get_image_url());		
			}
			else {
				bannerManager.startLoadingOfferBanners();
			}
		}		
	}

	@Override protected void onPause() {
		super.onPause();
		isHidden = true;
	}

	@Override public void onBackPressed() {
		// Collapses the buzz info panel, shows the list again and restores the unpressed info
		// icon. Only with the panel closed does back leave the screen.
		if(svBuzzInfo.getVisibility() == View.VISIBLE){
			svBuzzInfo.setVisibility(View.GONE);		
			svList.setVisibility(View.VISIBLE);
			ImageButton btnBuzzInfo = (ImageButton) findViewById(R.id.btnBuzzInfo);
			btnBuzzInfo.setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);

		}
		else {
			super.onBackPressed();
		}

	}	

	@Override public void onClickMenu(View view){
		openOptionsMenu();
	}

	protected void launchRadiusSelectActivity(){
		Intent radiusSelectIntent = new Intent(this, milanapp.getLocationSelectClass());
		this.startActivityForResult(radiusSelectIntent, 1);
	}

	View.OnClickListener onWebClick = new View.OnClickListener() {
		public void onClick(View v) {

			// A banner with a store location id opens that location in the app; parseInt throws on
			// a non-numeric id. Example: for id "42", a cached entry under 42 opens at once;
			// otherwise LoadLocationTask runs with {42, -1}, where -1 is the category id used to
			// build the URL.
			if(_currentBanner.get_store_location_id() != null){
				Integer location_id = Integer.parseInt(_currentBanner.get_store_location_id());
				if(offerLocationCacheManager.getOfferLocations().containsKey(location_id)){
					loadLocation(offerLocationCacheManager.getOfferLocations().get(location_id));
				}
				else {
					new LoadLocationTask().execute(new Integer[]{location_id,-1});					
				}
			}
			else {
				Intent intent = new  Intent(getApplicationContext(), WebSiteViewerActivity.class);
				intent.putExtra(WebSiteViewerActivity.URL,_currentBanner.get_url());
				startActivity(intent);				
			}

			// The view is recorded on every tap, whichever branch ran and before any background
			// fetch ends.
			ArrayList<String> adIds = new ArrayList<String>();
			adIds.add(_currentBanner.get_id());		
			TrackUtil.GetInstance().recordOffersViewed(adIds, "-1", milanapp);
		}
	};

	View.OnClickListener onBuzzClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggles the panel and swaps the button between its touched and plain images;
			// onBackPressed restores the plain image when it closes the panel.
			if(svBuzzInfo.getVisibility() == View.GONE){
				svBuzzInfo.setVisibility(View.VISIBLE);		
				((ImageButton)v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
			}
			else {
				svBuzzInfo.setVisibility(View.GONE);		
				((ImageButton)v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);				
			}
		}
	};	
		
	/**
	 * ----------------------------------
	 * 			IMAGE BANNERS  
	 * ----------------------------------
	 */
	
	private void setBannerImage(String banner_img) {
		// A cached image is shown at once with a fade-in. Otherwise ImageLoader binds the URL to
		// the view, and the callback caches the image and fades it in.
		if(bannerManager.containsCachedImageWithUrl(banner_img)) {
			bannerView.setImageDrawable(bannerManager.getCachedImageForUrl(banner_img));
			bannerView.setVisibility(View.VISIBLE);
			bannerView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));			
		}
		else {
			ImageLoader imgLoader = new ImageLoader();	
			// The banner being loaded; _currentBanner may have moved on when the load ends.
			final Offer_Banner loadingBanner = _currentBanner;
			//Only load image if we have a string.
			if(banner_img.length() > 0){
				imgLoader.bind(bannerView, banner_img, new ImageLoader.Callback() {
					@Override
					public void onImageLoaded(ImageView imageView, String url) {	
						// Caches the loaded drawable against the banner it was loaded for.
						bannerManager.setCachedImage(imageView.getDrawable(),loadingBanner);
						bannerView.setVisibility(View.VISIBLE);				
						bannerView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));					
					}
					@Override
					public void onImageError(ImageView imageView, String url, Throwable error) {
						// A failed load hides the banner until refreshBanner, onResume or the
						// listener shows it again.
						bannerView.setVisibility(View.GONE);
						System.err.append(error.getMessage());	
					}
				});
			}
		}
	}	
	
	/**
	 * Asks the manager for its next banner and shows it; with no list the banner is hidden. The
	 * listener's onPostExecute runs the same steps.
	 */
	protected void refreshBanner() {
		if(bannerManager.getHasList()){
			bannerView.setVisibility(View.VISIBLE);
			_currentBanner = bannerManager.getNextBanner();
			setBannerImage(_currentBanner.get_image_url());				
		}
		else {
			bannerView.setVisibility(View.GONE);
		}
	}	
	

	/**
	 * ----------------------------------
	 *          LISTENERS
	 * ----------------------------------
	 */

	MilanTaskRunnerManager.LoadingDataListener loadingOfferBannersListener = new MilanTaskRunnerManager.LoadingDataListener() {

		@Override public void onProgressUpdate(String msg) {}

		@Override public void onPreExecute() {}

		// Runs when banner loading ends. Any exception thrown here is swallowed, leaving the
		// banner as it was.
		@Override public void onPostExecute() {
			try{
				if(bannerManager.getHasList()){
					bannerView.setVisibility(View.VISIBLE);
					_currentBanner = bannerManager.getNextBanner();
					setBannerImage(_currentBanner.get_image_url());				
				}
				else {
					bannerView.setVisibility(View.GONE);
				}				
			} catch (Exception e){}
		}
	};


	/**
	 * ----------------------------------
	 * 		ASYNC QUERY LOCATION 
	 * ----------------------------------
	 */

	protected class LoadLocationTask extends AsyncTask<Integer, String, Loc> {
		protected String strMsg = "";	

		@Override protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling the dialog cancels the task; AsyncTask then calls onCancelled instead of
			// onPostExecute, so no toast appears and no location opens.
			showLoadingDialog("",getString(R.string.progress_text_retrieving_data),new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LoadLocationTask.this.cancel(true);
				}
			});
		}

		@Override protected Loc doInBackground(Integer... inputSearch) {
			Loc _loc = null;
			int locationId = inputSearch[0];
			int categoryId = inputSearch[1];

			try {
				String url = UrlUtil.composeLocationUrl(milanapp,locationId, categoryId, milanapp.useJSON());

				if(milanapp.useJSON()){
					LocationsJSONParser jsonParser = new LocationsJSONParser(url,milanapp); 				
					ArrayList<Loc> _locs = jsonParser.parse();
					// The JSON path keeps only the first location; an empty result leaves _loc
					// null.
					if(_locs.size() > 0){
						_loc = _locs.get(0);						
					}
				}
				else {
					LocationXmlParser xmlLP = new LocationXmlParser(url,milanapp); 				
					_loc = xmlLP.parse(-1);
				}
				// Without a location nothing is cached, and onPostExecute opens nothing.
				if(_loc == null){
					return null;
				}
				
				if(_loc.getOffers().size() > 0){
					for(Offer _offer : _loc.getOffers()){
						// Offers with no timed flag are marked untimed with zero time left, so
						// every cached offer carries both values.
						if(_offer.getTimed() == null){
							_offer.setTimed("false");
							_offer.setTime_left("0");
						}
					}
				}
				
				// Cached under the requested id, but onPostExecute looks it up by _loc.getId(). It
				// therefore opens only when the two ids match: a request for 42 that returns a
				// location with id 42 opens.
				offerLocationCacheManager.addLocation(locationId, _loc);
			}

			catch (Exception ex) {
				Log.e("BACKGROUND_PROC", String.valueOf(ex.getMessage()));	ex.printStackTrace();
				// strMsg is set only here. If the exception comes after parsing, the parsed
				// location is still returned, but it opens only if it reached the cache.
				strMsg = getString(R.string.error)+ ": " + ex.getMessage();
			} 			
			return _loc;
		}

		@Override protected void onPostExecute(Loc _loc){
			super.onPostExecute(_loc);
			// The error toast is shown first; a location, if there is one, still opens after it.
			if(strMsg.length() > 0 ){
				Toast.makeText(ListAndBannerActivity.this, strMsg, Toast.LENGTH_LONG).show();
			}
			if(_loc != null && offerLocationCacheManager.getOfferLocations().containsKey(_loc.getId())){
				loadLocation(offerLocationCacheManager.getOfferLocations().get(_loc.getId()));
			}
			// The dialog is dismissed only after the location screen has been started.
			dismissLoadingDialog();
		}
	}
	
	protected void showLoadingCategories() {
		try {
			// Hides the refresh and radius header controls, then shows the loading bar with the
			// retrieving text and its spinner. Any exception is logged and the rest of the steps
			// are skipped.
			findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
			LinearLayout lyLoading = (LinearLayout) findViewById(R.id.lyNextPage);
			lyLoading.setVisibility(View.VISIBLE);
			Button btnLoading = (Button) lyLoading.findViewById(R.id.btnNextPage);
			btnLoading.setText(getString(R.string.progress_text_retrieving_data));
			((ProgressBar)findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e("List & Banner Act (showLoading)",e.getMessage());
		}
	}	
	
	protected void showLoadingStatusBar(String text){
		try {
			LinearLayout lyLoading = (LinearLayout) findViewById(R.id.lyNextPage);
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			View vRefresh  = findViewById(R.id.header_refresh_container);
			// Only the refresh container is checked for null before use.
			if(vRefresh != null){
				vRefresh.setVisibility(View.GONE);
			}
			if(lyLoading.getVisibility() != View.VISIBLE){
				lyLoading.setVisibility(View.VISIBLE);
			}
			Button btnLoading = (Button) lyLoading.findViewById(R.id.btnNextPage);
			btnLoading.setText(text);		
		} catch (Exception e) {
			Log.e("List & Banner Act (showLoading)",e.getMessage());
		}
	}
	
	protected void hideLoadingStatusBar(){
		// Hides only the loading bar; the header containers hidden by the show methods stay
		// hidden.
		View lyLoading = findViewById(R.id.lyNextPage);
		lyLoading.setVisibility(View.GONE);
	}

	protected void showNoResutls(int resId) {
		// An id of 0 or more shows that image with a fade-in, and -1 or less hides it. Example:
		// showNoResutls(-1) clears the out-of-area image after results arrive.
		if(resId > -1){
			ivOutOfArea.setImageResource(resId);
			ivOutOfArea.setVisibility(View.VISIBLE);
			ivOutOfArea.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
		}
		else {
			ivOutOfArea.setVisibility(View.GONE);
		}	
	}
	
	private void loadLocation(Loc _loc){
		Intent intent = new  Intent(this, LocationShowActivity.class);
		// The extra key is the plain string given here, and the receiving screen must read it
		// under that same key. putExtra takes Loc only as a Parcelable or Serializable.
		intent.putExtra("com.zalsanix.milan.api.pojos.Loc", _loc);
		intent.putExtra("trackerViewName", _loc.getName());
		startActivity(intent);			
	}
	
    public static class ProgressViewHolder  {
    	public ProgressBar pbRefresh;   
        public TextView lblRefreshCaption;
        public ImageView ivArrow;
    }	
	
	
}
