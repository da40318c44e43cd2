/*
 * Shows one offer passed in the launching intent: it fills the text fields, loads the offer image
 * along with a zoomable HTML copy in a WebView, and wires buttons for rating, the coupon book,
 * video, map, store and sharing. Ratings are posted through an assistant and remembered per offer
 * id in the private "Offer_Rate" preferences, 2 for like and 1 for dislike, and onResume reads
 * them back to restyle the buttons. Sharing goes through a select dialog whose position picks
 * Facebook, Twitter or email; email fetches its body on a background task and falls back to a
 * locally composed one. The store button reads a location cache and, on a miss, loads the location
 * on a second background task before opening the location screen. Both tasks store their progress
 * dialog in the same m_ProgressDialog field.
 */
package com.zalsanix.milan.ui.activity.offer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.assistants.OfferShareTwitterTweetAssistant;
import com.zalsanix.milan.api.assistants.OfferShowFacebookAssistant;
import com.zalsanix.milan.api.assistants.OfferShowRatingAssistant;
import com.zalsanix.milan.api.assistants.OfferShowShareRegistrationAssistant;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.parsers.OfferShareEmailParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implementing IShareActivity supplies the three share methods that the share dialog's item
 * listener dispatches to by position.
 */
public class OfferShowActivity extends MainMenuActivity implements IShareActivity {

	/**
	 * Intent extra keys: OFFER holds the Offer, read as a Serializable in onCreate, and
	 * FROM_COUPON_BOOK holds a boolean.
	 */
	public static final String OFFER = "com.zalsanix.milan.api.pojos.Offer";
	public static final String FROM_COUPON_BOOK = "from_coupon_book";

	private Offer currentOffer;
	/**
	 * True when the screen was opened from the coupon book; it then blocks the add/remove toggle
	 * with a toast and enables the store button.
	 */
	private boolean fromCouponBook;

	private Button likeButton;
	private Button dislikeButton;
	
	private ImageButton btn_video;
	private ImageButton btn_offer_image_zoom;
	private ImageButton btn_offer_image_zoom_out;

	private ProgressBar pb_offer_image_load;
	
	private Button offershow_button_store;

	/**
	 * Filled from milanapp in onCreate; the rating and share-registration posts and the email
	 * request's basic auth use these values.
	 */
	private String loginName = "";
	private String loginPassword = "";
	private String campaignId = "";
	private String locale = "";
	/**
	 * Shared by LoadOfferShareEmail and LoadLocationTask; whichever task starts last overwrites
	 * the reference.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private MilanSelectDialog selectDialog;

	private RelativeLayout rl_offershow_image_wraper;
	private RelativeLayout rl_offer_zoomed_image;
	private RelativeLayout ly_video_bar;

	private WebView wv_offer_zoomed_image;

	/**
	 * Holds one int per offer id string: 2 means liked, 1 means disliked, and a missing key reads
	 * as 0, meaning not rated.
	 */
	private SharedPreferences sp_rate;
	private SharedPreferences.Editor sp_editor;
	private OfferLocationCacheManager offerLocationCacheManager;
	/**
	 * Long date style in the app's locale, used to format the expiry date.
	 */
	DateFormat df;

	/**
	 * Finishing returns to the previous screen; this matches the back-arrow icon set on the home
	 * button at the end of onCreate.
	 */
	@Override
	public void onClickHome(View v) {
		finish();
	}
	@Override
	public void onClickMenu(View v) {
		this.openOptionsMenu();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_details_offer_show);		
		
		df = DateFormat.getDateInstance(DateFormat.LONG, milanapp.getAppLocale());
		
		sp_rate = milanapp.getSharedPreferences("Offer_Rate", Context.MODE_PRIVATE);
		sp_editor = sp_rate.edit();
		
		offerLocationCacheManager = OfferLocationCacheManager.getInstance();
		
