/*
 * A lazily built singleton holding whether there is a promo, its id and its server host;
 * destroyInstance resets the old object before dropping it, so a caller still holding that object
 * sees no promo.
 */
package com.zalsanix.milan.api.pojo;

/**
 * The promo the server's init answer names, if any: its campaign id replaces the app's campaign id
 * and a non-empty server host replaces the base API URL. Filled by PromoProviderXmlParser.
 */
public class PromoProvider {

	private static PromoProvider instance = null;

	private boolean hasPromo = false;
	private String id;
	private String server_host = "";

	private PromoProvider() {
	}

	public static PromoProvider getInstance() {
		if (instance == null) {
			instance = new PromoProvider();
		}
		return instance;
	}

	public static void destroyInstance() {
		if (instance != null) {
			instance.reset();
		}
		instance = null;
	}

	/**
	 * Back to "no promo", before a new init answer is read.
	 */
	public void reset() {
		hasPromo = false;
		id = null;
		server_host = "";
	}

	public boolean hasPromo() {
		return hasPromo;
	}

	public void setHasPromo(boolean hasPromo) {
		this.hasPromo = hasPromo;
	}

	public String getId() {
		return id;
	}

	/**
	 * A non-empty id means there is a promo.
	 */
	public void setId(String id) {
		this.id = id;
		// " abc " counts as a promo, while null, blank text or "null" clear it; a later
		// setHasPromo call overrides this.
		this.hasPromo = (id != null && id.trim().length() > 0 && !id.trim().contentEquals("null"));
	}

	public String get_server_host() {
		return server_host;
	}

	public void set_server_host(String server_host) {
		// null, " null " and blank text give "", and anything else is stored trimmed.
		this.server_host = (server_host == null || server_host.trim().contentEquals("null")) ? "" : server_host.trim();
	}
}
