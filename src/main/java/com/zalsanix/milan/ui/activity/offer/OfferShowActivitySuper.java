/*
 * Shows one offer passed in the launching intent: it fills text, expiry and image views, then
 * routes every button tap through one shared click listener that dispatches by view id. A like or
 * dislike is posted through the rating helper and stored per offer id in the "Offer_Rate"
 * preferences, and onResume reads that value back to restore the button state. The share button
 * opens a select dialog whose chosen position runs the Facebook, Twitter or email share, and each
 * share first posts a share registration. When the coupon-book resource flag is on, the offer id
 * can be saved and the favourites list reloaded.
 */
package com.zalsanix.milan.ui.activity.offer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.assistants.OfferShareTwitterTweetAssistant;
import com.zalsanix.milan.api.assistants.OfferShowFacebookAssistant;
import com.zalsanix.milan.api.assistants.OfferShowRatingAssistant;
import com.zalsanix.milan.api.assistants.OfferShowShareRegistrationAssistant;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.persistence.SavedOffersPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.text.DateFormat;
import java.util.ArrayList;

/*******************************************************************************
 * 
 * @Note (List Breakdown)
 * 1. Likes and Dislike buttons perform their necessary actions
 * 2. Facebook, Twitter and Email sharing events are performed
 * 
 *******************************************************************************/
public class OfferShowActivitySuper extends MainMenuActivity implements IShareActivity {
	/**
	 * Set from the OFFER extra in onCreate; every handler and onResume reads it afterwards, so
	 * they rely on onCreate having run first.
	 */
	private Offer currentOffer;
	/**
	 * Filled from milanapp in onCreate and passed to the rating and share-registration calls; they
	 * stay empty strings until then.
	 */
	private String loginName = "", loginPassword = "", campaignId = "", locale = "";
	/**
	 * Extra key under which the launching intent must put a serializable Offer.
	 */
	public static final String OFFER = "com.zalsanix.milan.api.pojos.Offer";
	/**
	 * Extra key for a boolean; when it is true the map button stays visible.
	 */
	public static final String FROM_COUPON_BOOK = "from_coupon_book";
	private Button likeButton;
	private Button dislikeButton;
	
	private ImageButton btn_offer_image_zoom;
	private ImageButton btn_offer_image_zoom_out;
	private RelativeLayout rl_offer_zoomed_image;
	private ImageView img_offer_zoomed_image;
	private RelativeLayout ly_btn_offer_map;
	/**
	 * Long date style in the app locale, used only for the expiry line.
	 */
	DateFormat df;
	
	private RelativeLayout rl_offershow_image_wraper;
	private ProgressBar pb_offer_image_load;

	/**
	 * Keyed by the offer id as a string: 2 means liked, 1 means disliked, and a missing key reads
	 * as 0 (not rated).
	 */
	private SharedPreferences sp_rate;
	/**
	 * One editor kept for the activity's life; each rating is committed right after it is written.
	 */
	private SharedPreferences.Editor sp_editor;
	/**
	 * Kept so shareItemSelect can dismiss the dialog after a choice.
	 */
	private MilanSelectDialog selectDialog;
	/**
	 * Stays false when the extra is absent, which hides the map button.
	 */
	private boolean fromCouponBook = false;

	/**
	 * Home closes this screen, which matches the back-arrow icon set at the end of onCreate.
	 */
	@Override
	public  void onClickHome(View v) { finish(); }  

	@Override
	public  void onClickMenu(View v) { openOptionsMenu(); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_details_offer_show_super);
		Bundle extras = getIntent().getExtras();
		// containsKey is called on extras directly, so the launching intent must carry extras.
		if (extras.containsKey(FROM_COUPON_BOOK)) {
			fromCouponBook = extras.getBoolean(FROM_COUPON_BOOK, false);
		}
		currentOffer = (Offer)extras.getSerializable(OFFER);		
		df = DateFormat.getDateInstance(DateFormat.LONG, ((MilanApp)getApplication()).getAppLocale());
		sp_rate = getApplication().getSharedPreferences("Offer_Rate", Context.MODE_PRIVATE);
		sp_editor = sp_rate.edit();
				
		rl_offershow_image_wraper = (RelativeLayout) findViewById(R.id.rl_offershow_image_wraper);
		btn_offer_image_zoom = (ImageButton) findViewById(R.id.btn_offer_image_zoom);
		pb_offer_image_load = (ProgressBar) findViewById(R.id.pb_offer_image_load);
		ly_btn_offer_map = (RelativeLayout) findViewById(R.id.ly_btn_offer_map);
		
		rl_offer_zoomed_image = (RelativeLayout) findViewById(R.id.rl_offer_zoomed_image);
		// Looked up inside the zoom overlay rather than the whole layout.
		btn_offer_image_zoom_out = (ImageButton) rl_offer_zoomed_image.findViewById(R.id.btn_offer_image_zoom_out);
		img_offer_zoomed_image = (ImageView) rl_offer_zoomed_image.findViewById(R.id.img_offer_zoomed_image);
		