		// The launching intent must carry extras, including the Offer under OFFER; without them
		// bundle or currentOffer is null and the code below throws.
		final Bundle bundle = this.getIntent().getExtras();
		if (bundle.containsKey(FROM_COUPON_BOOK)) {
			fromCouponBook = bundle.getBoolean(FROM_COUPON_BOOK, false);
		} else {
			fromCouponBook = false;
		}

		currentOffer = (Offer)bundle.getSerializable(OFFER);
		rl_offershow_image_wraper = (RelativeLayout)findViewById(R.id.rl_offershow_image_wraper);
		btn_offer_image_zoom = (ImageButton)findViewById(R.id.btn_offer_image_zoom);
		pb_offer_image_load = (ProgressBar)findViewById(R.id.pb_offer_image_load);
		rl_offer_zoomed_image = (RelativeLayout)findViewById(R.id.rl_offer_zoomed_image);
		btn_offer_image_zoom_out = (ImageButton)rl_offer_zoomed_image.findViewById(R.id.btn_offer_image_zoom_out);
		wv_offer_zoomed_image = (WebView)rl_offer_zoomed_image.findViewById(R.id.wv_offer_zoomed_image);		
		offershow_button_store = (Button) findViewById(R.id.offershow_button_store);

		// An alpha of 0x00 makes the WebView background fully transparent, so the zoom overlay's
		// own layout shows through.
		wv_offer_zoomed_image.setBackgroundColor(0x00FFFFFF);
		wv_offer_zoomed_image.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Zoom is left off on the Galaxy Nexus
		if (Build.MODEL.toLowerCase().contentEquals("galaxy nexus") == false) {
			wv_offer_zoomed_image.getSettings().setSupportZoom(true);
			wv_offer_zoomed_image.getSettings().setBuiltInZoomControls(true);
		}
		
		loginName = milanapp.getMilanUserName();
		loginPassword = milanapp.getMilanPassword();
		campaignId = milanapp.getCampaignId();
		locale = milanapp.getAppLocaleString();

		((TextView)findViewById(R.id.offershow_headline)).setText(currentOffer.getHeadline());
		((TextView)findViewById(R.id.offershow_subheading)).setText(currentOffer.getSubheading());
		((TextView)findViewById(R.id.offershow_details)).setText(currentOffer.getDetails());
		
		// If the end date is missing or formatting throws, the expiry field falls back to dashes
		// instead of failing onCreate.
		try {
			((TextView)findViewById(R.id.offershow_expires)).setText(getString(R.string.offer_show_expires_text) + ": " + df.format(currentOffer.getActive_end_date().getTime()));
		}
		catch(Exception e) {
			((TextView)findViewById(R.id.offershow_expires)).setText("-----");
		}		
	
		// A null or empty offer code shows dashes rather than a blank field.
		if (currentOffer.getOffercode() != null && currentOffer.getOffercode().contentEquals("")==false) {
			((TextView)findViewById(R.id.offershow_couponcode)).setText(currentOffer.getOffercode());
		} else {
			((TextView)findViewById(R.id.offershow_couponcode)).setText("-----");
		}

		((TextView)findViewById(R.id.timeleftvalue)).setText(currentOffer.getTime_left());
				
		((TextView)findViewById(R.id.titleBarTitle)).setText("");

