/*
 * Shows campaign pictures in a swipeable gallery with a row of page dots under it. The pictures
 * are loaded through a shared task runner and cached in a singleton manager. onResume registers
 * the loading listener and then either starts a load, shows the cached list, or shows the progress
 * views. The listener's onPostExecute hands the list to setUpFeaturedOffers, which builds the
 * adapter and one dot per picture. Selection, dot clicks and touches keep the highlighted dot in
 * step with the gallery, and a ten-second CountDownTimer moves to the next picture, wrapping to
 * the first, while fading the dot strip out and back in.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.pojo.CampaignPicture;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.gallery.MilanGalleryScroller;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.util.ArrayList;

/**
 * The Class FeaturedOffersListActivity.
 */
public class FeaturedOffersListActivity extends MainMenuActivity {
	/**
	 * True from countDownTimer.start() in resetTimer until onFinish runs; onPause cancels the
	 * timer only while this is set.
	 */
	private boolean runningTimer;

	/**
	 * Request code for the location-select screen opened by the radius button; onActivityResult
	 * only forwards to super.
	 */
	private static final int RADIUS_SELECT = 1;
	/**
	 * Singleton cache of campaign pictures; its getHasList and isUpdated flags decide which branch
	 * onResume takes.
	 */
	private CampaignPicturesManager featuredOffersManager;

	private LinearLayout pageIndicator; /*
										 * Image views which will hold the
										 * number of pages in the picture
										 * gallery. ie. if 3 images then 3 dots
										 */
	private LinearLayout refresh_container;
	/**
	 * Indexed the same as gallery positions and page dots, so a position from the gallery selects
	 * both the offer and its dot.
	 */
	private ArrayList<CampaignPicture> _featuredOffers;
	/**
	 * The dot currently showing the selected image; each handler resets it to the plain dot before
	 * replacing it.
	 */
	private ImageButton selectedPage;
	/**
	 * Wraps the dot strip; its visibility is what the touch, selection and timer code test before
	 * fading.
	 */
	private ScrollView sv_page_wrapper;

	private MilanGalleryScroller gal_featuredOffers;

	/**
	 * Stays null until setUpFeaturedOffers first runs, which lets onResume tell that the cached
	 * list has not yet been shown here.
	 */
	private LocationGalleryImagesAdapter adapter;
	/**
	 * Null until the first resetTimer call, so the touch and selection handlers neither fade nor
	 * restart anything before the first picture loads.
	 */
	private CountDownTimer countDownTimer;
	private ImageView ivOutOfArea;

	private MilanTaskRunnerManager taskManager;

