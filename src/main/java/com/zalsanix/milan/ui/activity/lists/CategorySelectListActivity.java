/*
 * Shows the shopping categories as a two-column grid of buttons, built by hand inside a scroll
 * layout, and lets the user drill from the root level into one level of subcategories on the same
 * screen. The category data comes from CategoryListManager. MilanTaskRunnerManager loads it and
 * calls back through loadCategoriesListener, which rebuilds the grid when loading ends. The isROOT
 * flag is shared by the grid builder, the item factory, the click handler and the home/back
 * handlers, and it decides whether a tap drills down or opens another screen. Taps on special root
 * ids open offer or merchant screens, and taps on subcategories open the locations list. An
 * optional search bar starts an offers-near search.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.NetworkUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * Works through views and helpers inherited from ListAndBannerActivity (lyList, svList, list,
 * btnHome, tvHeaderText, searchPref, milanapp, the search bar views and the loading and no-results
 * methods), several of which it overrides to also toggle the grid and the refresh button.
 */
public class CategorySelectListActivity extends ListAndBannerActivity {
    public final static String         PREVIOUS_TITLE_ID               = "prev_title";
    /**
     * Root-level categories drawn when buildCategoryList gets null. It starts empty in onCreate
     * and is replaced only by setDataSource, and only when the manager reports a list.
     */
    protected ArrayList<Category>      categoryList;
    /**
     * Categories keyed by id. onPostExecute uses it to find the freshly loaded copy of
     * clickedCategory so that its children can be shown again after a reload. It stays null until
     * setDataSource finds a tree.
     */
    protected TreeMap<Integer,Category> categoryTree;

    /**
     * Last root-level category tapped. Taps on subcategory items use a local variable of the same
     * name, so they leave this field unchanged.
     */
    protected Category                 clickedCategory;
    /**
     * Drawables of loaded category icons, keyed by the URL that the image loader callback reports.
     */
    protected Hashtable<String,Drawable> categoryImageCache;
    /**
     * True while the grid shows root categories. buildCategoryList sets it from whether it got
     * null, and refresh resets it. It drives the home and back behaviour and which tag each item
     * gets.
     */
    protected Boolean                     isROOT;
    protected CategoryListManager        categoryListManager;
    protected LocationLoader           locationLoader;
    protected MilanTaskRunnerManager      milanTaskManager;
    protected Boolean                     enableSearchBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryList = new ArrayList<Category>();
        categoryImageCache = new  Hashtable<String,Drawable>();
        // Any exception in the setup below is only logged, and the rest of the setup is skipped;
        // "Unknown" is logged when the exception has no message.
        try {
            btnHome.setImageResource(R.drawable.header_button_radius);

            isROOT = true;
            setTitle(getResources().getString(R.string.title_shopping));
            tvHeaderText.setText(R.string.title_shopping);

            // The search bar is on only when the resource string is exactly "true".
            enableSearchBar = getString(R.string.enable_category_search_offers_bar).contentEquals("true") ? true : false;

            categoryListManager = CategoryListManager.getInstance();
            locationLoader = LocationLoader.getInstance(milanapp);
            milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);

