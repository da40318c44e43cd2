/*
 * Shows the full details of one offer and lets the user save, rate, share, map, redeem and zoom
 * it. The offer arrives either as a serialized extra or, for a push promo, by id through
 * GCMPromoOffersManager, whose listener stores it and then calls displayOfferDetails.
 * displayOfferDetails fills the views from currentOffer and routes most clicks through the single
 * ocl listener. A TimeLeftCounter task updates a countdown for timed offers. It is cancelled in
 * onPause and around the location and email-share tasks, which restart it when they finish.
 */
package com.zalsanix.milan.ui.activity.offer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.assistants.OfferShowFacebookAssistant;
import com.zalsanix.milan.api.assistants.OfferShowRatingAssistant;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.GCMPromoOffersManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.parsers.OfferShareEmailParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.taskrunners.TimeLeftCounter;
import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;
import com.zalsanix.milan.ui.objects.MilanRedeemDialog;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The share dialog reaches the three IShareActivity methods (Facebook, Twitter, email) by the
 * position of the chosen item.
 */
public class OfferDetailsShowActivity extends MainMenuActivity implements IShareActivity{
	/**
	 * Intent extra key for a Serializable Offer. When it is present, the offer is shown directly
	 * with no network load.
	 */
	public final static String OFFER = "com.zalsanix.milan.api.pojos.Offer";
	public final static String FROM_COUPON_BOOK = "from_coupon_book";
	/**
	 * Intent extra key for a promo offer id. When OFFER is absent, the offer is loaded by this id
	 * and the screen is treated as a GCM promo.
	 */
	public final static String OFFER_ID = "offer_id";
	public final static String OFFER_LOCATION_ID = "offer_location_id";
		
	/**
	 * Stays null until the OFFER extra is read or the promo load finishes. displayOfferDetails
	 * dereferences it throughout, so it only runs once this is set.
	 */
	private Offer currentOffer;
	private String locale = "";
	private DateFormat df;
	private WebView wv_offer_zoomed_image;
	private RelativeLayout rl_offershow_content, rl_offer_zoomed_image, rl_offershow_image_wraper;
	private LinearLayout ly_offershow_category, ly_offershow_details, ly_offershow_location;
	private TextView tv_offershow_category;
	private ProgressBar pb_offer_image_load;
	private ImageButton offershow_button_like, offershow_button_dislike, btn_offer_image_zoom, btn_offer_image_zoom_out;
	private ImageButton btn_video;
	private Button btn_redeem, offershow_button_store;
	private SharedPreferences sp_rate;
	private SharedPreferences.Editor sp_editor;
	private MilanRedeemDialog m_redeemDialog;
	/**
	 * fromCouponBook hides the favorites control and shows the store button. version_3 selects the
	 * alternate layout and field set. isGCMPromo also shows the store button.
	 */
	private boolean fromCouponBook, version_3, isGCMPromo;
	private MilanSelectDialog selectDialog;
	private OfferLocationCacheManager offerLocationCacheManager;
	private GCMPromoOffersManager promoOfferManager;
	private TimeLeftCounter timeLeftCounter;
	/**
	 * Each progress tick from the running TimeLeftCounter is passed to updateTimeLeft on the UI
	 * thread.
	 */
	private TimeLeftCounter.TimeLeftCounterListener timeLeftCounterListener = new TimeLeftCounter.TimeLeftCounterListener() {
			
			@Override
			public void onProgressUpdate(Long[] time_left) {
				updateTimeLeft(time_left);
			}
		}; 
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The string resource offer_details_version picks the layout. Only the exact value "3"
		// selects the _jp layout, and later code branches on the same flag.
		version_3 = getString(R.string.offer_details_version).contentEquals("3");
		if(version_3)
			setContentView(R.layout.milan_lib_ui_layout_details_offer_jp);
		else
			setContentView(R.layout.milan_lib_ui_layout_details_offer);
		
		rl_offershow_content = (RelativeLayout)findViewById(R.id.rl_offershow_content);
		ly_offershow_category = (LinearLayout)findViewById(R.id.ly_offershow_category); 
		ly_offershow_details = (LinearLayout)findViewById(R.id.ly_offershow_details);
		ly_offershow_location = (LinearLayout)findViewById(R.id.ly_offershow_location);
		offershow_button_like = (ImageButton)findViewById(R.id.offershow_button_like);
		offershow_button_dislike = (ImageButton)findViewById(R.id.offershow_button_dislike);
		rl_offershow_image_wraper = (RelativeLayout)findViewById(R.id.rl_offershow_image_wraper);
		btn_offer_image_zoom = (ImageButton)findViewById(R.id.btn_offer_image_zoom);
		pb_offer_image_load = (ProgressBar)findViewById(R.id.pb_offer_image_load);
		rl_offer_zoomed_image = (RelativeLayout)findViewById(R.id.rl_offer_zoomed_image);
		// The zoom-out button and the WebView are looked up inside the zoomed-image container, not
		// the whole content view.
		btn_offer_image_zoom_out = (ImageButton)rl_offer_zoomed_image.findViewById(R.id.btn_offer_image_zoom_out);
		wv_offer_zoomed_image = (WebView)rl_offer_zoomed_image.findViewById(R.id.wv_offer_zoomed_image);
		tv_offershow_category = (TextView)findViewById(R.id.tv_offershow_category);
		offershow_button_store = (Button)findViewById(R.id.offershow_button_store);
		btn_redeem = (Button)findViewById(R.id.btn_redeem);
		df = DateFormat.getDateInstance(DateFormat.LONG, milanapp.getAppLocale());
		// Private preferences file keyed by offer id, holding the user's rating: 2 for like, 1 for
		// dislike, absent (read as 0) for none.
		sp_rate = milanapp.getSharedPreferences("Offer_Rate", Context.MODE_PRIVATE);
		sp_editor = sp_rate.edit();
		// The Facebook attachment gets it as the locale next to getCampaignId().
		locale = milanapp.getAppLocaleString();
		offerLocationCacheManager = OfferLocationCacheManager.getInstance();
		promoOfferManager = GCMPromoOffersManager.getInstance(milanapp, loadingPromoOfferListener);
		