		// share stuff
		Button headerShareButton = (Button) findViewById(R.id.header_button_share);
		
		loginName = milanapp.getMilanUserName();
		loginPassword = milanapp.getMilanPassword();
		campaignId = milanapp.getCampaignId();
		locale = milanapp.getAppLocaleString();
		
		TextView headline = (TextView) findViewById(R.id.offershow_headline);
		headline.setText(currentOffer.getHeadline());
		TextView subheading = (TextView) findViewById(R.id.offershow_subheading);
		subheading.setText(currentOffer.getSubheading());
		TextView details = (TextView) findViewById(R.id.offershow_details);
		details.setText(currentOffer.getDetails());
		TextView expires = (TextView) findViewById(R.id.offershow_expires);
		
		// If the end date is missing or formatting throws, the exception is swallowed and the
		// expiry text is left as the layout set it.
		try {
			
			expires.setText(getString(R.string.offer_show_expires_text)+": "+df.format(currentOffer.getActive_end_date().getTime()));
			
		} catch (Exception e) {
			
		}
		
		TextView couponcode = (TextView) findViewById(R.id.offershow_couponcode);
		couponcode.setText(currentOffer.getOffercode());

		TextView timeleftvalue = (TextView) findViewById(R.id.timeleftvalue);
		timeleftvalue.setText(currentOffer.getTime_left());
		
		final TextView titleBarTitle = (TextView)findViewById(R.id.titleBarTitle);
		titleBarTitle.setText("");
		
