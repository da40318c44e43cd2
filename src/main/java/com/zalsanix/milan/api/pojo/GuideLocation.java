/*
 * A guide place that works both as a map OverlayItem and as a Parcelable that can be sent to
 * another screen. The OverlayItem base gets placeholder values at construction, and the overridden
 * getters read the current fields. Its Parcel form writes all twelve fields in a fixed order, and
 * the private Parcel constructor reads them back in that same order.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A place of the local guide: a list row, a map pin and, as a Parcelable, the guide detail
 * screen's extra. The id is kept as text.
 */
public class GuideLocation extends OverlayItem implements Parcelable {

	private String _id;
	private String _name;
	private String _address1;
	private String _city;
	private String _state;
	private String _zip;
	private String _icon_url;
	private String _description;
	private String _phone;
	private String _url;
	private double _lat;
	private double _lng;

	public GuideLocation() {
		// OverlayItem needs a point, title and snippet when it is built; the overrides below
		// return the real values.
		super(new GeoPoint(0, 0), "", "");
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	/**
	 * Stores a numeric id in the same text form as the other setter; for example, 42 becomes "42".
	 */
	public void set_id(int _id) {
		this._id = String.valueOf(_id);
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

	public String get_icon_url() {
		return _icon_url;
	}

	public void set_icon_url(String _icon_url) {
		this._icon_url = _icon_url;
	}

	public String get_description() {
		return _description;
	}

	public void set_description(String _description) {
		this._description = _description;
	}

	public String get_phone() {
		return _phone;
	}

	public void set_phone(String _phone) {
		this._phone = _phone;
	}

	public String get_url() {
		return _url;
	}

	public void set_url(String _url) {
		this._url = _url;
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
		return _name;
	}

	@Override
	public String getSnippet() {
		return _address1;
	}

	@Override
	public GeoPoint getPoint() {
		// Converts degrees to microdegrees, truncating toward zero: 12.5 gives 12500000 and
		// -0.1234567 gives -123456.
		return new GeoPoint((int) (_lat * 1E6), (int) (_lng * 1E6));
	}

	/* Parcelable */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order and the order in the Parcel constructor must stay identical, so a new field
		// has to be added at the same position in both.
		dest.writeString(_id);
		dest.writeString(_name);
		dest.writeString(_address1);
		dest.writeString(_city);
		dest.writeString(_state);
		dest.writeString(_zip);
		dest.writeString(_icon_url);
		dest.writeString(_description);
		dest.writeString(_phone);
		dest.writeString(_url);
		dest.writeDouble(_lat);
		dest.writeDouble(_lng);
	}

	private GuideLocation(Parcel in) {
		// this() builds the OverlayItem base with its placeholders before the fields are read from
		// the Parcel.
		this();
		_id = in.readString();
		_name = in.readString();
		_address1 = in.readString();
		_city = in.readString();
		_state = in.readString();
		_zip = in.readString();
		_icon_url = in.readString();
		_description = in.readString();
		_phone = in.readString();
		_url = in.readString();
		_lat = in.readDouble();
		_lng = in.readDouble();
	}

	/**
	 * Used whenever the object is read back from a Parcel; each call builds a new GuideLocation
	 * from the Parcel's current position.
	 */
	public static final Parcelable.Creator<GuideLocation> CREATOR = new Parcelable.Creator<GuideLocation>() {
		public GuideLocation createFromParcel(Parcel in) {
			return new GuideLocation(in);
		}

		public GuideLocation[] newArray(int size) {
			return new GuideLocation[size];
		}
	};
}