		// The extras decide the source of the offer. A full Offer wins over an id, and missing
		// extras end the screen with a toast.
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			if(extras.containsKey(FROM_COUPON_BOOK))
				fromCouponBook = extras.getBoolean(FROM_COUPON_BOOK, false);
			else
				fromCouponBook = false;
			
			if(extras.containsKey(OFFER))
			{
				// For a direct offer, currentOffer is set here so that the following onResume can
				// display it immediately.
				currentOffer = (Offer) extras.getSerializable(OFFER);
				isGCMPromo = false;
			}
			else if(extras.containsKey(OFFER_ID)){
				// In the promo path currentOffer stays null. loadingPromoOfferListener shows a
				// loading dialog and fills it in onPostExecute, and the location id is passed
				// along only when supplied.
				isGCMPromo = true;
				if(extras.containsKey(OFFER_LOCATION_ID))
					promoOfferManager.startLoadingOffer(extras.getString(OFFER_ID), extras.getString(OFFER_LOCATION_ID));
				else
					promoOfferManager.startLoadingOffer(extras.getString(OFFER_ID));
				
				
			}
			else{
				// The extras held neither an offer nor an id, so nothing can be shown.
				Toast.makeText(milanapp, "Sorry, there was a problem showing this offer.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		else
		{
			Toast.makeText(milanapp, "Sorry, there was a problem showing this offer.", Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}
	
	/**
	 * Post Create
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	/**
	 * Resume
	 */
	@Override
	protected void onResume(){
		// Display happens on every resume, not once in onCreate. Returning to the screen rebinds
		// listeners, re-reads saved and rating state, restarts the countdown and reloads the
		// image. A promo offer still loading is skipped here because currentOffer is null.
		super.onResume();
	
		//Display Current Offer
		if(currentOffer!=null)
			displayOfferDetails();
	}
	
	/**
	 * Pause
	 */
	@Override
	protected void onPause(){
		// The counter runs only while the screen is visible. onResume restarts it through
		// displayOfferDetails for timed offers.
		if(timeLeftCounter!=null && timeLeftCounter.getStatus() == AsyncTask.Status.RUNNING){
			timeLeftCounter.cancel(true);
			System.gc();
		}
		super.onPause();
	}
	
	/**
	 * Destroy
	 */
	@Override
	protected void onDestroy(){
		// Clears the zoom WebView's cache, including files on disk, because it loaded the offer
		// image by URL.
		wv_offer_zoomed_image.clearCache(true);
		super.onDestroy();
	}
	
	/**
	 * Home Button Click
	 */
	@Override
	public void onClickHome(View v) {
		// Home closes this screen and returns to whatever launched it.
		finish();
	}
	
	/**
	 * Menu Button Click
	 */
	@Override
	public void onClickMenu(View v) {
		super.onClickMenu(v);
	}
	
	public void onClickMap(View v){
		// The map screen takes a list of offers, so the single current offer is wrapped in a
		// one-element list. Its location name is used as the map title and the tracker view name.
		if(currentOffer!=null){
			Intent intent = new Intent(this, LocationsMapActivity.class);
			ArrayList<Offer> offerList = new ArrayList<Offer>();
			offerList.add(currentOffer);
			intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", offerList);
			intent.putExtra("MapTitle", currentOffer.getLocation_name());
			intent.putExtra("trackerViewName", currentOffer.getLocation_name() + " Map Screen");
			startActivity(intent);
		}
	}
	
	/**
	 * Displays the Offer's Details
	 */
	private void displayOfferDetails(){
		//Add to Coupon Book
		if(getString(R.string.uses_coupon_book).contentEquals("true")){
			
			// In layout version 3, saving is a checkbox that is hidden when the screen was opened
			// from the coupon book. Otherwise it is a header button toggled by membership in
			// SavedOffersPersistor.
			if(version_3){
				CheckBox cbx_favorites = (CheckBox)findViewById(R.id.cbx_add_to_favorites);
				cbx_favorites.setVisibility(fromCouponBook ? View.GONE : View.VISIBLE);
				
				if(!fromCouponBook){
					// The checked state is set before the listener is attached, so this initial
					// state does not add or remove an id.
					cbx_favorites.setChecked(SavedOffersPersistor.getAllIds(milanapp).contains(String.valueOf(currentOffer.getId())));
					cbx_favorites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(!fromCouponBook){
								String str_id = String.valueOf(currentOffer.getId());
								if(isChecked){
									SavedOffersPersistor.addId(milanapp, str_id, str_id);
									Toast.makeText(getApplicationContext(), R.string.coupon_added_offer, Toast.LENGTH_SHORT).show();
								}else{
									SavedOffersPersistor.removeId(milanapp, str_id);
									Toast.makeText(getApplicationContext(), R.string.coupon_removed_offer, Toast.LENGTH_SHORT).show();
								}
								ArrayList<String> savedOffers = SavedOffersPersistor.getAllIds(milanapp);
								// After any add or remove, the favorites list manager reloads
								// using the complete saved id list and its size.
								FavoriteOffersListManager.getInstance(milanapp, null).startLoadingFavoriteOffers(savedOffers.toArray(), 1, savedOffers.size());
							}
							else
								Toast.makeText(getApplicationContext(), R.string.coupon_already_has_offer, Toast.LENGTH_LONG).show();
					}});
				}
			}
			else{
				// The non-version-3 header button toggles its selection: a missing id is added, a
				// present id is removed, and the button's selected state mirrors the result.
				findViewById(R.id.header_add_offer_container).setVisibility(View.VISIBLE);
				findViewById(R.id.header_button_add_offer).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(!fromCouponBook){
							String str_id = String.valueOf(currentOffer.getId());
							// Membership is re-read from storage on every click rather than
							// cached, so the toggle follows the persisted ids.
							if(!SavedOffersPersistor.getAllIds(milanapp).contains(str_id)){
								SavedOffersPersistor.addId(milanapp, str_id, str_id);
								((Button)v).setSelected(true);
								Toast.makeText(getApplicationContext(), R.string.coupon_added_offer, Toast.LENGTH_SHORT).show();
							}
							else{
								SavedOffersPersistor.removeId(milanapp, str_id);
								((Button)v).setSelected(false);
								Toast.makeText(getApplicationContext(), R.string.coupon_removed_offer, Toast.LENGTH_SHORT).show();
							}
							ArrayList<String> savedOffers = SavedOffersPersistor.getAllIds(milanapp);
							FavoriteOffersListManager.getInstance(milanapp, null).startLoadingFavoriteOffers(savedOffers.toArray(), 1, savedOffers.size());
						}
						else
							Toast.makeText(getApplicationContext(), R.string.coupon_already_has_offer, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		
		//Headline
		if(currentOffer.getHeadline()!=null && currentOffer.getHeadline().length()>0)
			((TextView) findViewById(R.id.offershow_headline)).setText(currentOffer.getHeadline());
		else
			((TextView) findViewById(R.id.offershow_headline)).setVisibility(View.GONE);
		
		//Subheading
		if(currentOffer.getSubheading()!=null && currentOffer.getSubheading().length()>0)
			((TextView) findViewById(R.id.offershow_subheading)).setText(currentOffer.getSubheading());
		else
			((TextView) findViewById(R.id.offershow_subheading)).setVisibility(View.GONE);
		
		//Category
		if(currentOffer.getOfferCategory()!=null && !version_3){
			
			// The category row appears only for a non-empty name other than the literal "Other".
			// It is always hidden in layout version 3.
			if(currentOffer.getOfferCategory().get_category_name().length()>0 && !currentOffer.getOfferCategory().get_category_name().contentEquals("Other")){
				ly_offershow_category.setVisibility(View.VISIBLE);
				tv_offershow_category.setText(currentOffer.getOfferCategory().get_category_name());
			}else{
				ly_offershow_category.setVisibility(View.GONE);
			}
		}else{
			ly_offershow_category.setVisibility(View.GONE);
		}
		
		//Offer Details
		if(currentOffer.getDetails()!=null && currentOffer.getDetails().length()>0){
			(( TextView ) findViewById(R.id.offershow_details)).setText(currentOffer.getDetails());
			ly_offershow_details.setVisibility(View.VISIBLE);
		}else{
			ly_offershow_details.setVisibility(View.GONE);
		}
		
		//Price & Discount
		if(version_3){
			try{
				// The price and discount header is shown if either value has text, and each label
				// receives its own value.
				if(!(currentOffer.getPrice()==null && currentOffer.getDiscount()==null)){
					if(currentOffer.getPrice().length()>0 || currentOffer.getDiscount().length()>0){
						((RelativeLayout)findViewById(R.id.ly_offershow_code_exp_header)).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.lbl_offershow_price)).setText(currentOffer.getPrice());
						((TextView) findViewById(R.id.lbl_offershow_discount)).setText(currentOffer.getDiscount());
					}
					else
						((RelativeLayout)findViewById(R.id.ly_offershow_code_exp_header)).setVisibility(View.GONE);
				}
				else{
					((RelativeLayout)findViewById(R.id.ly_offershow_code_exp_header)).setVisibility(View.GONE);
				}
			}
			catch(NoSuchFieldError nsfe)
			{
				nsfe.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		//Expires
		try 
		{
			(( TextView ) findViewById(R.id.offershow_expires)).setText(currentOffer.getActive_end_date_string());
		}
		catch (Exception e) 
		{
			(( TextView ) findViewById(R.id.offershow_expires)).setText("-----");
		}
		
		//Offer Code
		if(currentOffer.getOffercode()==null || currentOffer.getOffercode().contentEquals("")){
			(( TextView ) findViewById(R.id.offershow_couponcode)).setText("-----");
		}else{
			(( TextView ) findViewById(R.id.offershow_couponcode)).setText(currentOffer.getOffercode());
		}
		
		//Video
		btn_video = (ImageButton)findViewById(R.id.btn_video);
		// The video button appears only for a non-empty URL. It opens the URL with ACTION_VIEW,
		// and a parse or launch failure shows an alert instead of crashing.
		if(currentOffer.getVideoUrl()!=null && currentOffer.getVideoUrl().length()>0){
			btn_video.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setData(Uri.parse(currentOffer.getVideoUrl()));
				        startActivity(intent);
					} catch (Exception e) {
						showAlert(getString(R.string.error), "Sorry, but the video url is invalid or misformatted.", null);
						Log.e("Milan Preview Video Play Button", e.getMessage());
					}
				}
			});
			btn_video.setVisibility(View.VISIBLE);
		}else
			btn_video.setVisibility(View.GONE);
				
