/*
 * Holds a banner's id, image URL, target URL and optional store id as text, and only the store id
 * is cleaned up on the way in.
 */
package com.zalsanix.milan.api.pojo;

/**
 * A banner shown above the lists. A tap opens the linked store, else the banner's URL.
 */
public class Offer_Banner {

	private String _id;
	private String _image_url;
	/**
	 * Kept as given, so unlike the store id, an empty or "null" text stays as it is.
	 */
	private String _url;
	private String _store_location_id;

	public Offer_Banner() {
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String get_image_url() {
		return _image_url;
	}

	public void set_image_url(String _image_url) {
		this._image_url = _image_url;
	}

	public String get_url() {
		return _url;
	}

	public void set_url(String _url) {
		this._url = _url;
	}

	/**
	 * The id of the store the banner opens, or null when it opens its URL instead.
	 */
	public String get_store_location_id() {
		return _store_location_id;
	}

	/**
	 * Empty text and "null" mean the banner is not linked to a store.
	 */
	public void set_store_location_id(String _store_location_id) {
		// Each test trims first: " null " and "  " give null, and " 12 " is stored as "12".
		if (_store_location_id == null || _store_location_id.trim().length() == 0 || _store_location_id.trim().contentEquals("null")) {
			this._store_location_id = null;
		} else {
			this._store_location_id = _store_location_id.trim();
		}
	}
}
