/*
 * Loads one page of locations for a single category and passes the list to the location-list
 * listener registered in MilanTaskRunnerManager. The page number is incremented before use, the
 * URL includes the saved area only when one is stored and enabled, and the JSON flag picks the
 * parser. Any exception during the load is swallowed, so the listener then receives null instead
 * of a list.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

public class MilanLocationsListLoader extends AsyncTask<Void, String, ArrayList<Loc>>{

	int _pageNum = 0;
	private MilanApp _app;
	private Category _cat;
	
	private MilanTaskRunnerManager _runnerManager;
	
	/**
	 * The category must be non-null; its id is read in both URL branches and by the XML parser.
	 */
	public MilanLocationsListLoader(Category cat, MilanApp app, int pageNumber){
		this._app = app;
		this._pageNum = pageNumber;
		this._cat = cat;
		_runnerManager = MilanTaskRunnerManager.getInstance(_app);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        if(_runnerManager.getLocationListListner() != null)
            _runnerManager.getLocationListListner().onPreExecute();
	}
	
	@Override
	protected ArrayList<Loc> doInBackground(Void... params) {
		ArrayList<Loc> locations = null;
		String url;
		
		try {
		android.os.Process.setThreadPriority(8);
		
		// A task built with pageNumber 0 fetches page 1.
		_pageNum ++;

		boolean hasArea = false;		
		String area = LocationSettingsPersistor.restoreArea(_app);
		
		if(area != null && area.length() > 0)
			hasArea = true;

		boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
		
		
		if (hasArea && useArea){
			url = UrlUtil.composeLocationsUrl(_app, _cat.getId(),
					_pageNum, area);
		}
		else
		{
			url = UrlUtil.composeLocationsUrl(_app, _cat.getId(),
					_pageNum, _app.useJSON());
		
		}
			if(_app.useJSON()){
				LocationsJSONParser locJSONParser = new LocationsJSONParser(url, _app);
				locations = locJSONParser.parse();
			}else{
				LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url, _app);
				// Only the XML parser is given the category id; the JSON parser gets just the URL.
				locations = locationsXmlParser.parse(_cat.getId());
			}
			
		} catch (Exception e) {
		
		}
		
		// Stays null if anything in the try block threw, including URL building, so onPostExecute
		// hands null to the listener.
		return locations;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Loc> result) {
		super.onPostExecute(result);
        if(_runnerManager.getLocationListListner() != null)
            _runnerManager.getLocationListListner().onPostExecute(result);
	}
}