		//Time Limited Countdown
		if(currentOffer.getTimed() != null && currentOffer.getTimed().equals("true")){
			if(currentOffer.getTimed().equals("true")){
				// A timed offer shows the countdown row and starts the counter, which first paints
				// the current remaining time.
				findViewById(R.id.RelativeLayoutTimeLimited).setVisibility(View.VISIBLE);
				startTimeLeftCounter();
			}
		}
		else
			findViewById(R.id.RelativeLayoutTimeLimited).setVisibility(View.GONE);
		
		
		//Header - Share Button
		Button headerShareButton = (Button)findViewById(R.id.header_button_share);
		// Sharing is always offered. ocl opens the share choice dialog.
		findViewById(R.id.header_share_container).setVisibility(View.VISIBLE);
		headerShareButton.setOnClickListener(ocl);
		
		//Header - Map Button
		if(currentOffer.getLocation_id() > -1){
			// A location id of -1 or below hides the header map container.
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}
		
		
		//Location Button
		if(fromCouponBook || isGCMPromo){
			// Only offers reached from the coupon book or a promo get a store button. It opens the
			// offer's location through ocl using the cache or LoadLocationTask.
			offershow_button_store.setOnClickListener(ocl);
			offershow_button_store.setText(currentOffer.getLocation_name());
			ly_offershow_location.setVisibility( View.VISIBLE );	
		}else{
			ly_offershow_location.setVisibility( View.GONE );
		}
			
