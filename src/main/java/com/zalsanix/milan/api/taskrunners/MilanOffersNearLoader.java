/*
 * Loads a page of nearby offers, optionally narrowed by keywords, marks each offer as not timed
 * and stores the page in OffersNearListManager. The first two execute arguments give the page
 * number and results per page as Integer. The keyword choice and the saved-area choice together
 * select one of four URL builders. Whether the page replaces or extends the stored list depends on
 * the manager's own page number, not on the page argument.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

import java.util.ArrayList;

public class MilanOffersNearLoader extends AsyncTask<Object, String, Void> {

	private MilanApp _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;

	/**
	 * Null with the two-argument constructor. Any non-null value, including an empty string,
	 * selects the keyword URLs.
	 */
	private String _keywords;
	
	public MilanOffersNearLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener){
		_app = app;
		_listener = listener;
	}
	
	public MilanOffersNearLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener, String keywords){
		_app = app;
		_listener = listener;
		_keywords = keywords;
	}
	
	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener){
	    _listener = listener;
	}
	
	/**
	 * Only a RUNNING task is cancelled; a cancelled task gets onCancelled instead of
	 * onPostExecute, so the listener is not told the load ended.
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
		try{
			android.os.Process.setThreadPriority(8);
			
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

			if(_keywords != null)
			{
				if(hasArea && useArea){
					// The area variant takes the area before the keywords, and the non-area
					// variant takes the keywords before the JSON flag.
					url = UrlUtil_Extended.composeOffersNearUrl(_app, resultsPerPage, pageNumber, area, _keywords);
				}else{
					url =  UrlUtil_Extended.composeOffersNearUrl(_app, resultsPerPage, pageNumber, _keywords, _app.useJSON());
				}
			}
			else
			{
				if(hasArea && useArea){
					url = UrlUtil_Extended.composeOffersNearUrl(_app, resultsPerPage, pageNumber, area);
				}else
				{
					url =  UrlUtil_Extended.composeOffersNearUrl(_app, resultsPerPage, pageNumber, _app.useJSON());
				}
			}
				
			ArrayList<Offer> offers = new ArrayList<Offer>();
			
			if(_app.useJSON()){
				OffersJSONParser jsonParser = new OffersJSONParser(url, _app);
				offers.addAll(jsonParser.parse());
			}else{
				OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app);
				offers.addAll(offersXmlParser.parse());
			}
			for(Offer offer : offers){
				// Every offer from this loader is stored with timed set to "false", whatever the
				// feed said.
				offer.setTimed("false");
			}
			
			OffersNearListManager offersNear = OffersNearListManager.getInstance(_app);
			// Example: manager page number 1 or 0 replaces the stored list with this page, and 2
			// or more appends to it.
			if(offersNear.getPageNum() > 1){
				offersNear.addOfferList(offers);
			}else{
				offersNear.setOfferList(offers);	
			}
		}catch(Exception ex){
			// The listener gets the message on the main thread through onProgressUpdate, and
			// onPostExecute still follows because the task returns normally.
			if(_listener != null){
				publishProgress("Error Loading Offers Near: " + ex.getMessage());
				// Without a listener the exception is dropped silently, and the task still returns
				// null and runs onPostExecute.
				return null;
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
