/*
 * Builds the category list in one background pass and publishes it to several manager singletons.
 * doInBackground waits up to ten seconds for a location, then fetches the category tree from a
 * JSON or XML source. It can then fetch local buzz, top-ranked and time-limited offer lists, and
 * each one adds a pseudo category with a negative id to the front of tempCategories. Results stay
 * in the temp fields until onPostExecute or onCancelled copies them into the managers, marks
 * categories as updated on the shared MilanTaskRunnerManager and notifies its category listener.
 * onPreExecute must run first so that the temp collections exist.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.parsers.CategoriesXmlParser;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.parsers.json.CategoriesJSONParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Loads the categories together with the local buzz, top ranked and time
 * limited offer lists
 * 
 */
public class MilanCategoryLoader extends AsyncTask<Void, String, Void> {
	/**
	 * Holds only the pseudo categories. The real categories from the tree are added after them
	 * when the results are published.
	 */
	private ArrayList<Category> tempCategories;
	private ArrayList<Offer> tempLimitedOffers;
	private ArrayList<Offer> tempTopTenOffers;
	private ArrayList<Loc> tempLocalBuzzList;
	/**
	 * Keyed by Integer, so when it is added to the list its values come out in ascending key
	 * order.
	 */
	private TreeMap<Integer, Category> tempCategoryTree;
	private MilanApp _app;
	private MilanTaskRunnerManager _runnerManager;
	/**
	 * The R$string class is looked up by name once. If the lookup fails it stays null, and every
	 * later resource lookup goes through it.
	 */
	private Class<?> _rClass;
	/**
	 * Read once in the constructor. It picks the JSON URLs and parsers over XML for every request
	 * in this run.
	 */
	private boolean useJSON;

