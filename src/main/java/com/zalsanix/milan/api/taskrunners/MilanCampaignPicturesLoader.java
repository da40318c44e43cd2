/*
 * Fetches campaign picture data on a background thread and stores the parsed list in the
 * CampaignPicturesManager singleton. The request URL carries the saved area only when an area is
 * stored and area use is turned on; otherwise the version without an area is built. An optional
 * LoadingDataListener is told on the UI thread when the load starts and when it finishes.
 * onProgressUpdate passes on the first published value. Nothing here catches exceptions from
 * parsing.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.parsers.CampaignPicturesXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanCampaignPicturesLoader extends
		AsyncTask<Object, String, Void> {

	MilanApp _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;

	public MilanCampaignPicturesLoader(MilanApp app,
			MilanTaskRunnerManager.LoadingDataListener listener) {

		this._app = app;
		this._listener = listener;
	}

	/**
	 * Replaces the listener, or clears it with null. Each callback checks for null before using
	 * it.
	 */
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
	protected Void doInBackground(Object... arg0) {

		// On Android's niceness scale a priority of 8 is below the default of 0, so this load
		// gives way to foreground work.
		android.os.Process.setThreadPriority(8);

		String area = LocationSettingsPersistor.restoreArea(_app);
		boolean hasArea = (area != null && area.length() > 0);

		boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
		String url = "";

		if (hasArea && useArea) {
			url = UrlUtil.composeOfferSlidesUrl(_app, area);
		} else {
			url = UrlUtil.composeOfferSlidesUrl(_app);
		}
		CampaignPicturesXmlParser campaignPicsXmlParser = new CampaignPicturesXmlParser(
				url, _app);

		CampaignPicturesManager.getInstance().setCampaignPictureList(
				campaignPicsXmlParser.parse());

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
