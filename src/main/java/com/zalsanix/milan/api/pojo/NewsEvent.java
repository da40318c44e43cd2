/*
 * Holds one news or event item as the server's text: every field but the two dates is stored as
 * given, and the dates go through Offer.parseServerDate in the same package. Parsers fill it
 * through the setters and the screens read the getters, with nothing computed on the way out.
 */
package com.zalsanix.milan.api.pojo;

import java.util.ArrayList;
import java.util.Date;

/**
 * A news or event item with its locations. The start and end dates are parsed from the server's
 * text into dates for display.
 */
public class NewsEvent {

	private String _id;
	private String _headline;
	private String _subheading;
	private String _details;
	private String _url;
	private String _image_url;
	private String _click_price;
	private String _offer_code;
	private String _updated_at;
	private Date _active_start_date;
	private Date _active_end_date;
	/**
	 * Starts empty rather than null, so a new item can be iterated at once; set_locations swaps in
	 * the caller's list, which may be null, and get_locations returns the stored list itself, so
	 * changes made through it land here.
	 */
	private ArrayList<BasicLocation> _locations = new ArrayList<BasicLocation>();

	public NewsEvent() {
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String get_headline() {
		return _headline;
	}

	public void set_headline(String _headline) {
		this._headline = _headline;
	}

	public String get_subheading() {
		return _subheading;
	}

	public void set_subheading(String _subheading) {
		this._subheading = _subheading;
	}

	public String get_details() {
		return _details;
	}

	public void set_details(String _details) {
		this._details = _details;
	}

	public String get_url() {
		return _url;
	}

	public void set_url(String _url) {
		this._url = _url;
	}

	public String get_image_url() {
		return _image_url;
	}

	public void set_image_url(String _image_url) {
		this._image_url = _image_url;
	}

	public String get_click_price() {
		return _click_price;
	}

	public void set_click_price(String _click_price) {
		this._click_price = _click_price;
	}

	public String get_offer_code() {
		return _offer_code;
	}

	public void set_offer_code(String _offer_code) {
		this._offer_code = _offer_code;
	}

	public String get_updated_at() {
		return _updated_at;
	}

	public void set_updated_at(String _updated_at) {
		this._updated_at = _updated_at;
	}

	public Date get_active_start_date() {
		return _active_start_date;
	}

	/**
	 * Parses the server's date text; text that is not a date gives null.
	 */
	public void set_active_start_date(String _active_start_date) {
		this._active_start_date = Offer.parseServerDate(_active_start_date);
	}

	public Date get_active_end_date() {
		return _active_end_date;
	}

	public void set_active_end_date(String _active_end_date) {
		// Each call overwrites the stored end date, so a later text that does not parse replaces
		// an earlier good date with null.
		this._active_end_date = Offer.parseServerDate(_active_end_date);
	}

	public ArrayList<BasicLocation> get_locations() {
		return _locations;
	}

	public void set_locations(ArrayList<BasicLocation> _locations) {
		this._locations = _locations;
	}
}