            // Location updates stay on for this screen's lifetime; only a back press at root level
            // turns them off again.
            locationLoader.enableLocationManager(true);
            // The refresh button starts hidden. onPostExecute, hideLoadingStatusBar, showNoResutls
            // and the updated-data branch of onResume show it again.
            findViewById(R.id.header_map_container).setVisibility(View.GONE);
            findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
            findViewById(R.id.header_button_refresh).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    refresh();
                }
            });

            // The grid goes into lyList inside svList, so both fill the screen and the inherited
            // list view is hidden.
            lyList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            svList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            list.setVisibility(View.GONE);
            svList.setVisibility(View.VISIBLE);
            lyList.setVisibility(View.VISIBLE);

            if (enableSearchBar) {
                // Keeps the keyboard closed on start, and moving focus to the bar stops the text
                // field from taking it.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                lySearchBar.setVisibility(View.VISIBLE);

                txtSearch.clearFocus();
                lySearchBar.requestFocus();
                btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                        // The keyword is saved under "milan_search_keyword" so that the field is
                        // refilled with it the next time this screen is created.
                        SharedPreferences.Editor edit = searchPref.edit ();
                        edit.putString ("milan_search_keyword", txtSearch.getText ().toString ());
                        edit.commit();
                        OffersNearListManager nearListManager = OffersNearListManager.getInstance(milanapp);
                        // Drops any previous near-offers list before starting a new load with the
                        // typed keyword, and the results screen opens at once while that load runs
                        // in the manager.
                        nearListManager.destroyList();
                        nearListManager.startLoadingOffersNear(null, 10,txtSearch.getText().toString());
                        Intent intent = new Intent(getApplicationContext(), OfferNearListActivity.class);
                        startActivity(intent);
                    }
                });
                txtSearch.setText(searchPref.getString("milan_search_keyword",""));
                txtSearch.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        // Enter only hides the keyboard; returning true consumes the key, so a
                        // search starts only from the button.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            handled = true;
                        }
                        return handled;

                    }
                });
            }
        } catch (Exception e) {
            Log.e("CategorySelectListActivity", (e.getMessage() != null) ? e.getMessage() : "Unknown");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location listening is turned back on if neither the GPS nor the network provider is
        // listening.
        if (!locationLoader.isGPSListening() && !locationLoader.isNetworkListening()) {
            locationLoader.enableLocationManager(true);
        }
        // The listener is set again on every resume; it is removed only when the user leaves from
        // the root level.
        milanTaskManager.setCategoryListener(loadCategoriesListener);

        // While online there are three cases. A load still running shows the loading state. Data
        // updated while away rebuilds the root grid. No list at all shows the no-categories image.
        // In any other case the grid built earlier is left as it is.
        if (NetworkUtil.isOnline(this)) {
            if (milanTaskManager.isLoadCategoriesRunning()) {
                showLoadingCategories();
            } else if (milanTaskManager.hasCategoriesUpdated()) {
                setDataSource();
                // Rebuilding with null returns to the root level, so any subcategory level open
                // before is dropped.
                buildCategoryList(null);

                // Clears the flag so that the next resume does not rebuild the grid again.
                milanTaskManager.setCategoriesUpdated(false);

                hideLoadingStatusBar();
                findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
            } else if (!categoryListManager.getHasList()) {
                lyList.removeAllViews();
                showNoResutls(R.drawable.milan_no_categories);
            }
        } else {
            // Retry reloads the categories; cancel closes the screen.
            showConfirmationDialog(getResources().getString(R.string.warning_title_no_network),
                                   getString(R.string.app_name).concat(" ").concat(getResources().getString(R.string.warning_message_no_network)), getString(R.string.menu_retry), getString(R.string.cancel), new DialogResponseListener() {
                public void onDialogResponse(int responseCode) {
                    // Response codes other than positive and negative are ignored.
                    switch (responseCode) {
                        case CustomAlertDialog.RESPONSE_POSITIVE:
                            refresh();
                            break;
                        case CustomAlertDialog.RESPONSE_NEGATIVE:
                            finish();
                            break;
                    }

                }
            });
        }
    }

    @Override
    public void onClickHome(View v) {
        // At root level, home opens the location selection screen with request code 1, which
        // onActivityResult checks; in a subcategory it acts as back.
        if (isROOT) {
            Intent intent = new Intent(getApplicationContext(), milanapp.getLocationSelectClass());
            startActivityForResult(intent, 1);
        } else {
            this.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Only at root level does back leave the screen, stop location updates and drop the load
        // listener. In a subcategory it redraws the root grid and stays on this screen.
        if (isROOT) {
            super.onBackPressed();
            locationLoader.enableLocationManager(false);
            milanTaskManager.removeCategoryListener();
        } else {
            buildCategoryList(null);
            refreshBanner();
        }
    }


    /**
     * Starts a fresh category load and marks the root level, so onPostExecute rebuilds the root
     * grid rather than the open subcategory. Start failures are shown as a toast.
     */
    private  void refresh() {
        try {
            milanTaskManager.startGetCategories(loadCategoriesListener);
            isROOT = true;
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the category-load callbacks from MilanTaskRunnerManager; it is registered in
     * onResume and removed on back at root level.
     */
    private MilanTaskRunnerManager.LoadingDataListener loadCategoriesListener = new MilanTaskRunnerManager.LoadingDataListener() {
        @Override
        public void onProgressUpdate(String status) {
            // A status containing "Error:" or the localized error label followed by a colon is
            // toasted; any other status goes to the loading status bar.
            if (status.contains("Error:") || status.contains(getString(R.string.error).concat(":"))) {
                Toast.makeText(CategorySelectListActivity.this, status, Toast.LENGTH_LONG).show();
            } else {
                showLoadingStatusBar(status);
            }
        }

        @Override
        public void onPreExecute() {
            showLoadingCategories();
        }

        @Override
        public void onPostExecute() {
            try {
                findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);

                hideLoadingStatusBar();
                // Clears the updated flag so that onResume does not rebuild a second time for the
                // same load.
                if (milanTaskManager.hasCategoriesUpdated()) {
                    milanTaskManager.setCategoriesUpdated(false);
                }
                // A non-empty list rebuilds the grid, keeping the subcategory level only when the
                // level is not root and the tree still holds the clicked id. For example, a
                // clicked id 7 found in the tree shows the children of the tree's own category 7,
                // not those of the stale object.
                if (categoryListManager.getCategoryList() != null && categoryListManager.getCategoryList().size() != 0) {
                    showNoResutls(-1);

                    setDataSource();

                    if (clickedCategory == null || isROOT) {
                        buildCategoryList(null);
                    } else {
                        if (categoryTree.containsKey(clickedCategory.getId())) {
                            buildCategoryList(categoryTree.get(clickedCategory.getId()).getChildren());
                        } else {
                            buildCategoryList(null);
                        }
                    }
                } else {
                    // An empty or absent list clears the grid and shows the no-categories image.
                    lyList.removeAllViews();
                    showNoResutls(R.drawable.milan_no_categories);
                }
            } catch (Exception e) {
                Log.e("Category Select List (Post Load Categories)", e.getMessage());
                Toast.makeText(getApplicationContext(), "Error Loading Categories.\nGo back to root categories and try again. ", Toast.LENGTH_LONG).show();
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from onClickHome. A RESULT_OK there empties the cached location
        // lists, so that later subcategory taps load lists afresh instead of reusing cached ones.
        if (requestCode == 1 && resultCode == android.app.Activity.RESULT_OK) {
            LocationsListsCacheManager.getInstance().removeAll();
        }
    }

    /**
     * Takes the list and tree from the manager only when it reports them; otherwise the previous
     * values stay.
     */
    private void setDataSource() {
        if (CategoryListManager.getInstance().getHasList()) {
            categoryList = CategoryListManager.getInstance().getCategoryList();
        }
        if (CategoryListManager.getInstance().getHasTree()) {
            categoryTree = CategoryListManager.getInstance().getCategoryTree();
        }

    }

    /**
     * Clears and refills lyList two items per row; null means the root categoryList, and any list
     * means that level's subcategories. With five items the rows are [a,b], [c,d], [e]: the first
     * item of each row gets isLeft true, a row fades in once its second item is added, and a final
     * single-item row gets no fade.
     */
    protected void buildCategoryList(List<Category> subCategories) {
        lyList.removeAllViews();
        lyList.setOrientation(LinearLayout.VERTICAL);
        lyList.setGravity(Gravity.LEFT);

        LinearLayout btn_row = null;
        boolean makeNewRow = true;
        int itemCount = 0;

        // Set before any item is built, because buildCategoryItem reads it to choose the item tag.
        // An empty subcategory list still counts as a subcategory level.
        isROOT = (subCategories == null);

        try {
            if (!isROOT && subCategories != null) {
                if (!subCategories.isEmpty()) {

                    // Called with -1 once there is content to show, as opposed to the
                    // no-categories drawable used when there is nothing.
                    showNoResutls(-1);

                    // A subcategory level shows a back arrow on the home button; the root level
                    // restores the round header icon.
                    btnHome.setImageResource(R.drawable.back_arrow);

                    for (Category category : subCategories) {
                        if (makeNewRow) {
                            btn_row = new LinearLayout(this);
                            btn_row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            btn_row.setOrientation(LinearLayout.HORIZONTAL);
                            btn_row.setGravity(Gravity.LEFT);
                            lyList.addView(btn_row);

                            makeNewRow = false;

                            btn_row.addView(buildCategoryItem(category, true));
                        } else {
                            btn_row.addView(buildCategoryItem(category, false));
                        }
                        // The pre-increment makes the count 2 on the second item of a row, which
                        // closes the row and resets the count for the next one.
                        if (++itemCount > 1) {
                            btn_row.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                            itemCount = 0;
                            makeNewRow = true;
                        }

                    }
                } else {
                    // An empty subcategory leaves the grid cleared with the no-categories image,
                    // and because isROOT is false, back still returns to the root grid.
                    showNoResutls(R.drawable.milan_no_categories);
                }
            } else {
                // The check is on the manager, but the items come from the categoryList field,
                // which setDataSource keeps in step with it.
                if (categoryListManager.getHasList()) {

                    showNoResutls(-1);

                    btnHome.setImageResource(R.drawable.header_button_radius);

                    for (Category category : categoryList) {
                        if (makeNewRow) {
                            btn_row = new LinearLayout(this);
                            btn_row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            btn_row.setOrientation(LinearLayout.HORIZONTAL);
                            btn_row.setGravity(Gravity.LEFT);
                            lyList.addView(btn_row);

                            makeNewRow = false;

                            btn_row.addView(buildCategoryItem(category, true));
                        } else {
                            btn_row.addView(buildCategoryItem(category, false));
                        }
                        if (++itemCount > 1) {
                            btn_row.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                            itemCount = 0;
                            makeNewRow = true;
                        }
                    }

                } else {
                    showNoResutls(R.drawable.milan_no_categories);
                }
            }
        } catch (Exception e) {
            // Build errors are logged and toasted; rows added before the failure stay on screen.
            Log.e("Category Select (Build Category List)", e.getMessage());
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error Refreshing Categories.\nGo back to root categories and try again.", Toast.LENGTH_LONG).show();
        }
        // Always set here, so a caller that wants the category name as the title must set it after
        // this call, as the drill-down tap does.
        tvHeaderText.setText(R.string.title_categories);
    }

    /**
     * Builds one grid cell: a container half the screen wide and one sixth of the screen height
     * minus 150 dp. With density 2, 720 by 1280 px gives 360 by (1280 - 300) / 6 = 163 px. The
     * outer side of each cell gets 10 dp of padding and the other sides get 5 dp.
     */
    protected View buildCategoryItem(Category category, Boolean isLeft) {
        Resources rec = getResources();
        float density = rec.getDisplayMetrics().density;
        int padding = Math.round (5 * density);
        int paddingLeft = Math.round (10 * density);

        LinearLayout ll = new LinearLayout(this);

        ll.setLayoutParams(new ViewGroup.LayoutParams(rec.getDisplayMetrics().widthPixels / 2,
                            (rec.getDisplayMetrics().heightPixels - (Math.round(150*density))) / 6));
        ll.setGravity(Gravity.LEFT);
        ll.setBackgroundColor(rec.getColor(R.color.title_background));

        if (isLeft) {
            ll.setPadding(paddingLeft, padding, padding, padding);
        } else {
            ll.setPadding(padding, padding, paddingLeft, padding);
        }

        Button btn = new Button(this);
        btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        btn.setText(category.getName().toUpperCase());
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        btn.setTextColor(rec.getColor(R.color.title_text));

        btn.setText(category.getName());
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        btn.setMaxLines(2);
        btn.setEllipsize(TextUtils.TruncateAt.END);
        // Resource 0 removes the button's own background, so the container's title colour shows
        // behind it.
        btn.setBackgroundResource(0);
        int cat_id = category.getId();
        // Icons sit on the outer side of the cell: on the left of left-column buttons and on the
        // right of right-column buttons.
        if (isROOT) {
            // -1: top ten offers, -2: limited time offers, -3: merchants list
            switch (cat_id) {
                case -1:
                    if (isLeft) {
                        btn.setCompoundDrawablesWithIntrinsicBounds(rec.getDrawable(R.drawable.milan_lib_ui_list_small_top_ten), null, null, null);
                    } else {
                        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, rec.getDrawable(R.drawable.milan_lib_ui_list_small_top_ten), null);
                    }
                    break;
                case -2:
                    if (isLeft) {
                        btn.setCompoundDrawablesWithIntrinsicBounds(rec.getDrawable(R.drawable.milan_lib_ui_list_small_alarm_clock), null, null, null);
                    } else {
                        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, rec.getDrawable(R.drawable.milan_lib_ui_list_small_alarm_clock), null);
                    }
                    break;
                case -3:
                    if (isLeft) {
                        btn.setCompoundDrawablesWithIntrinsicBounds(rec.getDrawable(R.drawable.milan_lib_ui_list_smal_buzz_bee), null, null, null);
                    } else {
                        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, rec.getDrawable(R.drawable.milan_lib_ui_list_smal_buzz_bee), null);
                    }
                    break;
                // Root categories that are not special get a remote icon only when they have a
                // non-empty icon URL.
                default:
                    String url = category.getCategory_icon_url();
                    if (url != null && url.length() > 0) {
                        setCategoryItemImage(btn, url, isLeft);
                    }
            }
            // The tag key, root or child, is what onItemClick uses to decide whether a tap drills
            // down or opens the locations list.
            btn.setTag(R.integer.CATEGORY_ROOT_ITEM, category);
        } else {
            String url = category.getCategory_icon_url();
            if (url != null && url.length() > 0) {
                setCategoryItemImage(btn, url, isLeft);
            }
            btn.setTag(R.integer.CATEGORY_CHILD_ITEM, category);
        }

        btn.setOnClickListener(onItemClick);
        ll.addView(btn);
        return ll;
    }

    /**
     * Handles taps on every grid button, branching on which tag key the button carries.
     */
    protected View.OnClickListener onItemClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getTag(R.integer.CATEGORY_ROOT_ITEM) != null) {
                clickedCategory = (Category) v.getTag(R.integer.CATEGORY_ROOT_ITEM);
                int cat_id = clickedCategory.getId();
                String name = clickedCategory.getName();
                switch (cat_id) {
                    // If top-ten offers are already loaded, their locations are loaded unless that
                    // task is already running; otherwise the top-ten load is started. The list
                    // screen opens either way.
                    case -1:
                        OfferListManager top10Offers = OfferListManager.getInstance();
                        if (top10Offers.getHasList() && top10Offers.getOfferList().size() > 0) {
                            MilanOfferLocationTask loadOfferLocationsTask = MilanOfferLocationTask.getInstance((MilanApp) getApplication(), null);
                            if (loadOfferLocationsTask.getStatus() != AsyncTask.Status.RUNNING) {
                                loadOfferLocationsTask.execute(OfferListManager.getInstance().getOfferList().toArray());
                            }
                        } else {
                            milanTaskManager.startLoadTopTenOffers(null, 0);
                        }
                        Intent intent = new Intent(CategorySelectListActivity.this, OfferListActivity.class);
                        // A negative request code delivers no result back to this activity, so
                        // this works like startActivity.
                        startActivityForResult(intent, -1);
                        OfferListManager olm = OfferListManager.getInstance();
                        // Offer views are recorded only when the list was already loaded at tap
                        // time, with the category id -1 as a string.
                        if (olm.getHasList()){
                            ArrayList<String> offer_ids = new ArrayList<String>();
                            ArrayList<Offer> offers = olm.getOfferList();
                            for (Offer offer : offers){
                                offer_ids.add(String.valueOf(offer.getId()));
                            }
                            TrackUtil.GetInstance().recordOffersViewed(offer_ids, String.valueOf(clickedCategory.getId()), (MilanApp) getApplication());
                        }
                        break;
                    case -2:
                        intent = new Intent(CategorySelectListActivity.this, LimitedTimeOfferListActivity.class);
                        intent.putExtra("com.zalsanix.milan.api.pojo.Category", clickedCategory);
                        intent.putExtra("trackerViewName", clickedCategory.getName() + " Merchants List Screen");
                        startActivity(intent);
                        break;
                    case -3:
                        intent = new Intent(CategorySelectListActivity.this, LocationsListActivity.class);
                        // Passes the location list currently held by LocationsListManager as the
                        // merchants list.
                        intent.putParcelableArrayListExtra("com.talisman.milan.api.pojo.m_locs", LocationsListManager.getInstance().getLocationList());
                        intent.putExtra("com.zalsanix.milan.api.pojo.Category", clickedCategory);
                        intent.putExtra("trackerViewName", clickedCategory.getName() + " Merchants List Screen");
                        startActivity(intent);
                        break;
                    default:
                        // Drills down on this same screen; the header is set to the category name
                        // after buildCategoryList has set the generic title.
                        buildCategoryList(clickedCategory.getChildren());
                        tvHeaderText.setText(name);
                }
                // A screen view is tracked for every root tap, the special ids included, and the
                // banner is refreshed.
                EasyTracker.getTracker().trackView("Subcategory " + name + " Screen");
                refreshBanner();
            } else if (v.getTag(R.integer.CATEGORY_CHILD_ITEM) != null) {
                // Local variable, so the clickedCategory field used by onPostExecute keeps the
                // root category.
                Category clickedCategory = (Category) v.getTag(R.integer.CATEGORY_CHILD_ITEM);

                Intent intent = new Intent(CategorySelectListActivity.this, LocationsListActivity.class);

                // Cache key is parent id, "~", id; for example parent 3 and child 12 give "3~12".
                // On a cache hit the list travels with the intent; otherwise a load is started and
                // the screen opens without it.
                String key = clickedCategory.getParent_id() + "~" + clickedCategory.getId();
                LocationsListsCacheManager llcm = LocationsListsCacheManager.getInstance();
                if (llcm.containsKey(key)) {
                    intent.putExtra("com.talisman.milan.api.pojo.m_locs", llcm.getLocationsList(key));
                } else {
                    milanTaskManager.startLoadLocationsList(null, clickedCategory, 0);
                }

                intent.putExtra("com.zalsanix.milan.api.pojo.Category", clickedCategory);
                intent.putExtra("trackerViewName", clickedCategory.getName() + " Merchants List Screen");
                startActivity(intent);
            }
        }
    };

    /**
     * Sets a category icon on the button's outer side. A cache hit is applied at once; otherwise
     * the image loads into a throwaway ImageView and the callback copies its drawable onto the
     * button.
     */
    protected void setCategoryItemImage (final Button btn, final String str_url, final Boolean isLeft) {
        if (categoryImageCache.containsKey(str_url)) {
            if (isLeft) {
                btn.setCompoundDrawablesWithIntrinsicBounds(categoryImageCache.get(str_url), null, null, null);
            } else {
                btn.setCompoundDrawablesWithIntrinsicBounds(null, null, categoryImageCache.get(str_url), null);
            }
        } else {
             // A URL without "://" (checked case-insensitively) is relative and gets the API base
             // URL in front, so "/img/a.png" becomes the base URL followed by "/img/a.png"; any
             // other URL is used as it is.
             String s = !str_url.toLowerCase().contains("://") ? String.valueOf(MilanApp.getInstance().getApiUrl()).concat(str_url) : str_url;
            new ImageLoader().bind(new ImageView(this), s, new ImageLoader.Callback() {
                public void onImageLoaded(ImageView imageView, String url) {
                    // Stored under the URL the callback reports, then read back from the cache to
                    // set the icon.
                    categoryImageCache.put(url, imageView.getDrawable());
                    if (isLeft) {
                        btn.setCompoundDrawablesWithIntrinsicBounds(categoryImageCache.get(url), null, null, null);
                    } else {
                        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, categoryImageCache.get(url), null);
                    }
                }

                public void onImageError(ImageView imageView, String url, Throwable error) {
                    Log.e("Category Image Load Error", String.valueOf(error.getMessage()));
                    // The fresh image view of a failed load has no drawable, and a Hashtable takes
                    // no null value.
                    if (imageView.getDrawable() != null) {
                        categoryImageCache.put(url, imageView.getDrawable());
                    }
                    // On failure the button is left with no icon.
                    btn.setCompoundDrawables(null, null, null, null);
                }
            });
        }
    }

    @Override
    protected void showLoadingCategories() {
        // Hides the grid while categories load; hideLoadingStatusBar shows it again.
        super.showLoadingCategories();
        lyList.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showLoadingStatusBar(String statusMsg) {
        super.showLoadingStatusBar(statusMsg);
        lyList.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void hideLoadingStatusBar() {
        super.hideLoadingStatusBar();
        // Ending the loading state also reveals the refresh button, when the layout has one.
        lyList.setVisibility(View.VISIBLE);
        View refresh = findViewById(R.id.header_refresh_container);
        if (refresh != null){
            refresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showNoResutls(int resId) {
        // Also shows the refresh button whenever the no-results state changes, so the user can
        // reload from an empty screen.
        super.showNoResutls(resId);
        View refresh = findViewById(R.id.header_refresh_container);
        if (refresh != null){
            refresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
