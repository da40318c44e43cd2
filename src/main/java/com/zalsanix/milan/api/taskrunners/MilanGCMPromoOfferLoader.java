/*
 * Loads one offer by id, with an optional location id, and gives the result to
 * GCMPromoOffersManager on the UI thread. doInBackground returns the parsed offer only when its id
 * is not -1. In every other case, including an exception, it returns null, and onPostExecute
 * passes that null to the manager as well. The listener hears the start, any error as a progress
 * message, and the finish.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.GCMPromoOffersManager;
import com.zalsanix.milan.api.parsers.OfferXmlParser;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

/**
 * Loads the specific GCM Promo Offer
 */
public class MilanGCMPromoOfferLoader extends
		AsyncTask<String, String, Offer> {

	MilanTaskRunnerManager.LoadingDataListener _listener;
	private MilanApp _app;

	public MilanGCMPromoOfferLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {

		this._app = app;
		this._listener = listener;
	}
	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
		this._listener = listener;
	}
	public void cancelLoading() {
		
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
	protected Offer doInBackground(String... arg0) {

		try {
			android.os.Process.setThreadPriority(8);

			// arg0[0] is the offer id. A second argument, if given, is the location id; otherwise
			// the empty string is sent.
			String offer_id = arg0[0];
			String location_id = "";
			
			if (arg0.length > 1) {
				location_id = arg0[1];
			}

			// When the JSON result is empty, this blank Offer is the one checked by the id test
			// below.
			Offer offer = new Offer();
			String url = UrlUtil.composeOfferUrl(_app, offer_id, location_id,
					_app.useJSON());

			if (_app.useJSON()) {
				OffersJSONParser offersJSONParser = new OffersJSONParser(url,
						_app);
				ArrayList<Offer> offers = offersJSONParser.parse();
				// Only the first JSON offer is used, and any further entries are ignored.
				if (offers.size() > 0) offer = offers.get(0);
			} else {
				OfferXmlParser offerXmlParser = new OfferXmlParser(url, _app);
				offer = offerXmlParser.parse();
			}

			// An id of -1 counts as not found and leads to the null return at the end.
			if (offer.getId() != -1) {
				if (offer.getTimed() == null) {
					offer.setTimed("false");
				}
				return offer;
			}

		} catch (Exception e) {
			// Sent to the listener on the UI thread through onProgressUpdate. The method then
			// returns null.
			if (_listener != null) {
				publishProgress("Error Loading GCM Promo Offer: "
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
	protected void onPostExecute(Offer res) {
		super.onPostExecute(res);
		// Runs even when res is null, so the manager receives null after a failure or when no
		// offer is found.
		GCMPromoOffersManager.getInstance(_app, null).setOffer(res);
		if (_listener != null) {
			_listener.onPostExecute();
		}
	}
}