		// Coupon-book saving is switched by a string resource that must be exactly "true"
		// (contentEquals is case-sensitive).
		if (getString(R.string.uses_coupon_book).contentEquals("true")) {
			findViewById(R.id.header_add_offer_container).setVisibility(View.VISIBLE);
			Button addOfferButton = (Button) findViewById(R.id.header_button_add_offer);
			addOfferButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saved ids are the offer id as a string. A duplicate tap only shows the
					// "already has offer" toast and stores nothing.
					if (!SavedOffersPersistor.getAllIds(milanapp).contains(String.valueOf(currentOffer.getId()))) {
						SavedOffersPersistor.addId(milanapp, String.valueOf(currentOffer.getId()), String.valueOf(currentOffer.getId()));
						Toast.makeText(getApplicationContext(), R.string.coupon_added_offer, Toast.LENGTH_SHORT).show();
						((Button)v).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.coupon_book_added), null);
						// After adding, the full saved id list is passed to the favourites manager
						// with 1 and the number of saved ids, so the list reloads with the new
						// offer.
						Object [] favoriteOffers = SavedOffersPersistor.getAllIds(milanapp).toArray();
						FavoriteOffersListManager m = FavoriteOffersListManager.getInstance(milanapp, null);
						m.startLoadingFavoriteOffers(favoriteOffers, 1, favoriteOffers.length);
					} else {
						Toast.makeText(getApplicationContext(), R.string.coupon_already_has_offer, Toast.LENGTH_LONG).show();
					}
				}
			} );
		}
		
		findViewById(R.id.header_share_container).setVisibility(View.VISIBLE);
		// The time-limited section is hidden unless getTimed is exactly "true". The null check
		// runs first, so a null value hides it instead of throwing.
		if (currentOffer.getTimed() == null || !currentOffer.getTimed().equals("true"))
			findViewById(R.id.RelativeLayoutTimeLimited).setVisibility(View.GONE);
		
		// The image is loaded only for a non-empty URL that does not contain "missing.png";
		// otherwise the wrapper is hidden at the else branch.
		if (currentOffer.getImageurl() != null && currentOffer.getImageurl().length() > 0 && !currentOffer.getImageurl().contains("missing.png"))	{
			ImageView img = (ImageView) findViewById(R.id.offershow_image);
			ImageLoader imageLoader = new ImageLoader();
			String imageURL = currentOffer.getImageurl();
			
			if(!imageURL.toLowerCase().contains("://")){
				imageURL = milanapp.getApiUrl()+imageURL;
			}
			// The spinner stays visible until onImageLoaded hides it.
			pb_offer_image_load.setVisibility(View.VISIBLE);
			imageLoader.bind(img, imageURL, new ImageLoader.Callback() {          	
				@Override
				public void onImageLoaded(ImageView imageView, String url) {					
					// Prepare fade-in animation
					imageView.setAlpha(0);
					
					// The alpha is set to 0 just before this, so the fade-in task starts from an
					// invisible image.
					ImageViewFadeInTask fadeInTask = new ImageViewFadeInTask();
					fadeInTask.execute(imageView);

					pb_offer_image_load.setVisibility(View.GONE);
					// Copies the loaded drawable into the zoom overlay. If loading never succeeds,
					// the overlay has no image of its own.
					img_offer_zoomed_image.setImageDrawable(imageView.getDrawable());
				}
				@Override
				public void onImageError(ImageView imageView, String url, Throwable error) {
					
					Toast.makeText(getApplicationContext(), "Error Loading Image: " + error.getMessage (), Toast.LENGTH_LONG).show();
					// On error the whole image wrapper is hidden, which also removes it as a zoom
					// tap target.
					rl_offershow_image_wraper.setVisibility(View.GONE);
				}
			});
		}else{
			rl_offershow_image_wraper.setVisibility(View.GONE);
		}
		
		likeButton = (Button) findViewById(R.id.offershow_button_like);
		dislikeButton = (Button) findViewById(R.id.offershow_button_dislike);
		
		// All seven views share offerClickListener, which tells them apart by view id.
		likeButton.setOnClickListener(offerClickListener);
		dislikeButton.setOnClickListener(offerClickListener);
		rl_offershow_image_wraper.setOnClickListener(offerClickListener);
		ly_btn_offer_map.setOnClickListener(offerClickListener);
		btn_offer_image_zoom_out.setOnClickListener(offerClickListener);
		btn_offer_image_zoom.setOnClickListener(offerClickListener);
		headerShareButton.setOnClickListener(offerClickListener);
		
		// The map button is shown only when the screen was opened from the coupon book.
		if(!fromCouponBook)
			ly_btn_offer_map.setVisibility(View.GONE);
		ImageButton btnHome = (ImageButton)( findViewById(R.id.header_button_home));
		btnHome.setImageResource(R.drawable.back_arrow);		
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
    	// Runs on every resume, so the saved-offer icon and rating buttons also reflect changes
    	// made while another screen was in front.
    	if (SavedOffersPersistor.getAllIds(milanapp).contains(String.valueOf(currentOffer.getId()))) {
    		((Button)findViewById(R.id.header_button_add_offer)).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.coupon_book_added), null);
    	}
		// 1 restores the disliked state and 2 the liked state; any other value leaves the buttons
		// as the layout defines them.
		if(sp_rate.getInt(String.valueOf(currentOffer.getId()), 0) == 1){
			setButtonsToLike(false);
		}else if(sp_rate.getInt(String.valueOf(currentOffer.getId()), 0) == 2){
			setButtonsToLike(true);
		}
	}
		
	/**
	 * The chosen button gets a highlighted background and is disabled, so the same rating cannot
	 * be sent twice in a row. The other button is reset to the plain background and enabled.
	 * Padding is reapplied after each background change because setting a background can replace a
	 * view's padding. For example, at density 2.0 the padding is 20 px left and 60 px right.
	 */
	private void setButtonsToLike(Boolean userLikes){
		
		
		float density = getResources().getDisplayMetrics().density;
		
		if(userLikes){
			likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.location_details_btn_green_selected));
			likeButton.setPadding(Math.round(10*density), 0, Math.round(30*density), 0);
			likeButton.setEnabled(false);
			dislikeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_button));
			dislikeButton.setPadding(Math.round(10*density),0,Math.round(30*density),0);
			dislikeButton.setEnabled(true);
		}else{
			dislikeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.location_details_btn_red_selected));
			dislikeButton.setPadding(Math.round(10*density), 0, Math.round(30*density), 0);
			dislikeButton.setEnabled(false);
			likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_button));
			likeButton.setPadding(Math.round(10*density),0,Math.round(30*density),0);
			likeButton.setEnabled(true);
		}
	}

	/**
	 * Passes every menu item straight to the parent, adding no handling of its own.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return super.onOptionsItemSelected(menuItem);
	}

	View.OnClickListener offerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This id string is also the preferences key used in onResume.
			String offerIdString = String.valueOf(currentOffer.getId());
			if (v.getId() == R.id.offershow_button_like) {
				OfferShowRatingAssistant.postPositiveRating(OfferShowActivitySuper.this, UrlUtil.composeOfferRatingsUrl(milanapp)
						, currentOffer, campaignId, loginName, loginPassword);
				// The rating is stored and committed synchronously before the buttons update, so a
				// later onResume shows the same state.
				sp_editor.putInt(offerIdString, 2);
				sp_editor.commit();
				setButtonsToLike(true);
			}else if (v.getId() == R.id.offershow_button_dislike) {
				OfferShowRatingAssistant.postNegativeRating(OfferShowActivitySuper.this, UrlUtil.composeOfferRatingsUrl(milanapp)
						, currentOffer, campaignId, loginName, loginPassword);
				sp_editor.putInt(offerIdString, 1);
				sp_editor.commit();
				setButtonsToLike(false);
			}else if(v.getId() == R.id.header_button_share){
				// The item order must match optionValues and the switch positions in
				// shareItemSelect: 0 is Facebook, 1 is Twitter, 2 is email.
				String[] items = { getString(R.string.share_menu_facebook), getString(R.string.share_menu_twitter)
				 		, getString(R.string.share_menu_email)};
				int [] optionValues = {0,1,2};
				selectDialog = new MilanSelectDialog(OfferShowActivitySuper.this, optionValues, items, 0, shareItemSelect, getString(R.string.share));
				selectDialog.show();
			}else if(v.getId() == R.id.rl_offershow_image_wraper || v.getId() == R.id.btn_offer_image_zoom){
				rl_offer_zoomed_image.setVisibility(View.VISIBLE);
				img_offer_zoomed_image.setAlpha(0);

				ImageViewFadeInTask fadeInTask = new ImageViewFadeInTask();
				fadeInTask.execute(img_offer_zoomed_image);
			}else if(v.getId() == R.id.ly_btn_offer_map){
				Intent intent = new Intent(OfferShowActivitySuper.this, LocationsMapActivity.class);
				// The single offer is wrapped in a one-item list because the map screen takes a
				// list extra of offers.
				ArrayList<Offer> temparray = new ArrayList<Offer>();
				temparray.add(currentOffer);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", temparray);
				intent.putExtra("MapTitle", currentOffer.getLocation_name());
				intent.putExtra("trackerViewName", String.valueOf(currentOffer.getLocation_name()) + " Map Screen");
				startActivity(intent);
			}else if(v.getId() == R.id.btn_offer_image_zoom_out){
				rl_offer_zoomed_image.setVisibility(View.GONE);
			}
		}
	};

	AdapterView.OnItemClickListener shareItemSelect = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id)
		{
			// Positions follow the items array built in offerClickListener. Any other position
			// shares nothing, but the dialog is still dismissed.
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
			};
			selectDialog.dismiss();
		}
	};
	
	@Override
	public void shareViaFacebook() {
		// add registration
		OfferShowShareRegistrationAssistant.postRegistration(this, UrlUtil.composeOfferShareRegistrationUrl(milanapp), locale, currentOffer, campaignId, "Facebook", loginName, loginPassword);
		
		// The attachment text goes to the Facebook screen under the "facebook.attachment" key.
		String offerShowFacebook = OfferShowFacebookAssistant.composeFacebookAttachment(currentOffer, milanapp.getApiUrl(), campaignId, locale);

		Bundle b = new Bundle();
		b.putString("facebook.attachment", offerShowFacebook);
		Intent facebookPostIntent =  new Intent(this, FacebookShareActivity.class);
		facebookPostIntent.putExtras(b);
		startActivity(facebookPostIntent);
	}
	
	@Override
	public void shareViaTwitter() {
		// add registration
		OfferShowShareRegistrationAssistant.postRegistration(this, UrlUtil.composeOfferShareRegistrationUrl(milanapp), locale, currentOffer, campaignId, "Twitter", loginName, loginPassword);
		
		// The tweet text is fetched with the login name and password from string resources, not
		// with the user's stored credentials. The result goes to the Twitter screen as
		// "content.to.tweet".
		String offerShowTweet = OfferShareTwitterTweetAssistant.runObtainShareTextThread(milanapp, UrlUtil.composeOfferSharesUrl((MilanApp)getApplication()), campaignId, currentOffer.getId(), currentOffer.getCategory_id(), currentOffer.getHeadline(), getString(R.string.share_text), getString(R.string.configurable_login_name), getString(R.string.configurable_login_password));
		
		Bundle b = new Bundle();
		b.putString("content.to.tweet", offerShowTweet);
		Intent twitterPostIntent =  new Intent(this, TwitterAuthActivity.class);
		twitterPostIntent.putExtras(b);
		startActivity(twitterPostIntent);
	}
	
	@Override
	public void shareViaEmail() {
		// add registration
		OfferShowShareRegistrationAssistant.postRegistration(this, UrlUtil.composeOfferShareRegistrationUrl(milanapp), locale, currentOffer, campaignId, "Email", loginName, loginPassword);
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The body uses the campaign id and locale from string resources, not the campaignId and
		// locale fields. It is converted from HTML before being attached as the text.
		String body = EmailAssistant.composeOfferEmail(this, currentOffer, getResources().getString(R.string.configurable_campaign_id), getResources().getString(R.string.configurable_locale));
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, currentOffer.getHeadline());
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
		
		// startActivity throws when no app handles ACTION_SEND; the catch shows the set-up-email
		// warning instead of crashing.
		try {
			startActivity(emailIntent);
		} catch (Exception e) {
			Toast.makeText(this.getApplicationContext(), R.string.warning_setup_email_first, Toast.LENGTH_LONG).show();
		}
	}
	
}
