/*
 * Loads one page of time-limited offers in the background and stores the parsed list in the shared
 * LimitedTimeOfferListManager, replacing the list it held. The request URL carries the saved area
 * only when one is stored and the area setting is on; otherwise it is built with the JSON flag,
 * and the same flag chooses the JSON or XML parser. Listener hooks taken from
 * MilanTaskRunnerManager run before and after the load. After every run, even a failed one, a
 * MilanLocationCacheCleaner is started with clearAll true.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanLimitedOffersLoader extends AsyncTask<Void, String, Void> {

	int _pageNum = 0;
	private MilanApp _app;
	MilanTaskRunnerManager _runnerManager;
	
	public MilanLimitedOffersLoader(MilanApp app, int pageNumber){
		this._pageNum = pageNumber;
		this._app = app;
		_runnerManager = MilanTaskRunnerManager.getInstance(_app);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(_runnerManager.getLimitedOffersListener() != null)
			_runnerManager.getLimitedOffersListener().onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
        try {
		android.os.Process.setThreadPriority(8);
		// The page is incremented before use, so a task built with pageNumber 0 requests page 1
		// and one built with 2 requests page 3.
		_pageNum++;
		String url = "";
		boolean hasArea = false;
		
		String area = LocationSettingsPersistor.restoreArea(_app);
		if(area != null && area.length() > 0)
			hasArea = true;
		
		boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
		
		// Both conditions must hold: a null or empty stored area falls back to the non-area URL
		// even when shouldUseArea is true.
		if(hasArea && useArea){
			url = UrlUtil.composeTimeLimitedDealsUrl(_app, _pageNum, area);
		}else
		{
			url =  UrlUtil.composeTimeLimitedDealsUrl(_app, _pageNum, _app.useJSON());
		}
		
		LimitedTimeOfferListManager timeLimitedManager = LimitedTimeOfferListManager.getInstance();
		if(_app.useJSON()){
			OffersJSONParser offersJSONParser = new OffersJSONParser(url, _app);
			timeLimitedManager.setLimitedTimeOfferList(offersJSONParser.parse());
		}else{
			OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app);
			timeLimitedManager.setLimitedTimeOfferList(offersXmlParser.parse());
		}
		
		Log.i("ARRAY", "" + timeLimitedManager.getLimitedTimeOfferList().size());
		
		
        }catch (Exception e){
            // String.valueOf turns a null exception message into the text "null". Because the
            // exception is swallowed, onPostExecute still runs, so the cleaner and the listener
            // are called after a failure too.
            Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

		return null;
	}
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// This runs on the main thread after the load, whether or not it succeeded.
		new MilanLocationCacheCleaner(true).execute();
		if(_runnerManager.getLimitedOffersListener() != null)
			_runnerManager.getLimitedOffersListener().onPostExecute();
	}
}