	public MilanCategoryLoader(MilanApp app) {
		this._app = app;
		_runnerManager = MilanTaskRunnerManager.getInstance(_app);
		useJSON = _app.useJSON();
		try {
			_rClass = Class.forName(app.getPackageName() + ".R$string");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// New empty collections on each run, so publishing still works when a fetch below is
		// skipped, for example when no location fix arrives.
		tempLimitedOffers = new ArrayList<Offer>();
		tempLocalBuzzList = new ArrayList<Loc>();
		tempTopTenOffers = new ArrayList<Offer>();
		tempCategories = new ArrayList<Category>();
		tempCategoryTree = new TreeMap<Integer, Category>();

		if (_runnerManager.getCategoryListener() != null) {
			_runnerManager.getCategoryListener().onPreExecute();
		}

	}

	@Override
	protected Void doInBackground(Void... arg0) {

		android.os.Process.setThreadPriority(8);

		// First progress message: the retrieving-data text joined to the categories title with ",
		// ".
		publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass,
				"progress_text_retrieving_data"))
				+ ", "
				+ _app.getString(ResourceUtils.getResourceByName(_rClass,
						"title_categories")));

		try {

			LocationLoader ll = LocationLoader.getInstance(_app);

			int wait = 0;

			// Wait up to 10 seconds for a location fix
			while (ll.getCurrentLocation() == null && wait < 10000) {
				Thread.sleep(1000);
				wait += 1000;
			}

			// If there is still no location after the wait, every fetch is skipped and the empty
			// collections from onPreExecute are published.
			if (ll.getCurrentLocation() != null) {

				String area = LocationSettingsPersistor.restoreArea(_app);
				boolean hasArea = (area != null && area.length() > 0) ? true
						: false;

				boolean useArea = LocationSettingsPersistor
						.shouldUseArea(_app);
				String url = "";

				// The area-scoped URL is used only when an area is saved and area use is on. The
				// same test picks the URLs for the offer fetches below.
				if (hasArea && useArea) {
					url = UrlUtil.composeCategoriesUrl(_app, area);

				} else {
					url = UrlUtil.composeCategoriesUrl(_app, useJSON);
				}

				CategoriesXmlParser categoriesXmlParser;
				CategoriesJSONParser catJSONParser;

				if (useJSON) {
					catJSONParser = new CategoriesJSONParser(url, _app);
					tempCategoryTree = catJSONParser.parse();
				}
				else {
					categoriesXmlParser = new CategoriesXmlParser(url, _app);
					tempCategoryTree = categoriesXmlParser.parse();
				} 

				// The optional lists are fetched only when at least one category came back. An
				// empty tree skips all of them.
				if (tempCategoryTree.size() >= 1) {

					String _locale = _app.getAppLocaleString();
					String uses_local_buzz = _app
							.getString(ResourceUtils.getResourceByName(_rClass,
									"uses_local_buzz"));
					String buzz_name = _app
							.getString(ResourceUtils.getResourceByName(_rClass,
									"title_local_buzz"));

					// Local buzz is skipped when the app locale contains "ja" or the
					// uses_local_buzz resource reads exactly "false". Any other value turns it on.
					if (!_locale.contains("ja")
							&& !uses_local_buzz.contentEquals("false")) {

						publishProgress(_app.getString(ResourceUtils
								.getResourceByName(_rClass,
										"progress_text_retrieving_data"))
								+ ", " + buzz_name);

						// The buzz request always uses the "Island" argument and page 1.
						url = UrlUtil.composeLocalBuzzUrl(_app, "Island", 1,
								useJSON);

						if (useJSON) {
							LocationsJSONParser locJSONParser = new LocationsJSONParser(
									url, _app);

							tempLocalBuzzList = locJSONParser.parse();
						}
						else {
							LocationsXmlParser locationsXmlParser = new LocationsXmlParser(
									url, _app);

							tempLocalBuzzList = locationsXmlParser.parse(0);
						}
						if (tempLocalBuzzList.size() > 0) {

							Category theBuzCat = new Category();
							theBuzCat.setId(-3);
							theBuzCat.setName(buzz_name);

							// Each optional list inserts its pseudo category at index 0, so later
							// inserts push earlier ones back. With all three present the order is
							// time-limited (-2), top ranked (-1), then local buzz (-3).
							tempCategories.add(0, theBuzCat);
						}
					}

					// Unlike local buzz, top offers are fetched only when the resource reads
					// exactly "true".
					Boolean uses_top_offers = _app
							.getString(
									ResourceUtils.getResourceByName(_rClass,
											"uses_top_offers")).contentEquals(
									"true");

					if (uses_top_offers) {

						publishProgress(_app.getString(ResourceUtils
								.getResourceByName(_rClass,
										"progress_text_retrieving_data"))
								+ ", "
								+ _app.getString(ResourceUtils
										.getResourceByName(_rClass,
												"title_top_ranked_deals")));

						if (hasArea && useArea) {

							url = UrlUtil.composeOffersUrl(_app, 1, area);

						} else {

							url = UrlUtil.composeOffersUrl(_app, 1, useJSON);
						}

						if (useJSON) {
							OffersJSONParser offersJSONParser;
							offersJSONParser = new OffersJSONParser(url, _app);
							tempTopTenOffers = offersJSONParser.parse();

						}
						else {
							OffersXmlParser offersXmlParser;
							offersXmlParser = new OffersXmlParser(url, _app);
							tempTopTenOffers = offersXmlParser.parse();
						} 

						// The top-ten list is still published even when hideTopTenCategory leaves
						// out its pseudo category.
						if (tempTopTenOffers.size() > 0
								&& !_app.hideTopTenCategory()) {

							Category topDealsCat = new Category();
							topDealsCat.setId(-1);
							topDealsCat.setName(_app
									.getString(ResourceUtils
											.getResourceByName(_rClass,
													"title_top_ranked_deals")));

							tempCategories.add(0, topDealsCat);

						}
					}

					Boolean uses_time_limited_offers = _app
							.getString(
									ResourceUtils.getResourceByName(_rClass,
											"uses_time_limited_offers"))
							.contentEquals("true");

					if (uses_time_limited_offers) {

						publishProgress(_app.getString(ResourceUtils
								.getResourceByName(_rClass,
										"progress_text_retrieving_data"))
								+ ", "
								+ _app.getString(ResourceUtils
										.getResourceByName(_rClass,
												"title_time_limited_offers")));

						if (hasArea && useArea) {

							url = UrlUtil
									.composeTimeLimitedDealsUrl(_app, 1, area);

						} else {

							url = UrlUtil.composeTimeLimitedDealsUrl(_app, 1,
									useJSON);
						}

						if (useJSON) {
							OffersJSONParser offersJSONParser;
							offersJSONParser = new OffersJSONParser(url, _app);
							tempLimitedOffers = offersJSONParser.parse();

						}
						else {
							OffersXmlParser offersXmlParser;
							offersXmlParser = new OffersXmlParser(url, _app);
							tempLimitedOffers = offersXmlParser.parse();
						}

						// A null or empty result adds no category. The list is still handed to
						// LimitedTimeOfferListManager when results are published.
						if (tempLimitedOffers != null
								&& tempLimitedOffers.size() > 0) {

							Category limitedTimeOffersCat = new Category();
							limitedTimeOffersCat.setId(-2);
							limitedTimeOffersCat.setName(_app
									.getString(ResourceUtils
											.getResourceByName(_rClass,
													"title_time_limited_offers")));

							tempCategories.add(0, limitedTimeOffersCat);
						}
					}
					Log.i("ARRAY", "" + tempCategories.size());
				}
			}

		} catch (Exception ex) {
			// Any failure stops the chain of fetches at that step. What was already collected is
			// still published in onPostExecute, and the error text reaches the listener as a
			// progress message.
			publishProgress("Error: " + ex.getMessage());
			Log.e("BACKGROUND_PROC", String.valueOf(ex.getMessage()));
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if (_runnerManager.getCategoryListener() != null) {
			// Only the first published string is forwarded. Every publishProgress call here passes
			// exactly one.
			_runnerManager.getCategoryListener().onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onCancelled() {
		// A cancelled run publishes its partial results through the same steps as onPostExecute.
		// It still replaces the managers' data, sets the updated flag and notifies the listener.
		super.onCancelled();

		new MilanLocationCacheCleaner(true).execute();

		// The manager list is set to the pseudo categories, and then the tree's values are added
		// to the list the manager returns. This puts the pseudo categories ahead of the real ones.
		CategoryListManager.getInstance().setCategoryList(tempCategories);
		CategoryListManager.getInstance().getCategoryList()
				.addAll(tempCategoryTree.values());
		CategoryListManager.getInstance().setCategoryTree(tempCategoryTree);
		LocationsListManager.getInstance().setLocationList(tempLocalBuzzList);
		OfferListManager.getInstance().setOfferList(tempTopTenOffers);
		LimitedTimeOfferListManager.getInstance().setLimitedTimeOfferList(
				tempLimitedOffers);

		this._runnerManager.setCategoriesUpdated(true);

		if (_runnerManager.getCategoryListener() != null) {
			_runnerManager.getCategoryListener().onPostExecute();
		}

		// The timestamp is set last, after the listener has been told.
		_runnerManager.lastCategoryUpdate = new Date();
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		new MilanLocationCacheCleaner(true).execute();

		CategoryListManager.getInstance().setCategoryList(tempCategories);
		CategoryListManager.getInstance().getCategoryList()
				.addAll(tempCategoryTree.values());
		CategoryListManager.getInstance().setCategoryTree(tempCategoryTree);
		LocationsListManager.getInstance().setLocationList(tempLocalBuzzList);
		OfferListManager.getInstance().setOfferList(tempTopTenOffers);
		LimitedTimeOfferListManager.getInstance().setLimitedTimeOfferList(
				tempLimitedOffers);
		this._runnerManager.setCategoriesUpdated(true);

		if (_runnerManager.getCategoryListener() != null) {
			_runnerManager.getCategoryListener().onPostExecute();
		}

		_runnerManager.lastCategoryUpdate = new Date();
	}
}
