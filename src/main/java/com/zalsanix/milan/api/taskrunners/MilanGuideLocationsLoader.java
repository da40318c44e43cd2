/*
 * Loads one page of guide locations in the background into the GuideLocationsListManager
 * singleton. The page counter is raised before the request, so a task built with pageNum 0 asks
 * for page 1. Page 1, or any page while the manager has no list yet, replaces the list; later
 * pages are added to it. The URL is scoped to the saved area when one is stored and enabled, and
 * the app flag picks JSON or XML.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.parsers.GuideLocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.GuideJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanGuideLocationsLoader extends AsyncTask<Void, String, Void> {

	/**
	 * Starts as the last page loaded and becomes the page this run requests. An AsyncTask runs
	 * only once, so it is raised a single time.
	 */
	int _pageNum = 0;
	private MilanApp _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;

	public MilanGuideLocationsLoader(MilanApp app, int pageNum,
			MilanTaskRunnerManager.LoadingDataListener listener) {

		this._app = app;
		this._pageNum = pageNum;
		this._listener = listener;

	}

	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
		this._listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (_listener != null) {
			_listener.onPreExecute();
		}
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		try {

			android.os.Process.setThreadPriority(8);

			_pageNum++;

			String area = LocationSettingsPersistor.restoreArea(_app);

			boolean hasArea = (area != null && area.length() > 0) ? true
					: false;

			boolean useArea = LocationSettingsPersistor
					.shouldUseArea(_app);

			String url = "";

			if (hasArea && useArea) {

				url = UrlUtil
						.composeLocationGuidesUrl(_app, _pageNum, area);

			} else {

				url = UrlUtil.composeLocationGuidesUrl(_app, _pageNum);
			}

			GuideLocationsListManager guideManager = GuideLocationsListManager
					.getInstance();

			if (_app.useJSON()) {
				GuideJSONParser guideJSONParser = new GuideJSONParser(url, _app);

				// Example: with page 1 already loaded, a task built with pageNum 1 requests page 2
				// and adds it to the list. A task built with pageNum 0 requests page 1 and
				// replaces the list.
				if (guideManager.getHasList() && _pageNum > 1) {
					guideManager.addToGuideLocationsList(guideJSONParser.parse());
				}
				else {
					guideManager.setGuideLocationsList(guideJSONParser.parse());
				}

			} else {

				GuideLocationsXmlParser guideLocationsXmlParser = new GuideLocationsXmlParser(
						url, _app);

				if (guideManager.getHasList() && _pageNum > 1) {
					guideManager.addToGuideLocationsList(guideLocationsXmlParser.parse());
				}
				else {
					guideManager.setGuideLocationsList(guideLocationsXmlParser.parse());
				}
			}

		} catch (Exception e) {
			// Sent to the listener on the UI thread through onProgressUpdate.
			if (_listener != null) {
				publishProgress("Error Loading Guide Locations: "
						+ e.getMessage());
			}
			// Cancelling inside doInBackground makes AsyncTask call onCancelled instead of
			// onPostExecute. That method is not overridden here, so after an error the listener
			// gets the progress message but no finish callback.
			this.cancel(true);
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if (_listener != null) {
			// Forwards only the first published string. Each publishProgress call here passes one.
			_listener.onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		if (_listener != null) {
			_listener.onPostExecute();
		}
	}
}