		// The coupon book header button appears only when this string resource is exactly "true".
		if (this.getString(R.string.uses_coupon_book).contentEquals("true")) {
			findViewById(R.id.header_add_offer_container).setVisibility(View.VISIBLE);
			findViewById(R.id.header_button_add_offer).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View buttonView) {
					// Toggles membership: an id that is already saved is removed, otherwise it is
					// added, and the button's right drawable shows the new state.
					if (!fromCouponBook) { 
						final String str_id = String.valueOf(currentOffer.getId());
						if (!SavedOffersPersistor.getAllIds(milanapp).contains(str_id)) {
							SavedOffersPersistor.addId(milanapp, str_id, str_id);
							((Button)buttonView).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.coupon_book_added), null);
							Toast.makeText(getApplicationContext(), R.string.coupon_added_offer, Toast.LENGTH_SHORT).show();
						} else {
							SavedOffersPersistor.removeId(milanapp, str_id);
							((Button)buttonView).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.coupon_book_add), null);
							Toast.makeText(getApplicationContext(), R.string.coupon_removed_offer, Toast.LENGTH_SHORT).show();
						}
						// After each toggle the favorites list is reloaded with every saved id;
						// with three saved ids this passes 1 and 3.
						Object[] idsArray = SavedOffersPersistor.getAllIds(milanapp).toArray();
						FavoriteOffersListManager favoriteOffersListManager = FavoriteOffersListManager.getInstance(milanapp, null);
						favoriteOffersListManager.startLoadingFavoriteOffers(idsArray, 1, idsArray.length);
					} else {
						Toast.makeText(milanapp, R.string.coupon_already_has_offer, Toast.LENGTH_LONG).show();
					}
					
				}
			});
		}
		
		btn_video = (ImageButton)findViewById(R.id.btn_video);
		ly_video_bar = (RelativeLayout)findViewById(R.id.ly_video_bar);
		
		// The video bar and the video button open the same URL with ACTION_VIEW; the bar is shown
		// only when the URL is non-empty.
		if(currentOffer.getVideoUrl() != null && currentOffer.getVideoUrl().length()>0){
			ly_video_bar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setData(Uri.parse(currentOffer.getVideoUrl()));
					startActivity(intent);			
				}
			});
			btn_video.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setData(Uri.parse(currentOffer.getVideoUrl()));
					startActivity(intent);			
				}
			});
			ly_video_bar.setVisibility(View.VISIBLE);
		} else {
			ly_video_bar.setVisibility(View.GONE);
		}
		
		final Button headerShareButton = (Button) findViewById(R.id.header_button_share);		
		findViewById(R.id.header_share_container).setVisibility(View.VISIBLE);

		// The time-limited section stays visible only when getTimed is the string "true"; null or
		// any other value hides it.
		if (currentOffer.getTimed()==null || currentOffer.getTimed().equals("true")==false) {
			findViewById(R.id.RelativeLayoutTimeLimited).setVisibility(View.GONE);
		}
		
		String imageURL = currentOffer.getImageurl();
		// A null or empty URL, or one containing "missing.png", skips loading and hides the whole
		// image area.
		if (imageURL != null && imageURL.length()>0 && imageURL.contains("missing.png")==false) {
			
			final ImageView loc_img = (ImageView) findViewById(R.id.offershow_image);
			ImageLoader imageLoader = new ImageLoader();
			
			// A URL with no scheme separator is treated as relative and prefixed with the API base
			// URL.
			if (imageURL.toLowerCase().contains("://") == false)
			{
				imageURL = milanapp.getApiUrl() + imageURL;
			}

			pb_offer_image_load.setVisibility(View.VISIBLE);			
			imageLoader.bind(loc_img, imageURL, new ImageLoader.Callback() {				
				@Override
				public void onImageLoaded(ImageView imageView, String url) {
					// Converts 300 dp to pixels; at density 2.0 the minimum height is 600 px.
					imageView.setMinimumHeight(Math.round(300 * getResources().getDisplayMetrics().density));
					rl_offershow_image_wraper.setBackgroundColor(Color.parseColor("#cdcdcd"));
					imageView.startAnimation(AnimationUtils.loadAnimation(OfferShowActivity.this, android.R.anim.fade_in));
					pb_offer_image_load.setVisibility(View.GONE);
					btn_offer_image_zoom.setVisibility(View.VISIBLE);
					// The zoom copy is loaded, and the zoom button shown, only after a successful
					// load, so zooming never opens an empty view.
					wv_offer_zoomed_image.loadDataWithBaseURL(null, getHTMLforImage(url), "text/html", "UTF-8", null);
				}
				
				@Override
				public void onImageError(ImageView imageView, String url, Throwable error) {
					// On failure the whole image wrapper is hidden, which also removes the
					// tap-to-zoom target.
					Toast.makeText(getApplicationContext(), "Error Loading Image: " + error.getMessage(), Toast.LENGTH_LONG).show();
					rl_offershow_image_wraper.setVisibility(View.GONE);
				}
			});

		} else {
			rl_offershow_image_wraper.setVisibility(View.GONE);
		}
		
		likeButton = (Button) findViewById(R.id.offershow_button_like);
		dislikeButton = (Button) findViewById(R.id.offershow_button_dislike);
		
		// All these views share the one listener ocl, which dispatches on the view id.
		likeButton.setOnClickListener(ocl);
		dislikeButton.setOnClickListener(ocl);
		rl_offershow_image_wraper.setOnClickListener(ocl);
		btn_offer_image_zoom_out.setOnClickListener(ocl);
		btn_offer_image_zoom.setOnClickListener(ocl);
		headerShareButton.setOnClickListener(ocl);
		findViewById(R.id.ly_btn_offer_map).setOnClickListener(ocl);
				
		// The store button exists only for coupon-book entries; otherwise it is hidden.
		if(fromCouponBook){
			offershow_button_store.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A cache hit opens the location at once; a miss starts LoadLocationTask with
					// the location id first and the category id second, the order doInBackground
					// reads them in.
					if(offerLocationCacheManager.getOfferLocations().containsKey(currentOffer.getLocation_id())){
						Intent locationIntent = new Intent(OfferShowActivity.this,LocationShowActivity.class);
						locationIntent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(currentOffer.getLocation_id()));
						locationIntent.putExtra("trackerViewName", currentOffer.getLocation_name());
						startActivity(locationIntent);
					} else {
						new LoadLocationTask().execute(currentOffer.getLocation_id(),currentOffer.getCategory_id());
					}
				}
			});
		} else {
			offershow_button_store.setVisibility(View.GONE);
		}
		
		((ImageButton)findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);
	}
	
	/**
	 * Runs on every return to the screen, so coupon-book and rating changes made elsewhere are
	 * reflected in the buttons.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		
		final String str_id = String.valueOf(currentOffer.getId());
		if (SavedOffersPersistor.getAllIds(milanapp).contains(str_id)) {
			((Button) findViewById(R.id.header_button_add_offer)).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.coupon_book_added), null);
		}
		
		// Value 1 selects dislike and 2 selects like; 0 or any other value leaves both buttons in
		// their layout state.
		if(sp_rate.getInt(str_id, 0)==1){
			setButtonsToLike(false);
		} else if(sp_rate.getInt(str_id, 0)==2){
			setButtonsToLike(true);
		}
	}
	
	/**
	 * Builds a small HTML page that sizes the image to the screen width in dp minus 10; for
	 * example, 1080 px at density 3.0 gives 360 - 10 = 350. The alt text takes the URL from its
	 * last slash up to, but not including, its final character.
	 */
	private String getHTMLforImage(String _url){
		DisplayMetrics dm= getResources().getDisplayMetrics();
		int image_width = Math.round(dm.widthPixels/dm.density - 10);
		return "<html><head><title></title><meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />"
					+ "<meta name=\"viewport\" content=\"width=device-width, maximum-scale=2.0, initial-scale=1.0, user-scalable=yes minimum-scale=1.0;\">"
					+ "</head><body><table width='100%' height='100%'><tr><td>"
					+ String.format("<img src='%s' style='width:%s; float:center;' alt='%s'",_url,image_width,_url.subSequence(_url.lastIndexOf("/"), _url.length()-1))
					+ "</td></tr></table></body></html>";
	}
	
	/**
	 * Like and dislike each post the rating, store it under the offer id, commit at once and
	 * restyle the buttons; the stored value is what onResume reads.
	 */
	View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			if (viewId == R.id.offershow_button_like) {
							OfferShowRatingAssistant.postPositiveRating(OfferShowActivity.this, UrlUtil.composeOfferRatingsUrl(milanapp), currentOffer, campaignId, loginName, loginPassword);
							sp_editor.putInt(String.valueOf(currentOffer.getId()), 2);
							sp_editor.commit();
							setButtonsToLike(true);
			} else if (viewId == R.id.offershow_button_dislike) {
							OfferShowRatingAssistant.postNegativeRating(OfferShowActivity.this, UrlUtil.composeOfferRatingsUrl(milanapp), currentOffer, campaignId, loginName, loginPassword);
							sp_editor.putInt(String.valueOf(currentOffer.getId()), 1);
							sp_editor.commit();
							setButtonsToLike(false);
			} else if (viewId == R.id.header_button_share) {
							// The label order must match the values 0, 1, 2 and the positions
							// handled in shareItemSelect.
							String[] shareOptionLabals = { getString(R.string.share_menu_facebook),
									getString(R.string.share_menu_twitter), getString(R.string.share_menu_email),
							};

							int[] shareOptionsValues = { 0, 1, 2 };
							
							selectDialog = new MilanSelectDialog(OfferShowActivity.this, shareOptionsValues,
									shareOptionLabals, 0, shareItemSelect,
									getString(R.string.share));

							selectDialog.show();
			} else if (viewId == R.id.btn_offer_image_zoom || viewId == R.id.rl_offershow_image_wraper) {
							rl_offer_zoomed_image.setVisibility(View.VISIBLE);
							wv_offer_zoomed_image.startAnimation(AnimationUtils.loadAnimation(OfferShowActivity.this, android.R.anim.fade_in));
			} else if (viewId == R.id.btn_offer_image_zoom_out) {
							rl_offer_zoomed_image.setVisibility(View.GONE);
			} else if (viewId == R.id.ly_btn_offer_map) {
							// The map screen receives a list holding only this offer, so it shows
							// just this offer's location.
							Intent intent = new Intent(OfferShowActivity.this, LocationsMapActivity.class);
							ArrayList<Offer> m_offers = new ArrayList<Offer>();
							m_offers.add(currentOffer);
							intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", m_offers);
							intent.putExtra("MapTitle", currentOffer.getLocation_name());							
							intent.putExtra("trackerViewName",currentOffer.getLocation_name() + " Map Screen");
							OfferShowActivity.this.startActivity(intent);
			}
		}
	};	
	
	/**
	 * True marks like as chosen (green, disabled) and resets dislike to the default, enabled
	 * style; false does the mirror image. Padding of 10, 0, 30, 0 dp is converted per density, so
	 * at 1.5 it becomes 15, 0, 45, 0 px, and it is applied after each background because setting a
	 * background can replace the view's padding with the drawable's own.
	 */
	private void setButtonsToLike(Boolean flag){
		float px_scale = getResources().getDisplayMetrics().density;
		
		if(flag==true){
			
			likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.location_details_btn_green_selected));
			int[] bkgFauxDp_Arr = {10, 0, 30, 0};
			int[] bkgPixels = {0, 0, 0, 0};
			for (int i = 0; i < bkgPixels.length; i++) {
				bkgPixels[i] = Math.round(bkgFauxDp_Arr[i] * px_scale);
			}
			likeButton.setPadding(bkgPixels[0], bkgPixels[1], bkgPixels[2], bkgPixels[3]);							
			
			likeButton.setEnabled(false);
			dislikeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_button));
			int[] bkgFauxDpDis_Arr = {10, 0, 30, 0};
			int[] bkgPixelsDis = {0, 0, 0, 0};
			
			for (int i = 0; i < bkgPixelsDis.length; i++) {
				bkgPixelsDis[i] = Math.round(bkgFauxDpDis_Arr[i] * px_scale);
			}
			dislikeButton.setPadding(bkgPixelsDis[0], bkgPixelsDis[1], bkgPixelsDis[2], bkgPixelsDis[3]);							
			
			dislikeButton.setEnabled(true);
		}
		else{
			float px_scale_2 = getResources().getDisplayMetrics().density;

			dislikeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.location_details_btn_red_selected));
			int[] dislikeBkgFauxDp_Arr = {10, 0, 30, 0};
			int[] dislikeBkgPixels = {0, 0, 0, 0};
			for (int i = 0; i < dislikeBkgPixels.length; i++) {
				dislikeBkgPixels[i] = Math.round(dislikeBkgFauxDp_Arr[i] * px_scale_2);
			}
			dislikeButton.setPadding(dislikeBkgPixels[0], dislikeBkgPixels[1], dislikeBkgPixels[2], dislikeBkgPixels[3]);							

			dislikeButton.setEnabled(false);
			likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_button));
			
			int[] likeBkgFauxDp_Arr = {10, 0, 30, 0};
			int[] likeBkgPixels = {0, 0, 0, 0};
			for (int i = 0; i < likeBkgPixels.length; i++) {
				likeBkgPixels[i] = Math.round(likeBkgFauxDp_Arr[i] * px_scale_2);
			}
			likeButton.setPadding(likeBkgPixels[0], likeBkgPixels[1], likeBkgPixels[2], likeBkgPixels[3]);							
			
			likeButton.setEnabled(true);
		}
	}
	
	/**
	 * Positions 0, 1 and 2 map to Facebook, Twitter and email; the dialog is dismissed after any
	 * click, including unknown positions.
	 */
	AdapterView.OnItemClickListener shareItemSelect = new AdapterView.OnItemClickListener() { 
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			switch(position) {
				case 0:
					shareViaFacebook();
						break;
					
				case 1:
					shareViaTwitter();
						break;
						
				case 2:
					shareViaEmail();
						break;
						
				default:
						break;
			}
			
			selectDialog.dismiss();
		}
	};
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The share is registered with the server first, then the Facebook attachment is built and
	 * passed to FacebookShareActivity under "facebook.attachment".
	 */
	@Override
	public void shareViaFacebook() {
		OfferShowShareRegistrationAssistant.postRegistration(OfferShowActivity.this, UrlUtil.composeOfferShareRegistrationUrl(milanapp), locale, currentOffer, campaignId, "Facebook", loginName, loginPassword);	
		String attachment = OfferShowFacebookAssistant.composeFacebookAttachment(currentOffer, milanapp.getApiUrl(), campaignId, locale);
		
		final Bundle bundle = new Bundle();
		bundle.putString("facebook.attachment", attachment);
		final Intent facebookPostIntent = new Intent(OfferShowActivity.this, FacebookShareActivity.class);
		facebookPostIntent.putExtras(bundle);
		
		OfferShowActivity.this.startActivity(facebookPostIntent);			
	}

	@Override
	public void shareViaTwitter() {
		// The tweet text is requested with the configurable login strings from resources rather
		// than the user's login, then handed to TwitterAuthActivity under "content.to.tweet".
		OfferShowShareRegistrationAssistant.postRegistration(OfferShowActivity.this, UrlUtil.composeOfferShareRegistrationUrl(milanapp), milanapp.getAppLocaleString(), currentOffer, campaignId, "Twitter", loginName, loginPassword);
		String offerShowTweet = OfferShareTwitterTweetAssistant.runObtainShareTextThread(milanapp, UrlUtil.composeOfferSharesUrl(milanapp), campaignId, currentOffer.getId(), currentOffer.getCategory_id(), currentOffer.getHeadline(), getString(R.string.share_text), getString(R.string.configurable_login_name), getString(R.string.configurable_login_password));
			final Bundle bundle = new Bundle();
			bundle.putString("content.to.tweet", offerShowTweet);
			final Intent twitterIntent = new Intent(OfferShowActivity.this, TwitterAuthActivity.class);
			twitterIntent.putExtras(bundle);
			
			OfferShowActivity.this.startActivity(twitterIntent);
	}


	@Override
	public void shareViaEmail() {
		// The registration post runs first; the email body itself is fetched asynchronously by
		// LoadOfferShareEmail.
		OfferShowShareRegistrationAssistant.postRegistration(OfferShowActivity.this, UrlUtil.composeOfferShareRegistrationUrl(milanapp), locale, currentOffer, campaignId, "Email", loginName, loginPassword);			
		new LoadOfferShareEmail().execute();
	}
	
	/**
	 * Shows a cancelable progress dialog, posts the share request XML, and parses the reply into
	 * an email body. On any exception it reports the message and uses a locally composed body, so
	 * onPostExecute still opens the email. Canceling through the dialog cancels the task, and then
	 * onPostExecute does not run and no email is opened.
	 */
	private class LoadOfferShareEmail extends AsyncTask<Void, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
						
			m_ProgressDialog = ProgressDialog.show(OfferShowActivity.this,
					getString(R.string.progress_text_please_wait),
					getString(R.string.progress_text_retrieving_data), true);
			m_ProgressDialog.setCancelable(true);
			m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					LoadOfferShareEmail.this.cancel(true);
				}
			});
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String shareEmail;
			
			// The offer id and "0" are passed as strings into the request XML.
			String request_xml = EmailAssistant.composeShareOfferXml(milanapp, String.valueOf(currentOffer.getId()), String.valueOf(0));
			String url = EmailAssistant.composeShareOfferUrl();
			
			Log.d("Offer Details Share Email Url", url);
		
			OfferShareEmailParser parser = new OfferShareEmailParser();
			
			try {
				HttpPost httppost = new HttpPost(new URL(url).toString());
				// The XML body is encoded as UTF-8, and the header below declares the same
				// charset.
				StringEntity se = new StringEntity(request_xml, "UTF-8"); 
				se.setContentType("text/xml");
				
				httppost.setEntity(se);
				httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// A null host with any port makes the credentials apply to any host and port the
				// request reaches.
				httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, AuthScope.ANY_PORT), new UsernamePasswordCredentials(loginName, loginPassword));
				HttpResponse httpResponse = httpClient.execute(httppost);
				Log.d("Offer Details", "Response Status: " + httpResponse.getStatusLine().toString());
							
				shareEmail = parser.parse(httpResponse.getEntity().getContent());
			} catch(Exception e) {
				Log.e("Offer Details", e.toString());
				e.printStackTrace();
							
				// publishProgress carries the error to the UI thread, where onProgressUpdate
				// dismisses the dialog and shows an alert; the fallback body below is still
				// returned.
				publishProgress(e.getMessage());
				shareEmail = EmailAssistant.composeOfferEmail(OfferShowActivity.this, currentOffer, getResources().getString(R.string.configurable_campaign_id), getResources().getString(R.string.configurable_locale));					
			}
			
			return shareEmail;	
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();	
			}
			
			showAlert(getString(R.string.error), values[0], null);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String shareEmail) {
			super.onPostExecute(shareEmail);
			shareEmail_HTML(shareEmail);
			
			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();	
			}
		}
	};
	
	/**
	 * Appends the app footer to the body and sends it with ACTION_SEND as text/html, using the
	 * headline as the subject and the body parsed through Html.fromHtml.
	 */
	private void shareEmail_HTML(String shareEmail) {
		String imageURL = currentOffer.getImageurl();
		if (imageURL != null && imageURL.toLowerCase().contains("://") == false) {
			imageURL = milanapp.getApiUrl() + imageURL;
		}
		shareEmail += EmailAssistant.composeEmailShareFooter(milanapp, getString(R.string.app_name), getString(R.string.android_app), getString(R.string.download_the_app_at), getString(R.string.configurable_campaign_id), String.valueOf(currentOffer.getId()), getString(R.string.configurable_locale));
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, currentOffer.getHeadline());
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shareEmail));

		// If no activity can handle the send intent, startActivity throws and a toast asks the
		// user to set up email first.
		try {
			startActivity(emailIntent);
		}
		catch(Exception e){
			Toast.makeText(getApplicationContext(), R.string.warning_setup_email_first, Toast.LENGTH_LONG).show();
		}
	}
	
	private void printResponseData(final HttpResponse httpResponse) {
		StringBuilder responseData = new StringBuilder();
		try {
			// The "\\A" delimiter matches only at the start of input, so the scanner returns the
			// whole stream as one token.
			Scanner scanner = new Scanner(httpResponse.getEntity().getContent(), "UTF-8").useDelimiter("\\A");
			while(scanner.hasNext()) {
				responseData = responseData.append(scanner.next());
			}
			Log.d("Offer Details Share via Email", "Response XML:" + responseData.toString());
			scanner.close();
		}
		catch(IllegalStateException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Fetches the offer's location in the background, caches it under its location id, and opens
	 * LocationShowActivity if the cache then holds the offer's location.
	 */
	private class LoadLocationTask extends AsyncTask<Integer, String, Loc> {

		private String strMsg = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			m_ProgressDialog = ProgressDialog.show(OfferShowActivity.this,
					getString(R.string.progress_text_please_wait),
					getString(R.string.progress_text_retrieving_data), true);
			m_ProgressDialog.setCancelable(true);
			m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					LoadLocationTask.this.cancel(true);
				}
			});
		}

		@Override
		protected Loc doInBackground(Integer... params) {

			Loc loc = null;
			// params[0] is the location id and params[1] the category id, matching the execute
			// call in onCreate.
			int location_id = params[0];
			int category_id = params[1];

			try {
				final String url = UrlUtil.composeLocationUrl(milanapp, location_id, category_id, milanapp.useJSON());								

				// The JSON path takes the first location in the list, leaving loc null for an
				// empty list; the XML path calls parse with -1.
				if (milanapp.useJSON()) {
					final LocationsJSONParser jsonParser = new LocationsJSONParser(url, milanapp);
					final ArrayList<Loc> locs = jsonParser.parse();
					
					if (locs.size() > 0) {
						loc = locs.get(0);
					}
				} else {
					final LocationXmlParser locationXmlParser = new LocationXmlParser(url, milanapp);
					loc = locationXmlParser.parse(-1);				
				}
				// A null result returns without setting strMsg, so onPostExecute only dismisses
				// the dialog.
				if (loc == null) {
					return null;
				}
				
				if (loc.getOffers().size() > 0) {
					for (Offer offer : loc.getOffers()) {
						// Offers without a timed flag get "false" and a time left of "0", so
						// screens that read these fields see defined values.
						if (offer.getTimed() == null) {
	        	        	offer.setTimed("false");
		                	offer.setTime_left("0");
	        	        }
					}
				}
				
				// Caching happens only after a full successful pass; if an exception is thrown
				// after loc is set, loc is still returned but not cached, and onPostExecute then
				// opens nothing.
				offerLocationCacheManager.addLocation(location_id, loc);
			} catch (Exception e) {
				Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
				e.printStackTrace();
				
				strMsg = getString(R.string.error) + ": " + e.getMessage();
			}

			return loc;
		}

		@Override
		protected void onPostExecute(Loc loc) {
			super.onPostExecute(loc);
			
	        if (strMsg.length() > 0) {
	        	Toast.makeText(OfferShowActivity.this, strMsg, Toast.LENGTH_LONG).show();
	        }
	        
	        // Opens the location only when a result arrived and the cache now holds the offer's
	        // location id.
	        if (loc != null && offerLocationCacheManager.getOfferLocations().containsKey(currentOffer.getLocation_id())) {
        		Intent locationIntent = new Intent(OfferShowActivity.this,LocationShowActivity.class);
				locationIntent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(currentOffer.getLocation_id()));
				locationIntent.putExtra("trackerViewName", currentOffer.getLocation_name());
				startActivity(locationIntent);				
			}
	        
			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();	
			}
		}
	}
}
