/*
 * Keeps one loader field per list plus, for most lists, a listener field, all on a singleton
 * fetched through getInstance. Each start method stores a given listener, cancels the old loader
 * while the field still points at it, then builds and executes the replacement with the current
 * app. The guide-locations and news-events loaders get the passed listener at construction and
 * nothing is kept for them here. The campaign pictures loader gets the stored listener, and the
 * is* methods ask whether the current loader is RUNNING.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;
import java.util.Date;

/**
 * Starts, watches and cancels the background loaders of the shared lists. Each start builds a new
 * loader, because an AsyncTask runs only once, and cancels the one still running. Loaders that
 * read their listener from here (categories, top-ten and time-limited offers, locations list)
 * keep the current listener when a start passes null, so a screen that is listening still hears
 * a reload started elsewhere.
 */
public class MilanTaskRunnerManager {

	/**
	 * Built on the first getInstance call and set back to null by destroyInstance, after which the
	 * next call builds a fresh manager.
	 */
	private static MilanTaskRunnerManager instance = null;

	private MilanApp _app;

	/**
	 * Written by MilanCategoryLoader when it publishes its lists.
	 */
	public Date lastCategoryUpdate;

	/**
	 * Changed only through setCategoriesUpdated here, and false on a new manager.
	 */
	private boolean categoriesUpdated = false;

	private MilanCategoryLoader categoryLoader;
	private LoadingDataListener categoryListener;

	private MilanCampaignPicturesLoader campaignPicturesLoader;
	private LoadingDataListener campaignPicturesListener;

	private MilanGuideLocationsLoader guideLocationsLoader;

	private MilanNewsEventsLoader newsEventsLoader;

	private MilanLimitedOffersLoader limitedOffersLoader;
	private LoadingDataListener limitedOffersListener;

	private MilanLocationsListLoader locationsListLoader;
	private LoadingLocationsListener locationListListener;

	private MilanTopTenOffersLoader topTenOffersLoader;
	private LoadingDataListener topTenOffersListener;

	/**
	 * Callbacks of the loaders, called on the UI thread.
	 */
	public interface LoadingDataListener {
		public void onProgressUpdate(String result);

		public void onPreExecute();

		public void onPostExecute();
	}

	/**
	 * Callbacks of the locations list loader, which hands over the page it loaded (null after an
	 * error).
	 */
	public interface LoadingLocationsListener {
		public void onPreExecute();

		public void onPostExecute(ArrayList<Loc> locations);
	}

	private MilanTaskRunnerManager(MilanApp app) {
		_app = app;
	}

	public static MilanTaskRunnerManager getInstance(MilanApp app) {
		if (instance == null) {
			instance = new MilanTaskRunnerManager(app);
		}
		// A null app keeps the previous one, so a first call with null leaves _app null for every
		// loader built afterwards; a non-null app always replaces the stored one.
		if (app != null) {
			instance._app = app;
		}
		return instance;
	}

	public boolean hasCategoriesUpdated() {
		return categoriesUpdated;
	}

	public void setCategoriesUpdated(boolean updated) {
		categoriesUpdated = updated;
	}

	/**
	 * A task not yet executed (PENDING) or FINISHED counts as not running, and so does null.
	 */
	private static boolean isRunning(AsyncTask<?, ?, ?> task) {
		return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
	}

	private static void cancelTask(AsyncTask<?, ?, ?> task) {
		// A finished or pending task is left alone; cancelling a running one makes AsyncTask call
		// onCancelled rather than onPostExecute.
		if (isRunning(task)) {
			task.cancel(true);
		}
	}

	// Categories (with the local buzz, top-ten and time-limited lists)

	public void startGetCategories(LoadingDataListener listener) {
		if (listener != null) {
			categoryListener = listener;
		}
		// Cancelling before the field is overwritten matters: once it points at the new loader,
		// the old one can no longer be reached here and could still run through to its
		// onPostExecute.
		cancelTask(categoryLoader);
		categoryLoader = new MilanCategoryLoader(_app);
		categoryLoader.execute();
	}

	public boolean isLoadCategoriesRunning() {
		return isRunning(categoryLoader);
	}

	public void cancelLoadCategories() {
		cancelTask(categoryLoader);
	}

	public LoadingDataListener getCategoryListener() {
		return categoryListener;
	}

	public void setCategoryListener(LoadingDataListener listener) {
		categoryListener = listener;
	}

	public void removeCategoryListener() {
		categoryListener = null;
	}

	// Campaign pictures

	public void startLoadCampaignPictures(LoadingDataListener listener) {
		if (listener != null) {
			campaignPicturesListener = listener;
		}
		cancelTask(campaignPicturesLoader);
		// Unlike categories, the listener is fixed in the loader at construction, so later changes
		// must go through setCampaignPicturesListener to reach it.
		campaignPicturesLoader = new MilanCampaignPicturesLoader(_app, campaignPicturesListener);
		campaignPicturesLoader.execute();
	}

	public boolean isLoadingCampaignPictures() {
		return isRunning(campaignPicturesLoader);
	}

	public void cancelLoadingCampaignPictures() {
		cancelTask(campaignPicturesLoader);
	}

