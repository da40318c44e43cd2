/*
 * Loads a page of nearby locations and merges it into LocationsNearListManager, either appending
 * to the list the manager already has or setting it as the first list. The caller passes the page
 * number and the results per page as the first two execute arguments, both Integer, and they go
 * into the URL unchanged. The listener is given directly and can be replaced or cancelled from
 * outside. Failures reach the listener as progress text, followed by the usual onPostExecute.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

import java.util.ArrayList;

public class MilanLocationsNearLoader extends AsyncTask<Object, String, Void> {

	private MilanApp _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;

	public MilanLocationsNearLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener){
		_app = app;
		_listener = listener;
	}
	
	/**
	 * Takes effect for any callback that runs after the swap, since each callback reads the field
	 * when it fires.
	 */
	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener){
	    _listener = listener;
	}
	
	/**
	 * Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone. cancel(true) may
	 * interrupt the worker thread, and a cancelled task gets onCancelled instead of onPostExecute,
	 * so the listener is not told the load ended.
	 */
	public void cancelLoading(){
		if(this.getStatus() == AsyncTask.Status.RUNNING)
			this.cancel(true);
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

		
		// With fewer than two arguments or non-Integer values, these casts throw inside the try
		// block and the failure is reported as progress text.
		int pageNumber = (Integer)params[0];
		int resultsPerPage = (Integer)params[1];
		
		String url = "";
		boolean hasArea = false;
		
		String area = LocationSettingsPersistor.restoreArea(_app);
		if(area != null){
			if(area.length() > 0)
				hasArea = true;
		}
		
		boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
		
		if(hasArea && useArea){
			url = UrlUtil_Extended.composeLocationsNearUrl(_app, resultsPerPage, pageNumber, area);
		}else
		{
			url =  UrlUtil_Extended.composeLocationsNearUrl(_app, resultsPerPage, pageNumber, _app.useJSON());
		}
		
		
		ArrayList<Loc> locations = new ArrayList<Loc>();
		LocationsNearListManager locationManager = LocationsNearListManager.getInstance(_app);
		
		if(_app.useJSON()){
			LocationsJSONParser locJSONParser = new LocationsJSONParser(url, _app);
			locations = locJSONParser.parse();
		}else{
			LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url, _app);
			locations = locationsXmlParser.parse(-4);
		}
		
		// The first load with no list sets it; later loads append, so repeated pages build one
		// growing list.
		if(locationManager.getHasList()){
			locationManager.addLocationList(locations);
		}
		else{
			locationManager.setLocationList(locations);
		}
	
		} catch (Exception ex) {
			// The listener gets the error text on the main thread through onProgressUpdate and
			// still receives onPostExecute afterwards, because the task returns normally.
			if(_listener != null){
				publishProgress("Error Loading Locations Near: " + ex.getMessage());
			}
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
