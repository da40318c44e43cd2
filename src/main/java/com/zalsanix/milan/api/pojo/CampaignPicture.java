/*
 * A plain holder that pairs a picture's address and link with the Drawable made from it.
 */
package com.zalsanix.milan.api.pojo;

import android.graphics.drawable.Drawable;

/**
 * A featured picture of the campaign: the image, the page its tap opens and the image once loaded.
 */
public class CampaignPicture {

	private String photo_url;
	private String url;
	/**
	 * Null until set_cached_image is called; nothing here loads the image from photo_url.
	 */
	private Drawable _cached_image;

	public CampaignPicture() {
	}

	public String getPhoto_url() {
		return photo_url;
	}

	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Drawable get_cached_image() {
		return _cached_image;
	}

	public void set_cached_image(Drawable _cached_image) {
		this._cached_image = _cached_image;
	}
}