	/**
	 * Also hands the listener to a loader already in flight.
	 */
	public void setCampaignPicturesListener(LoadingDataListener listener) {
		campaignPicturesListener = listener;
		// The field keeps the last loader even after it finishes, and is null before the first
		// start.
		if (campaignPicturesLoader != null) {
			campaignPicturesLoader.setListener(listener);
		}
	}

	// Guide locations

	/**
	 * page is the last page loaded: 0 loads page 1 and replaces the list.
	 */
	public void startloadingGuideLocations(LoadingDataListener listener, int page) {
		// The listener is not stored here, so a null listener means this loader is built without
		// one and no later call can attach another.
		cancelTask(guideLocationsLoader);
		guideLocationsLoader = new MilanGuideLocationsLoader(_app, page, listener);
		guideLocationsLoader.execute();
	}

	public boolean isLoadingGuideLocations() {
		return isRunning(guideLocationsLoader);
	}

	public void cancelLoadingGuideLocations() {
		cancelTask(guideLocationsLoader);
	}

	// News and events

	public void startloadingNewsEvents(LoadingDataListener listener) {
		cancelTask(newsEventsLoader);
		newsEventsLoader = new MilanNewsEventsLoader(_app, listener);
		newsEventsLoader.execute();
	}

	public boolean isLoadingNewsEvents() {
		return isRunning(newsEventsLoader);
	}

	public void cancelLoadingNewsEvents() {
		cancelTask(newsEventsLoader);
	}

	// Time-limited offers

	/**
	 * page is the last page loaded: 0 loads page 1.
	 */
	public void startLoadLimitedOffers(LoadingDataListener listener, int page) {
		// With a non-null listener, this replaces the one stored by an earlier start; with null,
		// the stored one stays, which may itself be null after removeLimitedOffersListener.
		if (listener != null) {
			limitedOffersListener = listener;
		}
		cancelTask(limitedOffersLoader);
		// No listener is passed; only limitedOffersListener holds it.
		limitedOffersLoader = new MilanLimitedOffersLoader(_app, page);
		limitedOffersLoader.execute();
	}

	public boolean isLoadingLimitedOffers() {
		return isRunning(limitedOffersLoader);
	}

	public void cancelLoadingLimitedOffers() {
		cancelTask(limitedOffersLoader);
	}

	public LoadingDataListener getLimitedOffersListener() {
		return limitedOffersListener;
	}

	public void setLimitedOffersListener(LoadingDataListener listener) {
		limitedOffersListener = listener;
	}

	public void removeLimitedOffersListener() {
		limitedOffersListener = null;
	}

	// Locations of a category

	/**
	 * page is the last page loaded: 0 loads page 1.
	 */
	public void startLoadLocationsList(LoadingLocationsListener listener, Category category, int page) {
		if (listener != null) {
			locationListListener = listener;
		}
		cancelTask(locationsListLoader);
		// The category is passed through unchanged and is not null-checked here.
		locationsListLoader = new MilanLocationsListLoader(category, _app, page);
		locationsListLoader.execute();
	}

	public boolean isLoadingLocationsList() {
		return isRunning(locationsListLoader);
	}

	public void cancelLoadingLocationsList() {
		cancelTask(locationsListLoader);
	}

	public LoadingLocationsListener getLocationListListner() {
		return locationListListener;
	}

	public void setLocationListListener(LoadingLocationsListener listener) {
		locationListListener = listener;
	}

	public void removeLocationsListListener() {
		locationListListener = null;
	}

	// Top-ten offers

	/**
	 * page is the last page loaded: 0 loads page 1.
	 */
	public void startLoadTopTenOffers(LoadingDataListener listener, int page) {
		if (listener != null) {
			topTenOffersListener = listener;
		}
		cancelTask(topTenOffersLoader);
		topTenOffersLoader = new MilanTopTenOffersLoader(_app, page);
		topTenOffersLoader.execute();
	}

	public boolean isLoadingTopTenOffers() {
		return isRunning(topTenOffersLoader);
	}

	public void cancelLoadingTopTenOffers() {
		cancelTask(topTenOffersLoader);
	}

	public LoadingDataListener getTopTenOffersListener() {
		return topTenOffersListener;
	}

	public void setTopTenOffersListener(LoadingDataListener listener) {
		topTenOffersListener = listener;
	}

	public void removeTopTenOffersListener() {
		topTenOffersListener = null;
	}

	/**
	 * Drops the loaders and listeners; MilanApp cancels the running loaders first.
	 */
	public static void destroyInstance() {
		// Running loaders are not cancelled here, only forgotten; the old object's fields are
		// cleared so code that kept a reference to it sees no loaders or listeners, though its
		// _app is kept.
		if (instance != null) {
			instance.categoryLoader = null;
			instance.campaignPicturesLoader = null;
			instance.guideLocationsLoader = null;
			instance.newsEventsLoader = null;
			instance.limitedOffersLoader = null;
			instance.locationsListLoader = null;
			instance.topTenOffersLoader = null;
			instance.categoryListener = null;
			instance.campaignPicturesListener = null;
			instance.limitedOffersListener = null;
			instance.locationListListener = null;
			instance.topTenOffersListener = null;
			instance.lastCategoryUpdate = null;
			instance.categoriesUpdated = false;
		}
		instance = null;
	}
}
