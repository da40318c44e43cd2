/*
 * Posts this install's saved store ids to the saved_locations endpoint as a small XML document,
 * authenticated with the app's user name and password. Progress messages carry only errors: an
 * exception message, or the HTTP status when it is 300 or more. The listener passed in, or set
 * later with setListener, receives the pre, progress and post callbacks; with a null listener they
 * do nothing.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.UrlUtil;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Sends the ids of the stores saved on this device to the server, which replaces the device's
 * saved stores with them. The params are the ids, e.g. execute("3", "7") sends "3,7".
 */
public class MilanUpdateSavedLocationsLoader extends AsyncTask<Object, String, Void> {

	private static final String MY_DEBUG_TAG = "Update Saved Locations";
	private MilanApp _app;
	/**
	 * May be null; every callback checks it before use.
	 */
	MilanTaskRunnerManager.LoadingDataListener _listener;

	public MilanUpdateSavedLocationsLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
		this._app = app;
		this._listener = listener;
	}

	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
		this._listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (_listener != null) {
			_listener.onPreExecute();
		}
	}

	@Override
	protected Void doInBackground(Object... ids) {
		try {
			android.os.Process.setThreadPriority(8);

			// The .xml form is requested regardless of app.useJSON(), matching the XML body built
			// below.
			String url = UrlUtil.composeSavedLocationsUrl(_app, false);

			// For ids 3 and 7 the body is
			// <saved_locations><udid>id</udid><location_ids>3,7</location_ids></saved_locations>,
			// where the udid is the same per-install id sent as uid in GET queries. With no ids
			// the location_ids element is empty.
			StringBuilder sb_xml = new StringBuilder();
			sb_xml.append("<saved_locations>");
			sb_xml.append("<udid>" + DeviceUtil.getUUID(_app) + "</udid>");
			sb_xml.append("<location_ids>");
			for (int i = 0; i < ids.length; i++) {
				if (i > 0) sb_xml.append(",");
				sb_xml.append(String.valueOf(ids[i]));
			}
			sb_xml.append("</location_ids>");
			sb_xml.append("</saved_locations>");

			HttpPost httppost = new HttpPost(url);
			StringEntity se = new StringEntity(sb_xml.toString(), HTTP.UTF_8);
			se.setContentType("text/xml");

			httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
			httppost.setEntity(se);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// The credentials are registered for any host and port, and the client answers an
			// authentication challenge with them.
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(null, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(_app.getMilanUserName(), _app.getMilanPassword())
			);
			HttpResponse response = httpClient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			// Consuming the entity releases the connection; the response body is otherwise
			// ignored.
			if (response.getEntity() != null) EntityUtils.consume(response.getEntity());
			// Redirects and errors, 3xx to 5xx, are reported; a 2xx status passes silently.
			if (status >= 300) {
				publishProgress("Error Updating Saved Locations: HTTP " + status);
			}
		} catch (Exception e) {
			Log.e(MY_DEBUG_TAG, e.toString());
			publishProgress("Error Updating Saved Locations: " + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if (_listener != null) {
			_listener.onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		if (_listener != null) {
			_listener.onPostExecute();
		}
	}
}
