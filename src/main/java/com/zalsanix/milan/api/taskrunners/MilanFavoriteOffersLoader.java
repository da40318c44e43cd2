/*
 * Fetches full offer details for a page of favorite ids in the background and stores them in
 * FavoriteOffersListManager. Callers pass three execute arguments in this order: an Object[] of
 * ids, a page number and a results-per-page count. The app's useJSON flag picks JSON or XML
 * parsing, and any offer with no timed value gets "false". A failure becomes a progress message to
 * the listener rather than an exception, and onPostExecute still notifies it.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

/**
 * Loads all offer details of favorite offers. Fires 3 events (onPreExecute,
 * onProgressUpdate, onPostExecute). Uses MilanTaskRunnerManager.LoadingDataListener
 */
public class MilanFavoriteOffersLoader extends
		AsyncTask<Object, String, Void> {

	MilanTaskRunnerManager.LoadingDataListener _listener;
	private MilanApp _app;

	public MilanFavoriteOffersLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {

		this._app = app;
		this._listener = listener;
	}
	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
		this._listener = listener;
	}
	public void cancelLoading() {
		
		// Cancels only while the task is RUNNING. A pending or finished task is left alone.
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
	protected Void doInBackground(Object... arg0) {

		try {
			android.os.Process.setThreadPriority(8);

			// Wrong or missing arguments throw ClassCastException or
			// ArrayIndexOutOfBoundsException. The catch below turns these into a progress message.
			Object[] favoriteIds = (Object[]) arg0[0];
			int pageNum = (Integer) arg0[1];
			int pageNumResults = (Integer) arg0[2];

			String url = UrlUtil.composeFavoriteOffersUrl(_app,
					favoriteIds, pageNum, pageNumResults, _app.useJSON());

			ArrayList<Offer> favorites = new ArrayList<Offer>();

			if (_app.useJSON()) {
				OffersJSONParser offersJSONParser = new OffersJSONParser(url,
						_app);
				favorites.addAll(offersJSONParser.parse());
			} else {
				OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app);
				favorites.addAll(offersXmlParser.parse());
			}

			// Makes sure every stored offer has a timed value, using "false" when the source gave
			// none.
			for (Offer offer : favorites) {
				if (offer.getTimed() == null) {
					offer.setTimed("false");
				}
			}

			FavoriteOffersListManager.getInstance(_app, _listener).setOfferList(
					favorites);

		} catch (Exception e) {
			// The message reaches the listener on the UI thread through onProgressUpdate.
			if (_listener != null) {
				publishProgress("Error Loading Favorites: "
						+ e.getMessage());
			}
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
		// Starts a MilanLocationCacheCleaner after each load that finishes, whether it succeeded
		// or failed. onCancelled is not overridden, so a cancelled load skips both the cleaner and
		// the listener.
		new MilanLocationCacheCleaner(true).execute();
		
		if (_listener != null) {
			_listener.onPostExecute();
		}
	}
}
