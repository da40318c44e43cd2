/*
 * Holds a nested map of preset locations, with states mapped to maps of areas and each area mapped
 * to a list of city names, loaded in the background from a URL read from the app's string
 * resources. getInstance creates or returns the singleton. startLoadingPresetLocations runs a
 * PresetLocationsLoader that replaces _presetLocations with the parser's result and sets hasList,
 * and the getters then read states, areas and cities from that map. Progress and errors go to the
 * listener, or to a toast when none is set.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.PresetLocationsXMLParser;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PresetLocationsListManager {

	private static PresetLocationsListManager instance = null;
	
	private Map _presetLocations;
	
	private boolean hasList = false;
	
	private MilanTaskRunnerManager.LoadingDataListener _listener;
	
	MilanApp _app;
	
	private PresetLocationsLoader presetLocationsLoader;
	
	private PresetLocationsListManager(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener){
		if (app!=null) _app = app;
		if (listener!=null) _listener = listener;
		_presetLocations = Collections.synchronizedMap( new LinkedHashMap() );
	}
	
	/**
	 * On later calls, non-null arguments replace the stored app and listener; null ones keep the
	 * old values.
	 */
	public static PresetLocationsListManager getInstance(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
		if(instance == null){
			instance = new PresetLocationsListManager(app, listener);
		}else{
			if (listener!=null){
				instance._listener = listener;
			}
			if (app!=null) instance._app = app;
		}
		return instance;
	}
	
	public void setLoadingLocationsListener( MilanTaskRunnerManager.LoadingDataListener listener ){
		_listener = listener;
	}
	
	public boolean getHasList(){
		return hasList;
	}

	public boolean getHasAreas(String state) {
		// The state must be a key in the map; for an unknown state get returns null and isEmpty
		// throws NullPointerException.
		return !((Map)_presetLocations.get(state)).isEmpty();
	}

	public boolean getHasCities( String area , String state ) {
		// The area's list is checked for null before it is tested, so an unknown area gives false;
		// the state itself must still be present.
		return !( (Map)_presetLocations.get( state ) ).isEmpty() && 
				( (Map)_presetLocations.get( state ) ).get( area ) != null &&
				!( (ArrayList<String>)( (Map)_presetLocations.get( state ) ).get( area ) ).isEmpty();
	}

	public ArrayList<String> getStates() {
		return new ArrayList<String>( _presetLocations.keySet() );
	}
	
	public ArrayList<String> getAreas( String state ){
		return new ArrayList<String>( ((Map)_presetLocations.get(state)).keySet() );
	}
	
	public ArrayList<String> getCities( String area , String state ){
		// Returns a copy, so callers can change it without touching the stored list.
		return new ArrayList<String>( (ArrayList<String>)((Map)_presetLocations.get(state)).get(area) );
	}

	public void startLoadingPresetLocations() {
		// A fresh task is needed because an AsyncTask executes only once; the new task reads the
		// URL in its constructor.
		if(presetLocationsLoader!=null && presetLocationsLoader.getStatus()==AsyncTask.Status.RUNNING){
			presetLocationsLoader.cancel( true );
		}
		presetLocationsLoader = new PresetLocationsLoader();
		presetLocationsLoader.execute();
	}

	public boolean isLoadingLocations() {
		boolean loading = false;
		if ( presetLocationsLoader!=null ){
			if ( presetLocationsLoader.getStatus()==AsyncTask.Status.RUNNING){
				loading = true;
			}
		}
		return loading;
	}

	public static void destroyInstance() {
		instance._presetLocations = null;
		instance.hasList = false;
		if ( instance.presetLocationsLoader!=null ){
			if ( instance.presetLocationsLoader.getStatus()==AsyncTask.Status.RUNNING ){
				instance.presetLocationsLoader.cancel( true );
			}
			instance.presetLocationsLoader = null;
		}
		instance = null;
	}



	private class PresetLocationsLoader extends AsyncTask<Void,String,Void>{
		
		String url = "";
		
		public PresetLocationsLoader(){
			try {
				
				// The URL is a string resource looked up by name in the app's own R class
				Class<?> R = Class.forName( _app.getPackageName() + ".R$string" );
				
				// Runs on the calling thread when the loader is created; if the R class isn't
				// found, url stays empty and the error is reported.
				url = _app.getString( ResourceUtils.getResourceByName( R, "app_preset_locations_url" ) );
				
			} catch (ClassNotFoundException e) {
				
				e.printStackTrace();
				
				if ( _listener != null )
					_listener.onProgressUpdate( "Error Loading Preset Locations: " + e.getMessage() );
				else
					Toast.makeText( _app,"Preset Locations Parser Error: " + e.getMessage(), Toast.LENGTH_LONG ).show();
				
				cancel(true);
				
			}
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if ( _listener != null ) _listener.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
		
			try {
				
				PresetLocationsXMLParser presetLocationsParser = new PresetLocationsXMLParser(url, _app);
				
				// Replaces the whole map with the parser's result; on an exception the previous
				// map stays in place.
				_presetLocations = presetLocationsParser.parse();
				
			} catch (Exception e) {
				// Shown on the UI thread by onProgressUpdate: to the listener, else as a toast.
				publishProgress("Preset Locations Parser Error: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if ( _listener != null )_listener.onProgressUpdate(values[0]);
			else Toast.makeText(_app, values[0], Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// hasList follows whichever map is now in place, so a failed parse keeps the flag of
			// the earlier map.
			if (!_presetLocations.isEmpty()){
				hasList = true;
			}else{
				hasList = false;
			}
			if ( _listener != null )_listener.onPostExecute();
		}
		
	}

	
}
