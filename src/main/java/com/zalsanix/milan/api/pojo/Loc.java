/*
 * A store with its address, contact details, media and offers, drawn as a map pin and passed
 * between screens as a Parcelable. Its fields start with defaults a caller can test: an empty
 * phone number and click price, and empty offer and image lists. The OverlayItem base is built
 * with placeholders, and the overridden getters read the live name, address and coordinates. The
 * Parcel form writes every field, including the offers through Offer's own CREATOR, and stores a
 * missing update date as a marker value.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * A store location with its offers. A map pin (OverlayItem) and sent to the store screens as a
 * Parcelable. getCategoryId() is -99 when the feed gave no category; getOffers() is never null.
 */
public class Loc extends OverlayItem implements Parcelable {

	/**
	 * Stays -1 until setId is called; the Parcel form writes it like any other id.
	 */
	private int id = -1;
	private String name;
	private String address1;
	private String address2;
	private String city;
	private String state;
	private String zip;
	private String country;
	private String icon;
	private String photo;
	private String url;
	private String description;
	private String group;
	private String hours_of_operation;
	private String payment_types;
	private String distance;
	/**
	 * Starts as "" rather than null, but the setter accepts null and the Parcel form keeps it.
	 */
	private String formatted_phone_number = "";
	private String click_price = "";
	private String videoUrl;
	private double lat;
	private double lng;
	private int categoryId = -99;
	private ArrayList<Offer> offers = new ArrayList<Offer>();
	private ArrayList<String> images = new ArrayList<String>();
	private Date updated_at;

	public Loc() {
		super(new GeoPoint(0, 0), "", "");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getHours_of_operation() {
		return hours_of_operation;
	}

	public void setHours_of_operation(String hours_of_operation) {
		this.hours_of_operation = hours_of_operation;
	}

	public String getPayment_types() {
		return payment_types;
	}

	public void setPayment_types(String payment_types) {
		this.payment_types = payment_types;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getFormatted_phone_number() {
		return formatted_phone_number;
	}

	public void setFormatted_phone_number(String formatted_phone_number) {
		this.formatted_phone_number = formatted_phone_number;
	}

	public String getClick_price() {
		return click_price;
	}

	public void setClick_price(String click_price) {
		this.click_price = click_price;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Text that is not a number leaves the category id as it was.
	 */
	public void setCategoryId(String categoryId) {
		try {
			// trim lets padded text through, so " 12 " gives 12. "abc", "" and null all throw,
			// from parseInt or from trim, and are caught.
			this.categoryId = Integer.parseInt(categoryId.trim());
		} catch (Exception e) {
			// left unchanged
		}
	}

	/**
	 * Returns the live list; adding to it adds offers to this store, and they are parcelled with
	 * it.
	 */
	public ArrayList<Offer> getOffers() {
		return offers;
	}

	public void setOffers(ArrayList<Offer> offers) {
		this.offers = (offers == null) ? new ArrayList<Offer>() : offers;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public void setImages(ArrayList<String> images) {
		// Unlike setOffers, null is stored as given, and writeStringList carries that null through
		// the Parcel.
		this.images = images;
	}

	public Date getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(Date updated_at) {
		this.updated_at = updated_at;
	}

	/* OverlayItem: the pin shows the store's name, address and position */

	@Override
	public String getTitle() {
		// Returns null if no name was set.
		return name;
	}

	@Override
	public String getSnippet() {
		return address1;
	}

	@Override
	public GeoPoint getPoint() {
		// Converts degrees to whole microdegrees, truncating toward zero: 40.5 gives 40500000 and
		// -74.25 gives -74250000.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/* Parcelable */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads these in exactly this order. Any field added, moved or
		// removed here must change there too, or every later value is read into the wrong field.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(address1);
		dest.writeString(address2);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zip);
		dest.writeString(country);
		dest.writeString(icon);
		dest.writeString(photo);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(group);
		dest.writeString(hours_of_operation);
		dest.writeString(payment_types);
		dest.writeString(distance);
		dest.writeString(formatted_phone_number);
		dest.writeString(click_price);
		dest.writeString(videoUrl);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeInt(categoryId);
		// Each offer writes itself, and the constructor rebuilds the offers with Offer.CREATOR, so
		// Offer's own Parcel layout is embedded here.
		dest.writeTypedList(offers);
		dest.writeStringList(images);
		// Long.MIN_VALUE marks a missing date, since writeLong cannot write null; the constructor
		// maps it back to null.
		dest.writeLong(updated_at == null ? Long.MIN_VALUE : updated_at.getTime());
	}

	private Loc(Parcel in) {
		// this() sets up the OverlayItem base and the field defaults, which the reads below then
		// overwrite.
		this();
		id = in.readInt();
		name = in.readString();
		address1 = in.readString();
		address2 = in.readString();
		city = in.readString();
		state = in.readString();
		zip = in.readString();
		country = in.readString();
		icon = in.readString();
		photo = in.readString();
		url = in.readString();
		description = in.readString();
		group = in.readString();
		hours_of_operation = in.readString();
		payment_types = in.readString();
		distance = in.readString();
		formatted_phone_number = in.readString();
		click_price = in.readString();
		videoUrl = in.readString();
		lat = in.readDouble();
		lng = in.readDouble();
		categoryId = in.readInt();
		offers = in.createTypedArrayList(Offer.CREATOR);
		images = in.createStringArrayList();
		long updated = in.readLong();
		// Any other value is the date in milliseconds since the epoch, so 1000 is rebuilt as one
		// second after it.
		updated_at = (updated == Long.MIN_VALUE) ? null : new Date(updated);
	}

	/**
	 * Creates each Loc from a Parcel through the private constructor; newArray lets Parcel build
	 * typed arrays.
	 */
	public static final Parcelable.Creator<Loc> CREATOR = new Parcelable.Creator<Loc>() {
		public Loc createFromParcel(Parcel in) {
			return new Loc(in);
		}

		public Loc[] newArray(int size) {
			return new Loc[size];
		}
	};
}
