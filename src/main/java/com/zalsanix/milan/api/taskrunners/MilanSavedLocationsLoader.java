/*
 * Runs as an AsyncTask: doInBackground builds the saved-locations URL, parses it as JSON or XML as
 * the app chooses, and returns the list or null. onPostExecute then hands a non-null list to
 * SavedLocationsListManager. The listener hears onPreExecute, any error text through
 * onProgressUpdate, and onPostExecute, all on the UI thread.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.SavedLocationsListManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

/**
 * Loads the stores this device saved on the server into SavedLocationsListManager. The list is
 * stored on the UI thread, before the listener's onPostExecute. After an error the stored list
 * stays as it was.
 */
public class MilanSavedLocationsLoader extends AsyncTask<Void, String, ArrayList<Loc>> {

	private MilanApp _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;

	public MilanSavedLocationsLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
		this._app = app;
		this._listener = listener;
	}

	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
		this._listener = listener;
	}

	/**
	 * Only a running task is cancelled.
	 */
	public void cancelLoading() {
		// cancel(true) may interrupt the worker, and AsyncTask then calls onCancelled instead of
		// onPostExecute, so neither the list nor the listener's onPostExecute is reached.
		if (this.getStatus() == Status.RUNNING) this.cancel(true);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (_listener != null) {
			_listener.onPreExecute();
		}
	}

	@Override
	protected ArrayList<Loc> doInBackground(Void... params) {
		ArrayList<Loc> locations = null;
		try {
			android.os.Process.setThreadPriority(8);

			String url = UrlUtil.composeSavedLocationsUrl(_app, _app.useJSON());

			// The parsed items are copied into this new list; if a parser throws, the catch drops
			// the list, so a part-filled list is never stored.
			locations = new ArrayList<Loc>();
			if (_app.useJSON()) {
				LocationsJSONParser locJSONParser = new LocationsJSONParser(url, _app);
				locations.addAll(locJSONParser.parse());
			} else {
				LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url, _app);
				locations.addAll(locationsXmlParser.parse(0));
			}
		} catch (Exception e) {
			locations = null;
			// The message reaches the listener through onProgressUpdate before onPostExecute runs
			// with null.
			publishProgress("Error Loading Saved Locations: " + e.getMessage());
		}
		return locations;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if (_listener != null) {
			// Only the first value is passed on; each publishProgress call here sends one string.
			_listener.onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onPostExecute(ArrayList<Loc> result) {
		super.onPostExecute(result);
		if (result != null) {
			SavedLocationsListManager.getInstance(_app).setLocationList(result);
		}
		if (_listener != null) {
			_listener.onPostExecute();
		}
	}
}
