/*
 * Manages the shared list of saved locations and keeps it in step with the server through two
 * background loaders. updateSavedLocationsToServer sends every locally stored id to
 * MilanUpdateSavedLocationsLoader. When that finishes, its wrapper listener calls
 * updateSavedLocationsFromServer, which runs MilanSavedLocationsLoader. Two private listeners turn
 * the loaders' untyped callbacks into LoadingSavedLocationsListener calls tagged UPDATE_TO_SERVER
 * or UPDATE_FROM_SERVER, so one client listener can tell which step is reporting.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.persistence.SavedLocationsPersistor;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanSavedLocationsLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.taskrunners.MilanUpdateSavedLocationsLoader;

import java.util.ArrayList;

public class SavedLocationsListManager {

	private static SavedLocationsListManager instance = null;

	private ArrayList<Loc> locationList;
	
	private MilanSavedLocationsLoader savedLocationsLoader;
	
	private MilanUpdateSavedLocationsLoader updateLocationsLoader;
	
	private Boolean initialLoad;
	
	private MilanApp _app;
	
	private LoadingSavedLocationsListener _listener;
	
	public static final int UPDATE_TO_SERVER = 0;
	public static final int UPDATE_FROM_SERVER = 1;
	
	private MilanTaskRunnerManager.LoadingDataListener _update_from_server_listener = new MilanTaskRunnerManager.LoadingDataListener() {
		
		@Override
		public void onProgressUpdate(String result) {
			if ( _listener != null )_listener.onProgressUpdate(result);
		}
		
		@Override
		public void onPreExecute() {
			if ( _listener != null )_listener.onPreExecute(UPDATE_FROM_SERVER);
		}
		
		@Override
		public void onPostExecute() {
			// While initialLoad is still true and no ids are stored locally, the ids of the
			// current locationList are saved; for example, ids 4 and 9 are stored as the strings 4
			// and 9. initialLoad turns false only after this seeding, so it stays true while
			// stored ids exist.
			if (initialLoad && SavedLocationsPersistor.getAllIds(_app).isEmpty()){
				ArrayList<String> keys = new ArrayList<String>();
				for(Loc loc : locationList){
					keys.add(String.valueOf(loc.getId()));
				}
				SavedLocationsPersistor.addIds(_app, keys);
				initialLoad = false;
			}
			if ( _listener != null )_listener.onPostExecute(UPDATE_FROM_SERVER);
		}
	};

	private MilanTaskRunnerManager.LoadingDataListener _update_to_server_listener = new MilanTaskRunnerManager.LoadingDataListener() {
		
		@Override
		public void onProgressUpdate(String result) {
			if ( _listener != null )_listener.onProgressUpdate(result);
		}
		
		@Override
		public void onPreExecute() {
			if ( _listener != null )_listener.onPreExecute(UPDATE_TO_SERVER);
		}
		
		@Override
		public void onPostExecute() {
			if ( _listener != null )_listener.onPostExecute(UPDATE_TO_SERVER);
			// Chains the refresh: once the ids are sent, the list is reloaded from the server.
			updateSavedLocationsFromServer();
		}
	};

	public static interface LoadingSavedLocationsListener {
		
		public void onProgressUpdate( String result );
		
		public void onPreExecute(int updateType);

		public void onPostExecute(int updateType);
		
	}
	
	private SavedLocationsListManager(MilanApp app){
		_app = app;
		locationList = new ArrayList<Loc>();
		// initialLoad starts true so the first completed server load may seed the stored ids.
		initialLoad=true;
	}

	public static SavedLocationsListManager getInstance(MilanApp app) {
		if(instance == null){
			instance = new SavedLocationsListManager(app);
		}
		return instance;
	}

	public void setLocationList( ArrayList<Loc> loc_list ) {
		// Copies into the existing list rather than replacing it, so a list obtained from
		// getLocationList sees the new contents; a null argument throws.
		locationList.clear();
		locationList.addAll(loc_list);
	}

	public boolean getHasList() {
		return (!locationList.isEmpty());
	}

	public ArrayList<Loc> getLocationList() {
		return locationList;
	}

	public void setLoadingListener(LoadingSavedLocationsListener listener) {
		_listener = listener;
	}
	
	public void updateSavedLocationsFromServer() {
		if (savedLocationsLoader!=null && savedLocationsLoader.getStatus()==AsyncTask.Status.RUNNING){
			savedLocationsLoader.cancel(true);
		}
		savedLocationsLoader = new MilanSavedLocationsLoader(_app, _update_from_server_listener);
		savedLocationsLoader.execute();
	}
	
	public void updateSavedLocationsFromServer(LoadingSavedLocationsListener listener) {
		_listener = listener;
		updateSavedLocationsFromServer();
	}

	public void updateSavedLocationsToServer(){
		if (updateLocationsLoader!=null && updateLocationsLoader.getStatus()==AsyncTask.Status.RUNNING){
			updateLocationsLoader.cancel(true);
		}
		updateLocationsLoader = new MilanUpdateSavedLocationsLoader(_app, _update_to_server_listener);
		// Each stored id is passed as one execute argument.
		updateLocationsLoader.execute( SavedLocationsPersistor.getAllIds(_app).toArray() );
	}
	
	public void updateSavedLocationsToServer(LoadingSavedLocationsListener listener){
		_listener = listener;
		updateSavedLocationsToServer();
	}
	
	public boolean isLoadingLocations() {
		// Only the from-server loader counts; a running to-server update is not reported.
		return (savedLocationsLoader!=null && savedLocationsLoader.getStatus()==AsyncTask.Status.RUNNING);
	}
	
	public void cancelLoadingLocations(){
		if (savedLocationsLoader!=null){
			savedLocationsLoader.cancelLoading();
		}
	}

	public void destroyList() {
		locationList.clear();
	}

	/**
	 * Expects an existing instance; getInstance afterwards creates a new one with an empty list
	 * and initialLoad set again.
	 */
	public static void destroyInstance() {
		instance.locationList = null;
		if ( instance.isLoadingLocations() ) instance.cancelLoadingLocations();
		instance.savedLocationsLoader = null;
		instance = null;
	}


}
