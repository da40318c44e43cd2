/*
 * Fetches one page of top offers in the background and stores the parsed list in the
 * OfferListManager singleton, replacing what was there. doInBackground builds the URL form from
 * the saved area settings and chooses the parser from app.useJSON(), the same flag that picks the
 * URL suffix, so the format requested matches the parser. Failures are caught and passed as a
 * message through publishProgress to the listener held by MilanTaskRunnerManager. The listener is
 * looked up again on each callback, so it may change or be cleared while the task runs.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.UrlUtil;

/**
 * Loads one page of top ranked offers into OfferListManager, replacing the list stored there,
 * and afterwards starts a location cache cleaner. The listener is read from
 * MilanTaskRunnerManager.getTopTenOffersListener().
 */
public class MilanTopTenOffersLoader extends AsyncTask<Void, String, Void> {

	/**
	 * Holds the last loaded page until doInBackground increments it. An AsyncTask runs only once,
	 * so the increment happens once per task.
	 */
	int _pageNum = 0;
	private MilanApp _app;
	MilanTaskRunnerManager _runnerManager;

	public MilanTopTenOffersLoader(MilanApp app, int pageNumber){
		this._pageNum = pageNumber;
		this._app = app;
		_runnerManager = MilanTaskRunnerManager.getInstance(_app);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(_runnerManager.getTopTenOffersListener() != null)
			_runnerManager.getTopTenOffersListener().onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			android.os.Process.setThreadPriority(8);
			// The constructor takes the last page loaded: 0 requests page 1.
			_pageNum++;
			String url = "";
			boolean hasArea = false;

			String area = LocationSettingsPersistor.restoreArea(_app);
			if(area != null && area.length() > 0)
				hasArea = true;

			boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);

			// The area form is used only when an area is stored and the user chose to use it; an
			// empty stored area counts as none. Both forms end in .json or .xml according to
			// app.useJSON().
			if(hasArea && useArea){
				url = UrlUtil.composeOffersUrl(_app, _pageNum, area);
			}else{
				url = UrlUtil.composeOffersUrl(_app, _pageNum, _app.useJSON());
			}

			OfferListManager topTenManager = OfferListManager.getInstance();
			if(_app.useJSON()){
				OffersJSONParser offersJSONParser = new OffersJSONParser(url, _app);
				topTenManager.setOfferList(offersJSONParser.parse());
			}else{
				OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app);
				topTenManager.setOfferList(offersXmlParser.parse());
			}

			Log.i("ARRAY", "" + topTenManager.getOfferList().size());

		}catch (Exception e){
			// Any failure, parsing included, skips setOfferList and leaves the previous list in
			// the manager; the listener gets a single message.
			Log.e("BACKGROUND_PROC", "" + e.getMessage());
			publishProgress("Error Loading Top Offers: " + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if(_runnerManager.getTopTenOffersListener() != null)
			_runnerManager.getTopTenOffersListener().onProgressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The cache cleaner starts after every load, failed or not, before the listener is told.
		new MilanLocationCacheCleaner(true).execute();
		if(_runnerManager.getTopTenOffersListener() != null)
			_runnerManager.getTopTenOffersListener().onPostExecute();
	}
}
