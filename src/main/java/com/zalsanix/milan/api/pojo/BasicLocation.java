/*
 * Holds a location's text fields and coordinates and serves them to the map as an OverlayItem. The
 * base class is built with a placeholder point and a blank title and snippet, and the overridden
 * getters read the live fields instead. Values set after construction therefore show on the pin.
 */
package com.zalsanix.milan.api.pojo;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * The light location of a news/event item, shown in the event list and as a map pin. Not sent
 * through intents. The id is kept as text.
 */
public class BasicLocation extends OverlayItem {

	private String _id;
	private String _name;
	private String _address1;
	private String _address2;
	private String _city;
	private String _state;
	private String _zip;
	private String _country;
	private String _phone_number;
	private String _tz_value;
	private String _distance;
	/**
	 * Degrees, 0.0 until set, which places the pin at 0,0.
	 */
	private double _lat;
	private double _lng;

	public BasicLocation() {
		// OverlayItem needs a point, title and snippet when it is built, before any field here is
		// set; the overrides below supply the real values.
		super(new GeoPoint(0, 0), "", "");
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public String get_address1() {
		return _address1;
	}

	public void set_address1(String _address1) {
		this._address1 = _address1;
	}

	public String get_address2() {
		return _address2;
	}

	public void set_address2(String _address2) {
		this._address2 = _address2;
	}

	public String get_city() {
		return _city;
	}

	public void set_city(String _city) {
		this._city = _city;
	}

	public String get_state() {
		return _state;
	}

	public void set_state(String _state) {
		this._state = _state;
	}

	public String get_zip() {
		return _zip;
	}

	public void set_zip(String _zip) {
		this._zip = _zip;
	}

	public String get_country() {
		return _country;
	}

	public void set_country(String _country) {
		this._country = _country;
	}

	public String get_phone_number() {
		return _phone_number;
	}

	public void set_phone_number(String _phone_number) {
		this._phone_number = _phone_number;
	}

	public String get_tz_value() {
		return _tz_value;
	}

	public void set_tz_value(String _tz_value) {
		this._tz_value = _tz_value;
	}

	public String get_distance() {
		return _distance;
	}

	public void set_distance(String _distance) {
		this._distance = _distance;
	}

	public double get_lat() {
		return _lat;
	}

	public void set_lat(double _lat) {
		this._lat = _lat;
	}

	public double get_lng() {
		return _lng;
	}

	public void set_lng(double _lng) {
		this._lng = _lng;
	}

	/* OverlayItem: the pin shows the name, address and position */

	@Override
	public String getTitle() {
		// Returns null when no name was set.
		return _name;
	}

	@Override
	public String getSnippet() {
		return _address1;
	}

	@Override
	public GeoPoint getPoint() {
		// Builds a new GeoPoint in whole microdegrees on each call. The cast truncates toward
		// zero, so a latitude of 45.1234567 gives 45123456 and -73.9999999 gives -73999999.
		return new GeoPoint((int) (_lat * 1E6), (int) (_lng * 1E6));
	}
}
