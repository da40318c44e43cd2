/*
 * Loads the news and events list from a URL built with the saved area when one is stored and
 * enabled, parses it with the XML parser and stores the result in NewsEventsListManager. Unlike
 * the offer loaders, it has no JSON path and no page number, and execute arguments are not read.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.parsers.NewsEventsXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanNewsEventsLoader extends AsyncTask<Object, String, Void> {
    private MilanApp _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;
	
	public MilanNewsEventsLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener){
		_app = app;
		_listener = listener;
	}
	
	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener){
		_listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(_listener != null)
			_listener.onPreExecute();
	}
	@Override
	protected Void doInBackground(Object... params) {

		try {
			android.os.Process.setThreadPriority(8);
			String url = "";
			boolean hasArea = false;
			
			String area = LocationSettingsPersistor.restoreArea(_app);
			if(area != null && area.length() > 0)
				hasArea = true;
			
			boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
			if(hasArea && useArea)
				url = UrlUtil.composeNewsEventsUrl(_app, area);
			else
				url = UrlUtil.composeNewsEventsUrl(_app);
			
			NewsEventsXmlParser newsEventsXmlParser = new NewsEventsXmlParser(url, _app);
			NewsEventsListManager.getInstance().setNewsEventsList(newsEventsXmlParser.parse());
		} catch (Exception e) {
			if(_listener != null)
				publishProgress("Error Loading News & Events: " + e.getMessage());
			// The error text is posted before the cancel, so the listener still receives it
			// through onProgressUpdate. Because the task is then cancelled, AsyncTask calls
			// onCancelled instead of onPostExecute, so the listener's onPostExecute does not run
			// on this path. The load in MilanLocationsNearLoader still ends with onPostExecute.
			this.cancel(true);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Only the first progress string is forwarded.
		if(_listener != null)
			_listener.onProgressUpdate(values[0]);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(_listener != null)
			_listener.onPostExecute();
	}
}
