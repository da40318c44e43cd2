/*
 * Fetches the locations of the given offers that are missing from OfferLocationCacheManager and
 * adds the loaded locations to that cache. One task is kept in a static field. getInstance reuses
 * it, getNewInstance cancels a running one and replaces it, and completion or cancellation clears
 * the field so the next call builds a fresh task. Progress text goes to the listener, and any
 * progress text containing "Error:" cancels the task.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

public class MilanOfferLocationTask extends AsyncTask<Object, String, ArrayList<Loc>> {
	
	private MilanTaskRunnerManager.LoadingDataListener _listener;
	private MilanApp _app;
	private String str_loadingdata = "";
	/**
	 * Read and written from static calls and from onCancelled and onPostExecute, which AsyncTask
	 * runs on the main thread.
	 */
	private static MilanOfferLocationTask instance = null;
	
	private MilanOfferLocationTask(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener){
		_listener = listener;
		_app = app;
	}
	
	/**
	 * Returns the kept instance in any state and ignores the listener if one exists. An AsyncTask
	 * runs only once, so the field is cleared when the task it holds finishes or is cancelled.
	 */
	public static MilanOfferLocationTask getInstance(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener){
		if(instance == null){
			instance = new MilanOfferLocationTask(app, listener);
		}

		return instance;
	}
	
	/**
	 * Builds a task when none is kept and replaces a RUNNING one after cancelling it. A PENDING
	 * task is returned as it is, with its old listener; the listener argument is used only when a
	 * new task is created.
	 */
	public static MilanOfferLocationTask getNewInstance(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener){
		if(instance == null){
			instance = new MilanOfferLocationTask(app, listener);
		}else if(instance.getStatus() == AsyncTask.Status.RUNNING){
			instance.cancel(true);
			instance = new MilanOfferLocationTask(app, listener);
		}
		return instance;
	}
	
	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener){
		_listener = listener;
	}
	
	/**
	 * Later callbacks then skip the listener while the task keeps loading and filling the cache.
	 */
	public void removeListener(){
		_listener = null;
	}
	
	public void cancelLoading(){
		if(this.getStatus() == AsyncTask.Status.RUNNING)
			this.cancel(true);
	}

	
	@SuppressWarnings("unchecked")
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(_listener != null)
			_listener.onPreExecute();
		
		try {
			// Resolves the string resource by reflection on the R$string class in the app's own
			// package. If that class is missing, an "Error:" message is published, and
			// onProgressUpdate cancels the task when that message arrives.
			Class rClass = Class.forName(_app.getPackageName() + ".R$string");

			str_loadingdata = _app.getString(ResourceUtils.getResourceByName(rClass, "progress_text_retrieving_data")); 
		} catch (ClassNotFoundException e) {
			publishProgress("Error: " + e.getMessage());
		}
	}

	@Override
	protected ArrayList<Loc> doInBackground(Object... params) {	
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		ArrayList<String> ids = new ArrayList<String>();
		String[] str_ids;
		
		// The fallback text is used only when str_loadingdata is null; it starts as an empty
		// string.
		publishProgress((str_loadingdata != null) ? str_loadingdata : "Loading Data...");

		
		OfferLocationCacheManager offerLocations = OfferLocationCacheManager.getInstance();
		if(offerLocations != null && params != null)
			for(Object obj : params){
				
				// The check is for the exact class, so subclasses of Offer and any other argument
				// types are skipped.
				if(obj.getClass() == Offer.class){
					Offer O = (Offer)obj;
					
					// Example: offers with location ids 5, 5 and 9 while 9 is cached give ids "5"
					// and "5"; repeated ids are not collapsed.
					if(offerLocations.getOfferLocations().containsKey(O.getLocation_id()) == false){
						ids.add(String.valueOf(O.getLocation_id()));
					}
				}
			}
		
		str_ids = new String[ids.size()];
		
		for(int i = 0; i < ids.size(); i++){
			str_ids[i] = ids.get(i);
		}
		
		String url = UrlUtil.composeLocationsUrl(_app, str_ids, _app.useJSON());
		ArrayList<Loc> locs = new ArrayList<Loc>();
		if(_app.useJSON()){
			LocationsJSONParser locJsonParser = new LocationsJSONParser(url, _app);
			locs.addAll(locJsonParser.parse());
		}
		else {
			LocationsXmlParser parser = new LocationsXmlParser(url, _app);
			
			// Only the XML parse is guarded, so an XML failure is logged and leaves locs empty.
			try {
				 locs.addAll(parser.parse(0));
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("MilanOfferLocationTask_LocationsXmlParser", String.valueOf(ex.getMessage()));
			}
		}
		
		// Each loaded location is cached under its own id, so a later run skips offers that point
		// to it.
		if(locs.isEmpty() != true)
			for(Loc loc : locs)
				offerLocations.addLocation(loc.getId(), loc);

		return locs;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if(_listener != null)
			_listener.onProgressUpdate(values[0]);
		// This also applies to the message published from onPreExecute.
		if (values[0].contains("Error:")) {
			cancel(true);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A task replaced by getNewInstance leaves the field to its successor.
		if (instance == this) removeInstance();
	}
	
	@Override
	protected void onPostExecute(ArrayList<Loc> result) {
		super.onPostExecute(result);
		if(_listener != null)
			_listener.onPostExecute();
		// A cancelled task never reaches onPostExecute, so the field is cleared here only after a
		// normal finish.
		removeInstance();
	}
	
	/**
	 * After this, getInstance and getNewInstance build a new task on their next call.
	 */
	public static void removeInstance(){
		instance = null;
	}
}
