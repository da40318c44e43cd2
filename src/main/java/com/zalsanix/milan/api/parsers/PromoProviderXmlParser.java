/*
 * Fills the shared PromoProvider singleton from the "init" object of the XML answer and returns
 * it. The fetch runs before reset, so an exception while fetching skips the reset and keeps the
 * earlier values.
 */
package com.zalsanix.milan.api.parsers;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.PromoProvider;

import org.json.JSONObject;

/**
 * Reads the "promo" of the init answer into PromoProvider.getInstance(). An answer without a promo
 * clears it; a failed request leaves it as it was.
 */
public class PromoProviderXmlParser extends BaseFeedParser {

	private static final String DBG_TAG = "Promo Provider XML Parser";

	private static final String INIT = "init", PROMO = "promo", ID = "id",
			SERVER_HOST = "server_host";

	public PromoProviderXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}

	@Override
	public PromoProvider parse() {
		// The same instance is returned whether parsing succeeded or not, so callers never get
		// null.
		PromoProvider promoProvider = PromoProvider.getInstance();
		try {
			JSONObject jInit = this.getXMLData().optJSONObject(INIT);
			promoProvider.reset();
			JSONObject jPromo = jInit == null ? null : jInit.optJSONObject(PROMO);
			// A JSON null comes back from getString as the text "null" and is skipped. A missing
			// key throws, which is only logged, so id and server_host are each read on their own.
			if (jPromo != null) {
				// a non-empty id marks the promo (PromoProvider.setId)
				try { if (!jPromo.getString(ID).contentEquals("null")) promoProvider.setId(jPromo.getString(ID)); }
				catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
				try { if (!jPromo.getString(SERVER_HOST).contentEquals("null")) promoProvider.set_server_host(jPromo.getString(SERVER_HOST)); }
				catch (Exception e) { Log.d(DBG_TAG, e.getMessage()); }
			}
		} catch (Exception e) {
			Log.e(DBG_TAG, e.getMessage());
		}
		return promoProvider;
	}
}