		// Alpha 0 makes the zoom WebView background transparent.
		wv_offer_zoomed_image.setBackgroundColor(0x00FFFFFF);
		wv_offer_zoomed_image.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
		// Zoom support and built-in zoom controls are enabled for every device model except one
		// whose lowercased name is "galaxy nexus".
		if(!Build.MODEL.toLowerCase().contentEquals("galaxy nexus")){
			wv_offer_zoomed_image.getSettings().setSupportZoom(true);
			wv_offer_zoomed_image.getSettings().setBuiltInZoomControls(true);
		}
		
		//Setup Listener
		rl_offershow_image_wraper.setOnClickListener( ocl );
		// Zoom in, zoom out, tapping the image and both rating buttons all go to ocl, which
		// branches on the view id.
		btn_offer_image_zoom_out.setOnClickListener(ocl);
		btn_offer_image_zoom.setOnClickListener(ocl);
		offershow_button_like.setOnClickListener(ocl);
		offershow_button_dislike.setOnClickListener(ocl);
		
		// The header add button's selected state is re-synced from storage on each display,
		// whichever layout is in use.
		if(SavedOffersPersistor.getAllIds(milanapp).contains(String.valueOf(currentOffer.getId())))
			((Button)findViewById(R.id.header_button_add_offer)).setSelected(true);
		else
			((Button)findViewById(R.id.header_button_add_offer)).setSelected(false);
		
		currentOffer.setRedeem_max(0);
		if(currentOffer.getRedeem_max() > 0){
			btn_redeem.setVisibility(View.VISIBLE);
			btn_redeem.setOnClickListener(ocl);
		}
		else
			btn_redeem.setVisibility(View.GONE);
		