	private boolean isShowing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.milan_lib_ui_gallery);

		try {
			TextView titleTxt = (TextView) findViewById(R.id.titleBarTitle);
			titleTxt.setText(R.string.title_featured_offers);
		} catch (NullPointerException ex) {
			// no title to be set in titlebar
		}

		findViewById(R.id.header_home_container).setVisibility(View.GONE);

		findViewById(R.id.header_button_radius).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent radiusScreen = new Intent(
								getApplicationContext(),
								milanapp.getLocationSelectClass());
						startActivityForResult(radiusScreen, RADIUS_SELECT);
					}
				});

		// If the refresh button is not in the layout, the exception is logged and
		// refresh_container is left unassigned.
		try {
			findViewById(R.id.header_button_refresh).setOnClickListener(
					OnRefreshClickListener);
			refresh_container = ((LinearLayout) findViewById(R.id.header_refresh_container));
		} catch (NullPointerException npe) {
			Log.e("Featured Offers Error: ", npe.getMessage());
		}

		ivOutOfArea = (ImageView) findViewById(R.id.imgOutOfArea);

		gal_featuredOffers = (MilanGalleryScroller) findViewById(R.id.gallery_images_view);
		// The touch listener returns false, so the gallery still receives and handles the swipe
		// itself.
		gal_featuredOffers.setOnTouchListener(onGalleryTouch);

		pageIndicator = ((LinearLayout) findViewById(R.id.gallery_page_indicator));
		sv_page_wrapper = (ScrollView) findViewById(R.id.sv_gallery_pages);
		((ImageButton) findViewById(R.id.header_button_home))
				.setImageResource(R.drawable.header_button_radius);
		featuredOffersManager = CampaignPicturesManager.getInstance();

		taskManager = MilanTaskRunnerManager
				.getInstance((MilanApp) getApplication());
		// Starts empty, so a click before any load fails the size check in onGalleryItemClick.
		_featuredOffers = new ArrayList<>();

		findViewById(R.id.ly_footer_wraper).setVisibility(View.VISIBLE);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isShowing = true;

		// Registered on every resume so that progress and completion callbacks of a load already
		// running reach this activity.
		taskManager.setCampaignPicturesListener(loadingCampaignPictureslistener);
		// There are three cases: nothing loaded and no load running starts a load, an updated
		// cached list (or one not shown here yet) is shown directly, and a load still running only
		// shows the progress views.
		try {
			if (!featuredOffersManager.getHasList()
					&& !taskManager.isLoadingCampaignPictures()) {
				taskManager
						.startLoadCampaignPictures(loadingCampaignPictureslistener);

			} else if ((featuredOffersManager.isUpdated() || adapter == null)
					&& featuredOffersManager.getHasList()) {

				findViewById(R.id.progress_bar).setVisibility(View.GONE);

				hideLoadingStatusBar();

				refresh_container.setVisibility(View.VISIBLE);
				_featuredOffers = featuredOffersManager.getCampaignPictureList();
				setUpFeaturedOffers();
			} else {
				if (taskManager.isLoadingCampaignPictures()) {
					findViewById(R.id.progress_bar)
							.setVisibility(View.VISIBLE);
					showLoadingStatusBar();

				}

			}
		} catch (Exception e) {
			// Any exception from the branches above is shown as a long toast instead of ending the
			// activity.
			Toast.makeText(milanapp, "Error on Resuming: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isShowing = false;

		// A timer left running after pause would keep advancing the gallery while the activity is
		// hidden.
		if (runningTimer)
			countDownTimer.cancel();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by back cancels a pending picture load.
		if (taskManager.isLoadingCampaignPictures())
			taskManager.cancelLoadingCampaignPictures();

	}

	View.OnTouchListener onGalleryTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touching down brings the dot strip back if it is hidden; lifting the finger restarts
			// the full ten-second countdown, so auto-advance waits after each interaction.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (countDownTimer != null
						&& sv_page_wrapper.getVisibility() != View.VISIBLE)
					fadePageIndicator(false);

				break;
			case MotionEvent.ACTION_UP:

				resetTimer();
				break;
			}
			return false;
		}

	};

	View.OnClickListener OnRefreshClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps while a load is running are ignored, so only one load is started at a time from
			// this button.
			if (!taskManager.isLoadingCampaignPictures()) {

				taskManager
						.startLoadCampaignPictures(loadingCampaignPictureslistener);
			}
		}
	};

	AdapterView.OnItemSelectedListener onGalleryItemSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view,
				int position, long id) {

			if (selectedPage != null)
				selectedPage.setImageResource(R.drawable.gallery_page_dot);

			// The dot index equals the gallery position because setUpFeaturedOffers adds exactly
			// one dot per offer, in list order.
			selectedPage = (ImageButton) pageIndicator.getChildAt(position);

			selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);

			if (sv_page_wrapper.getVisibility() != View.VISIBLE)
				fadePageIndicator(false);

			// Restarts the countdown only once a timer exists, so auto-advance does not begin
			// before the first image has loaded.
			if (countDownTimer != null) {
				resetTimer();
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// do nothing
		}
	};

	/**
	 * On item click listener to determine which from the list the user selected
	 * to view.
	 */
	AdapterView.OnItemClickListener onGalleryItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {

			// Positions past the list are ignored, and an offer with an empty URL opens nothing.
			if (_featuredOffers.size() > position) {
				String url = _featuredOffers.get(position).getUrl();

				if (url.length() > 0) {
					Intent webPage = new Intent(FeaturedOffersListActivity.this,
							WebSiteViewerActivity.class);
					webPage.putExtra(WebSiteViewerActivity.URL, url);
					webPage.putExtra("trackerViewName",
							"Featured Offer Link: " + url);
					startActivity(webPage);
				}
			}
		}
	};

	View.OnClickListener onPageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (selectedPage != null)
				selectedPage.setImageResource(R.drawable.gallery_page_dot);
			selectedPage = (ImageButton) v;
			selectedPage
					.setImageResource(R.drawable.gallery_page_dot_selected);

			// The tag holds the dot's index as a string, set when the dot was created, and is
			// parsed back here to select that picture with animation.
			gal_featuredOffers.setSelection(
					Integer.valueOf(selectedPage.getTag().toString()), true);
		}
	};

	MilanTaskRunnerManager.LoadingDataListener loadingCampaignPictureslistener = new MilanTaskRunnerManager.LoadingDataListener() {
		@Override
		public void onProgressUpdate(String message) {
			// Errors arrive as progress messages containing "Error: "; they are shown as a toast
			// and the loading views are hidden.
			if (message.contains("Error: ")) {
				Toast.makeText(FeaturedOffersListActivity.this, message,
						Toast.LENGTH_LONG).show();
				findViewById(R.id.lyNextPage).setVisibility(View.GONE);
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
			}

		}

		@Override
		public void onPreExecute() {
			// While loading, the radius and refresh controls are hidden; hideLoadingStatusBar
			// brings the radius control back.
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
			refresh_container.setVisibility(View.GONE);
			showLoadingStatusBar();

		}

		@Override
		public void onPostExecute() {
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
			refresh_container.setVisibility(View.VISIBLE);

			hideLoadingStatusBar();

			// With no list, the no-featured image is shown in place of the gallery.
			if (featuredOffersManager.getHasList()) {
				featuredOffersManager.isUpdated();
				_featuredOffers = featuredOffersManager
						.getCampaignPictureList();
				setUpFeaturedOffers();

			} else {
				showNoResutls(R.drawable.milan_no_featured);
			}
		}

	};

	/**
	 * Sets up the page indicator as well as adds the pictures into the gallery
	 * and stores the links into memory.
	 */
	private void setUpFeaturedOffers() {
		// Passing -1 hides any no-results image left from an earlier empty load.
		showNoResutls(-1);

		// clear out the old page indicators.
		if (pageIndicator.getChildCount() > 0) {
			pageIndicator.removeAllViews();
		}

		// set up list of pictures for gallery adapter

		ArrayList<String> picturesList = new ArrayList<>();
		for (CampaignPicture feature : _featuredOffers) {
			picturesList.add(feature.getPhoto_url());
		}

		// A new adapter is built on every call, replacing whatever the gallery showed before.
		adapter = new LocationGalleryImagesAdapter(FeaturedOffersListActivity.this,picturesList, false,true);
		adapter.setFirstImageLoadedListener(new LocationGalleryImagesAdapter.LoadedFirstItemImage() {
			
			@Override
			public void loadedImage(String urlKey, Drawable imageLoaded) {
				
			}
			
			@Override
			public void loadedFirstImage(String urlKey, Drawable imageLoaded) {
				// Only the first loaded image starts the auto-advance timer; later images do
				// nothing.
				resetTimer();
				
			}
		});

		gal_featuredOffers.setAdapter(adapter);
		gal_featuredOffers.setOnItemSelectedListener(onGalleryItemSelected);
		gal_featuredOffers.setOnItemClickListener(onGalleryItemClick);

		// Create the dots for the featured offers
		for (int i = 0; i < _featuredOffers.size(); i++) {
			// For every featured offer we add a page indicator
			ImageButton page_dot = new ImageButton(this);
			page_dot.setImageResource(R.drawable.gallery_page_dot);
			page_dot.setTag(String.valueOf(i));
			page_dot.setOnClickListener(onPageClick);
			page_dot.setBackgroundColor(Color.TRANSPARENT);
			page_dot.setId(i);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Dot height is 30 density-independent pixels converted to pixels; for example a
			// density of 2.0 gives 60 px.
			int dots_height_int = (int) (30 * metrics.density);

			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, dots_height_int);
			layout.gravity = Gravity.CENTER_VERTICAL;
			pageIndicator.addView(page_dot, layout);
		}

		// Assumes at least one offer; both callers reach here only when the manager reports a
		// list.
		selectedPage = (ImageButton) pageIndicator.getChildAt(0);
		selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.
	 * Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// The header is hidden in landscape and shown again in portrait.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.locshow_header).setVisibility(View.GONE);
		} else {
			findViewById(R.id.locshow_header).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int i = item.getItemId();
	    try {
		    // The featured menu item reloads pictures through the same listener as the refresh
		    // button.
		    if (i == R.id.menu_app_featured) {
		    	MilanTaskRunnerManager taskManager = MilanTaskRunnerManager
						.getInstance((MilanApp) getApplication());
		        taskManager
						.startLoadCampaignPictures(loadingCampaignPictureslistener);
				return true;
		    } 
	    }
	    catch (NoSuchFieldError e){
	    	return super.onOptionsItemSelected(item);
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * Overriding the home button click so that nothing happens.
	 */
	@Override
	public void onClickHome(View view) {
		// do nothing

	}

	@Override
	public void onClickMenu(View view) {
		openOptionsMenu();
	}

	private void resetTimer() {
		// Cancelling the old timer first keeps only one countdown alive, and the hidden dot strip
		// is faded back in.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			if (sv_page_wrapper.getVisibility() != View.VISIBLE)
				fadePageIndicator(false);
		}
		// Runs ten seconds, ticking every three; onTick runs at the start and then about every
		// three seconds.
		countDownTimer = new CountDownTimer(10000, 3000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Only the tick with between 6000 and 7000 ms left passes, which is about three
				// seconds after start, so the strip fades out once per countdown.
				if (sv_page_wrapper.getVisibility() == View.VISIBLE
						&& millisUntilFinished < 7000
						&& millisUntilFinished > 6000)
					fadePageIndicator(true);
			}

			@Override
			public void onFinish() {
				try {
					// With 3 pictures and position 2 selected, nextPos is 3, and a count of 3 is
					// not greater, so the gallery wraps to position 0. No new timer is started
					// here.
					int nextPos = gal_featuredOffers
							.getSelectedItemPosition() + 1;
					if (gal_featuredOffers.getAdapter().getCount() > nextPos)
						gal_featuredOffers.setSelection(nextPos, true);
					else
						gal_featuredOffers.setSelection(0, true);
					runningTimer = false;
				} catch (Exception e) {
					Toast.makeText(milanapp,
							"Error on Finish Timer: " + e.getMessage(),
							Toast.LENGTH_LONG).show();
				}

			}

		};
		countDownTimer.start();
		runningTimer = true;
	}

	/**
	 * Swaps the refresh control for the loading bar and sets its button text to the
	 * retrieving-data message.
	 */
	private void showLoadingStatusBar() {
		refresh_container.setVisibility(View.GONE);
		LinearLayout lyLoading = (LinearLayout) findViewById(R.id.lyNextPage);
		lyLoading.setVisibility(View.VISIBLE);
		((Button) lyLoading.findViewById(R.id.btnNextPage))
				.setText(getString(R.string.progress_text_retrieving_data));
		((ProgressBar) findViewById(R.id.pbLoading))
				.setVisibility(View.VISIBLE);

	}

	private void hideLoadingStatusBar() {
		findViewById(R.id.lyNextPage).setVisibility(View.GONE);
		findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
	}

	/**
	 * The visibility is changed only when the animation ends, so checks made during a fade still
	 * see the old state; fading out leaves the strip INVISIBLE, which keeps its space in the
	 * layout.
	 */
	private void fadePageIndicator(boolean fadeout) {
		if (fadeout) {
			Animation fadeAnim = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			fadeAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Nothing i would like to do here
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// Nothing i would like to do here
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					sv_page_wrapper.setVisibility(View.INVISIBLE);
				}
			});
			sv_page_wrapper.startAnimation(fadeAnim);
		} else {
			Animation fadeAnim = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			fadeAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Nothing i would like to do here
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// Nothing i would like to do here
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					sv_page_wrapper.setVisibility(View.VISIBLE);
				}
			});
			sv_page_wrapper.startAnimation(fadeAnim);
		}
	}

	private void showNoResutls(int resInt) {
		// Any id of zero or more shows that drawable with a fade-in, looking the view up again if
		// the field is null; -1 hides it.
		if (resInt > -1) {
			if (ivOutOfArea == null)
				ivOutOfArea = (ImageView) findViewById(R.id.imgOutOfArea);

			ivOutOfArea.setImageResource(resInt);
			ivOutOfArea.setVisibility(View.VISIBLE);
			ivOutOfArea.startAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), android.R.anim.fade_in));
		} else {
			ivOutOfArea.setVisibility(View.GONE);
		}
	}
}