		//Check saved likes/dislikes
		if(sp_rate.getInt( String.valueOf( currentOffer.getId() ), 0) == 1)
			setButtonsToLike(false);
		else if(sp_rate.getInt( String.valueOf( currentOffer.getId() ), 0) == 2 )
			setButtonsToLike(true);
		

		
		//Load Offer Image
		loadOfferImageURL();
	}
	
	/**
	 * Starts the Time Left Counter
	 */
	private void startTimeLeftCounter(){
		// Any running counter is cancelled first, so repeated calls from onResume or the tasks
		// leave one counter at a time.
		if(timeLeftCounter!=null && timeLeftCounter.getStatus() == AsyncTask.Status.RUNNING){
			timeLeftCounter.cancel(true);
			timeLeftCounter = null;
			System.gc();
		}
		// The offer's end time in epoch milliseconds is both the starting value for the display
		// and the argument the counter task runs with.
		Long endTime = currentOffer.getActive_end_date().getTimeInMillis();
		// Painting once here fills the display right away instead of waiting for the first tick.
		updateTimeLeft(DateTimeFormatterUtil.getTimeLeft(endTime));
		timeLeftCounter = new TimeLeftCounter(timeLeftCounterListener);
		timeLeftCounter.execute(endTime);
	}
	
	/**
	 * Stops the TimeLeftCounter
	 */
	private void stopTimeLeftCounter(){
		// Unlike startTimeLeftCounter, this only stops the counter. The tasks call it before
		// showing their loading dialog and restart the counter afterwards.
		if(timeLeftCounter!=null && timeLeftCounter.getStatus() == AsyncTask.Status.RUNNING){
			timeLeftCounter.cancel(true);
			timeLeftCounter = null;
			System.gc();
		}
	}
	
	/**
	 * Updates the time left display
	 * @param time_left
	 */
	private void updateTimeLeft(Long[] time_left){
		try{
			// time_left holds hours, minutes and seconds. For example {1, 5, 30} displays "1hr
			// 5min 30sec". A shorter array or null entry is caught and logged.
			String timeLeft = String.format("%dhr %dmin %dsec", time_left[0], time_left[1], time_left[2]);
			((TextView)findViewById(R.id.timeleftvalue)).setText(timeLeft);
			// The same values are stored on the offer without padding, as "1:5:30" for that
			// example.
			currentOffer.setTime_left(String.format("%d:%d:%d", time_left[0], time_left[1], time_left[2]));
		}
		catch(Exception e){
			Log.e("Update Time Left UI", e.getMessage());
		}
	}
	
	/**
	 * Loads Offer Image into Layout
	 */
	private void loadOfferImageURL(){
		String urlString = currentOffer.getImageurl();
		// No image area is shown for a null or empty URL or one naming missing.png.
		if(urlString!=null && urlString.length()>0 && !urlString.contains("missing.png")){
			
			//Url to bitmap
			ImageView photoView = (ImageView)findViewById(R.id.offershow_image);
			ImageLoader imageLoader = new ImageLoader();
			
			//Prefix relative urls with the base API url
			if(!urlString.toLowerCase().contains("://")){
				// A URL with no scheme separator is treated as relative and prefixed with the
				// app's base API URL.
				urlString = milanapp.getBaseApiURL() + urlString;
			}
			
			pb_offer_image_load.setVisibility(View.VISIBLE);
			// The progress bar shows until a callback fires. Success reveals the zoom button and
			// loads the same URL into the zoom WebView, while an error hides the whole image
			// wrapper.
			imageLoader.bind(photoView, urlString, new ImageLoader.Callback() {
				@Override
				public void onImageLoaded(ImageView view, String url) {
					// 300 is in dp, converted to pixels. At density 2.0 the minimum height becomes
					// 600 px.
					view.setMinimumHeight(Math.round(300 * getResources().getDisplayMetrics().density));
					view.startAnimation(AnimationUtils.loadAnimation(OfferDetailsShowActivity.this, android.R.anim.fade_in));
					pb_offer_image_load.setVisibility(View.GONE);
					btn_offer_image_zoom.setVisibility(View.VISIBLE);
					// The zoom HTML is built only after a successful load, so the zoom view never
					// points at an image that failed.
					wv_offer_zoomed_image.loadDataWithBaseURL(null, getHTMLforImage(url), "text/html", "UTF-8", null);
				}
				
				@Override
				public void onImageError(ImageView view, String url, Throwable error) {
					// The error text comes from the throwable's message.
					Toast.makeText(getApplicationContext(), "Error Loading Image: " + error.getMessage(), Toast.LENGTH_LONG).show();
					rl_offershow_image_wraper.setVisibility(View.GONE);
				}
			});
		}
		else{
			rl_offershow_image_wraper.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Returns the HTML content for the zoomable image
	 * @param imageUrl - Url to bitmap
	 * @return HTML formated String 
	 */
	private String getHTMLforImage(String imageUrl){
		// The image width is the screen width in dp minus 10. For example, 1080 px at density 3.0
		// gives 1080/3 - 10 = 350.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int imageWidth= Math.round((dm.widthPixels/dm.density) - 10);
		return
				"<html>" +
				"<head><title></title>" +
				"<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />" +
				"<meta name=\"viewport\" content=\"width=device-width, "+
				"maximum-scale=2.0, initial-scale=1.0, user-scalable=yes minimum-scale=1.0;\">"+
				"</head><body>" + 
				"<table width='100%' height='100%'><tr><td>"+		
				String.format("<img src='%s' style='width:%s; float:center;' alt='%s'",													 
																								   imageUrl, 						 //Web Path
																								   imageWidth,						 //Image Width
																								   imageUrl.subSequence(imageUrl.lastIndexOf("/"), imageUrl.length()-1)) + //Image ALT Text
				"</td></tr></table>" +
				"</body></html>"
				;
	}
	
		
	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem ) {

		return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Like and dislike are exclusive. The chosen button is selected and disabled so it cannot be
	 * sent again, and the other is cleared and enabled.
	 */
	private void setButtonsToLike(Boolean like){
		if(like){
			offershow_button_like.setSelected(true);
			offershow_button_like.setEnabled(false);
			offershow_button_dislike.setSelected(false);
			offershow_button_dislike.setEnabled(true);
		}
		else{
			offershow_button_dislike.setSelected(true);
			offershow_button_dislike.setEnabled(false);
			offershow_button_like.setSelected(false);
			offershow_button_like.setEnabled(true);
		}
	}
	
	
	/**
	 * Runs on a worker thread started by processRedeemCode. It waits two seconds and then posts
	 * finishedRedeemCode to the UI thread, because that method touches views.
	 */
	Runnable process = new Runnable() {
		@Override
		public void run() {
			try
			{
				Thread.sleep(2000);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finishedRedeemCode();						
					}
				});
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * OnClick Listener for Offer Details Screen
	 */
	View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Branches on the clicked view's id because one listener serves the rating, share,
			// zoom, store and redeem controls.
			int id = v.getId();
			if(id == R.id.offershow_button_like){
				OfferShowRatingAssistant.postPositiveRating(OfferDetailsShowActivity.this, 
															UrlUtil.composeOfferRatingsUrl(milanapp),
															currentOffer, 
															milanapp.getCampaignId(), 
															milanapp.getMilanUserName(), 
															milanapp.getMilanPassword());
				// The rating is posted through OfferShowRatingAssistant with the campaign and
				// account credentials. It is then stored as 2 for like (1 for dislike) so later
				// displays restore the button state.
				sp_editor.putInt(String.valueOf( currentOffer.getId() ), 2);
				sp_editor.commit();
				setButtonsToLike(true);
			}
			else if(id == R.id.offershow_button_dislike){
				OfferShowRatingAssistant.postNegativeRating(OfferDetailsShowActivity.this, 
															UrlUtil.composeOfferRatingsUrl(milanapp),
															currentOffer, 
															milanapp.getCampaignId(), 
															milanapp.getMilanUserName(), 
															milanapp.getMilanPassword());
				sp_editor.putInt(String.valueOf( currentOffer.getId() ), 1);
				sp_editor.commit();
				setButtonsToLike(false);
			}
			else if(id == R.id.header_button_share){
				// Label order and the values 0, 1, 2 must match the positions handled in
				// shareItemSelect.
				String[] shareOptionLabals = {getString(R.string.share_menu_facebook), getString(R.string.share_menu_twitter), getString(R.string.share_menu_email)};
				int[] shareOptionsValues = {0,1,2};
				// The dialog is kept in a field so shareItemSelect can dismiss it after acting on
				// the choice.
				selectDialog = new MilanSelectDialog(OfferDetailsShowActivity.this, shareOptionsValues, shareOptionLabals, 0, shareItemSelect, getString(R.string.share));
				selectDialog.show();
			}
			else if(id == R.id.rl_offershow_image_wraper || id == R.id.btn_offer_image_zoom){
				// Tapping the image or the zoom button shows the zoomed WebView with a fade-in.
				// The zoom-out button only hides the container.
				rl_offer_zoomed_image.setVisibility( View.VISIBLE );
				wv_offer_zoomed_image.startAnimation(AnimationUtils.loadAnimation(OfferDetailsShowActivity.this, android.R.anim.fade_in));
			}
			else if(id == R.id.btn_offer_image_zoom_out){
				rl_offer_zoomed_image.setVisibility( View.GONE );
			}
			else if(id == R.id.offershow_button_store){
				// A cached location for the offer's location id opens directly. Otherwise
				// LoadLocationTask fetches it with the location and category ids and opens it when
				// done.
				if(offerLocationCacheManager.getOfferLocations().containsKey(currentOffer.getLocation_id())){
					Intent intent = new Intent(OfferDetailsShowActivity.this, LocationShowActivity.class);
					intent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(currentOffer.getLocation_id()));
					intent.putExtra("trackerViewName", currentOffer.getLocation_name());
					startActivity(intent);
				}
				else{
					new LoadLocationTask().execute(currentOffer.getLocation_id(), currentOffer.getCategory_id());
				}
			}
			else if(id == R.id.btn_redeem){
				// The redeem dialog opens only while the redeem count is below the maximum.
				if(currentOffer.getRedeem_count() < currentOffer.getRedeem_max()){
					m_redeemDialog = MilanRedeemDialog.init(OfferDetailsShowActivity.this, redeem_response);
					m_redeemDialog.show();
				}	
			}
		}
	};
	
	DialogResponseListener redeem_response = new DialogResponseListener() {
		@Override
		public void onDialogResponse(int responseCode){
			// The positive button starts redemption with the entered code. The negative button
			// only shows a toast, and other codes do nothing.
			switch(responseCode){
			case DialogInterface.BUTTON_POSITIVE:
				processRedeemCode(m_redeemDialog.getRedeemInput());
				break;
				
			case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(getApplicationContext(), R.string.twitter_tweet_fail, Toast.LENGTH_SHORT).show();
				break;
			}
			
		}
	};
	
	/**
	 * Receives the promo load events from GCMPromoOffersManager, which runs the load started in
	 * onCreate.
	 */
	MilanTaskRunnerManager.LoadingDataListener loadingPromoOfferListener = new MilanTaskRunnerManager.LoadingDataListener() {
		
		@Override
		public void onProgressUpdate(String status) {
			// Only status text containing "error" (case-insensitive) is acted on. It shows the
			// offer if one is already set and otherwise finishes the screen.
			if(status.toLowerCase().contains("error")){
				dismissLoadingDialog();
				Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
				if(currentOffer!=null)
					displayOfferDetails();
				else
					finish();
			}
		}
		
		@Override
		public void onPreExecute() {
			showLoadingDialog("", getString(R.string.progress_text_retrieving_data), null);
		}
		
		@Override
		public void onPostExecute() {
			dismissLoadingDialog();
			// On completion the manager's offer becomes currentOffer and is displayed here,
			// because onResume already ran while it was null.
			if(promoOfferManager.hasOffer()){
				currentOffer = promoOfferManager.getOffer();
				displayOfferDetails();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Sorry, I couldn't load that Promotional Offer.", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
		
	/**
	 * Maps the share dialog position to a share method: 0 Facebook, 1 Twitter, 2 email.
	 */
	AdapterView.OnItemClickListener shareItemSelect = new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			switch(position){
			case 0:
				shareViaFacebook();
				break;
			case 1:
				shareViaTwitter();
				break;
			case 2:
				shareViaEmail();
				break;
			}
			// The dialog is dismissed for any position, including positions with no share action.
			selectDialog.dismiss();
		}	
	};
	/**
	 * Shows the dialog's loading state and hands off to process on a new thread, so the UI thread
	 * is not blocked during its wait.
	 */
	private void processRedeemCode(String redeem_code){
		try {
			m_redeemDialog.showLoading(true);
			Thread thread = new Thread(process);
			thread.start();
		} catch (Exception e) {
		}

	}
	
	/**
	 * Runs on the UI thread. It closes the dialog, adds one to the redeem count and updates the
	 * label; with count 1 and max 3 it becomes "Redeem (2/3)".
	 */
	private void finishedRedeemCode(){
		m_redeemDialog.showLoading(false);
		m_redeemDialog.dismiss();
		currentOffer.setRedeem_count(currentOffer.getRedeem_count()+1);
		btn_redeem.setText("Redeem (" + currentOffer.getRedeem_count() + "/" + currentOffer.getRedeem_max()+")");
		
		Toast.makeText(getApplicationContext(), R.string.twitter_tweet_success, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void shareViaFacebook() {
		// The attachment string is built from the offer, API URL, campaign id and locale, then
		// passed to FacebookShareActivity as the "facebook.attachment" extra.
		String attachment = OfferShowFacebookAssistant.composeFacebookAttachment(currentOffer, milanapp.getApiUrl(), milanapp.getCampaignId(), locale);
		Bundle bundle = new Bundle();
		bundle.putString("facebook.attachment", attachment);
		Intent intent = new Intent(this, FacebookShareActivity.class);
		intent.putExtras(bundle);
        startActivity(intent);
	}

	@Override
	public void shareViaTwitter() {
		// The tweet links to the offer through the base API URL, the "/viewoffer/" path with the
		// offer id, and cid and locale query parameters.
		String apiUrl = MilanApp.getInstance().getBaseApiURL();
		int redirectUrlID = currentOffer.getId();
		String campaignID = milanapp.getCampaignId();
		String redirectLocale = milanapp.getAppLocaleString();
		// The tweet layout is location name, a blank line, the headline, then the link on its own
		// line. It is handed to TwitterAuthActivity as "content.to.tweet".
		String twitterContent = String.format("%s\n\n%s\n%s", currentOffer.getLocation_name(), currentOffer.getHeadline(), apiUrl + "/viewoffer/" + redirectUrlID + "?cid=" + campaignID + "&locale=" + redirectLocale);
		Bundle bundle = new Bundle();
		bundle.putString("content.to.tweet", twitterContent);
		Intent intent = new Intent(this, TwitterAuthActivity.class);
		intent.putExtras(bundle);
        startActivity(intent);
	}

	@Override
	public void shareViaEmail() {
		// The email body must come from the network first, so LoadOfferShareEmail runs and calls
		// shareEmail_HTML when done.
		new LoadOfferShareEmail().execute();; 
	}
	
	private void shareEmail_HTML(String shareEmail)
	{
		try
		{
			// The server or local body gets a footer with the app name, download text, campaign
			// id, offer id and locale before it is sent.
			shareEmail += EmailAssistant.composeEmailShareFooter(milanapp,
					  											 getString(R.string.app_name), 
					  											 getString(R.string.android_app), 
					  											 getString(R.string.download_the_app_at), 
					  											 milanapp.getCampaignId(), 
					  											 String.valueOf(currentOffer.getId()), 
					  											 milanapp.getAppLocaleString());
							
			// The HTML body is converted with Html.fromHtml and offered to any ACTION_SEND
			// handler, with the headline as the subject.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_SUBJECT, currentOffer.getHeadline());
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(shareEmail));
			try {
				startActivity(intent);
			} catch (Exception e) {
				// Launch failures, such as no activity to handle the send, show a message asking
				// the user to set up email.
				Toast.makeText(getApplicationContext(),R.string.warning_setup_email_first, Toast.LENGTH_LONG).show();
			}
		}
		catch(Exception e)
		{
			Log.e("Offer Details (Share Offer via Email)", e.getMessage());
			Toast.makeText(getApplicationContext(), "Error Preparing Email!", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Fetches a single location off the UI thread. It caches the location in
	 * OfferLocationCacheManager and then opens LocationShowActivity for the current offer.
	 */
	private class LoadLocationTask extends AsyncTask<Integer, String, Loc>{

		private String strMsg = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The countdown pauses while the loading dialog is up. Cancelling the dialog cancels
			// this task.
			stopTimeLeftCounter();
			showLoadingDialog("", getString(R.string.progress_text_retrieving_data), new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}
		
		@Override
		protected Loc doInBackground(Integer... params) {
			Loc loc = null;
			// params must hold the location id followed by the category id, in the order the store
			// click passes them.
			int locationId = params[0]; 
			int categoryId = params[1];
			
			try{
				// The app's JSON setting picks both the URL format and the parser. JSON takes the
				// first location of the parsed list, while XML parses one location directly.
				String url = UrlUtil.composeLocationUrl(milanapp, locationId, categoryId, milanapp.useJSON());
				
				//Parse XML or JSON
				if(milanapp.useJSON()) {
					LocationsJSONParser jsonParser = new LocationsJSONParser(url, milanapp);
					ArrayList<Loc> locs = jsonParser.parse();
					if(locs.size()>0)
						loc = locs.get(0);
				}
				else{
					LocationXmlParser xmlParser = new LocationXmlParser(url, milanapp);
					loc = xmlParser.parse(-1);	
				}
				// Without a location nothing is cached, and onPostExecute opens nothing.
				if(loc == null)
					return null;
				
				// Offers with no timed flag get "false" and a time left of "0", so later string
				// checks on the flag see a value.
				if(loc.getOffers().size()>0)					
					for(Offer offer : loc.getOffers()){
						if(offer.getTimed()==null){
							offer.setTimed("false");
							offer.setTime_left("0");
						}
					}
				// The cache key is the requested location id, which is the same id onPostExecute
				// and the store click look up.
				offerLocationCacheManager.addLocation(locationId, loc);
				
			}
			catch(Exception e){
				Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
				e.printStackTrace();
				// A failure keeps any location already parsed as null or partial. The error text
				// is saved for onPostExecute to toast on the UI thread.
				strMsg = getString(R.string.error) + ": " + e.getMessage();
			}
			return loc;
		}
		
		@Override
		protected void onPostExecute(Loc result) {
			super.onPostExecute(result);
			
			// A non-empty message means doInBackground caught an exception.
			if(strMsg.length()>0)
				Toast.makeText(OfferDetailsShowActivity.this, strMsg, Toast.LENGTH_LONG).show();
			
			// The location opens only if the task returned one and the cache now holds an entry
			// for the offer's location id.
			if(result!=null && offerLocationCacheManager.getOfferLocations().containsKey(currentOffer.getLocation_id())){
				Intent intent = new Intent(OfferDetailsShowActivity.this, LocationShowActivity.class);
				intent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(currentOffer.getLocation_id()));
				intent.putExtra("trackerViewName", currentOffer.getLocation_name());
				startActivity(intent);
			}
			
			dismissLoadingDialog();
			// The counter stopped in onPreExecute restarts only for offers whose timed flag is
			// exactly "true".
			if("true".equals(currentOffer.getTimed()))
				startTimeLeftCounter();
		}
	}
	
	/**================================================== ASYNC LOAD OFFERSHARE EMAIL CLASS =============================================================*/
	private class LoadOfferShareEmail extends AsyncTask<Void, String, String>
	{
		/**
		 * Pauses the countdown and shows a cancellable loading dialog while the share email is
		 * fetched.
		 */
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			stopTimeLeftCounter();
			showLoadingDialog("", getString(R.string.progress_text_retrieving_data), new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}
					
		@Override
		protected String doInBackground(Void... params) 
		{
			//request_xml
			String request_xml = EmailAssistant.composeShareOfferXml(milanapp, String.valueOf(currentOffer.getId()), "0");
			String url = EmailAssistant.composeShareOfferUrl();
			Log.d("Offer Details Share Email Url", url);
			
			//Parse xml
			OfferShareEmailParser parser = new OfferShareEmailParser();
			try {
				// The XML is sent as a UTF-8 text/xml POST, with the app's account name and
				// password as credentials for any host and port.
				HttpPost httppost = new HttpPost(new URL(url).toString());
				
				StringEntity se = new StringEntity(request_xml, "UTF-8");
				se.setContentType("text/xml");
				httppost.setEntity(se);
				
		        httppost.setHeader("Content-Type","text/xml;charset=UTF-8");
		        DefaultHttpClient httpClient = new DefaultHttpClient();
		        // The credentials are set on the client's provider, so they are used when the
		        // server challenges the request.
		        httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, AuthScope.ANY_PORT), new UsernamePasswordCredentials(milanapp.getMilanUserName(), milanapp.getMilanPassword())); 
		        HttpResponse httpResponse = httpClient.execute(httppost);
				Log.d("Offer Details", "Response Status: " + httpResponse.getStatusLine().toString());

				// A non-empty parsed body from the server is returned as the email content.
				String parsedResult = parser.parse(httpResponse.getEntity().getContent());
				if(parsedResult!=null && parsedResult.length()>0)
					return parsedResult;
			}
			catch(Exception e){
				Log.e("LoadOfferShareEmail", e.getMessage());
				e.printStackTrace();
				// After an exception, or a null or empty parse, the body is composed locally from
				// the offer, campaign id and locale, so onPostExecute always receives content.
				publishProgress(e.getMessage());
			}
			
			//Use offerShareEmail if available else manually compose
			return EmailAssistant.composeOfferEmail(OfferDetailsShowActivity.this, currentOffer, milanapp.getCampaignId(), milanapp.getAppLocaleString());
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			// Runs on the UI thread. It opens the email chooser with the fetched or composed body,
			// then hides the loading dialog.
			shareEmail_HTML(result);
			dismissLoadingDialog();
			
			// Only an offer whose timed flag is exactly "true" resumes the countdown stopped
			// before the email load.
			if("true".equals(currentOffer.getTimed()))
				startTimeLeftCounter();
		}
	}
}
