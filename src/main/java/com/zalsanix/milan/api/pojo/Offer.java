/*
 * Carries one offer from the server's lists to the screens and the map. The numeric setters trim
 * and parse, the date setters build a Calendar through toCalendar, and getCategory_id falls back
 * to the attached OfferCategory. For Parcelable, writeToParcel and the private Parcel constructor
 * walk the fields in one fixed order. They flatten the category behind a 0/1 flag and write a null
 * Calendar or Date as Long.MIN_VALUE, and CREATOR ties the two together.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * One offer (coupon) of a store. Sent to the offer screens as a Serializable and to the map as a
 * Parcelable. The String setters parse the server's text into the int, float and Calendar the
 * getters return; a number that does not parse leaves the field as it was, a date that does not
 * parse gives null.
 */
public class Offer implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until setId gets an int or a text that parses, e.g. setId("abc") leaves -1.
	 */
	private int id = -1;
	private String headline = "";
	private String subheading;
	private String details = "";
	private String discount;
	private String price;
	private String imageurl;
	private String offercode;
	private Calendar active_start_date;
	private Calendar active_end_date;
	/**
	 * -1 is the mark getCategory_id checks before falling back to offerCategory.
	 */
	private int category_id = -1;
	private OfferCategory offerCategory;
	private int location_id = -1;
	private String location_name;
	private double location_lat = -999.00;
	private double location_lng = -999.00;
	private float location_click_price;
	private int redeem_count;
	private int redeem_max;
	private String time_left;
	private String timed;
	private String videoUrl;
	private String tz_value;
	/**
	 * Starts empty; setImages may store null, and a null list is parceled so that
	 * createStringArrayList reads it back as null.
	 */
	private ArrayList<String> images = new ArrayList<String>();
	/**
	 * Set directly as a Date, with no text parsing, unlike the two active dates.
	 */
	private Date updated_at;

	public Offer() {
	}

	/**
	 * Parses a date sent by the server ("yyyy-MM-dd HH:mm:ss", in the device's zone); null when it
	 * does not parse.
	 */
	static Date parseServerDate(String value) {
		// Any failure, a null value included, ends in the catch and gives null; NewsEvent in this
		// package calls this method too.
		try {
			return DateTimeFormatterUtil.DATE_TIME_DB_FORMAT.parse(value);
		} catch (Exception e) {
			return null;
		}
	}

	private static Calendar toCalendar(String value) {
		Date date = parseServerDate(value);
		if (date == null) {
			return null;
		}
		// A fresh Calendar in the default zone on each call, set to the parsed instant, so no two
		// offers share one.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	public int getId() {
		return id;
	}

	/**
	 * Trims and parses: " 42 " gives 42, while "4.2", "" or null throw inside the try and leave
	 * the id unchanged.
	 */
	public void setId(String id) {
		try {
			this.id = Integer.parseInt(id.trim());
		} catch (Exception e) {
			// left unchanged
		}
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getSubheading() {
		return subheading;
	}

	public void setSubheading(String subheading) {
		this.subheading = subheading;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getOffercode() {
		return offercode;
	}

	public void setOffercode(String offercode) {
		this.offercode = offercode;
	}

	public Calendar getActive_start_date() {
		return active_start_date;
	}

	public void setActive_start_date(String active_start_date) {
		// A text that does not parse overwrites any earlier date with null.
		this.active_start_date = toCalendar(active_start_date);
	}

	public Calendar getActive_end_date() {
		return active_end_date;
	}

	public void setActive_end_date(String active_end_date) {
		this.active_end_date = toCalendar(active_end_date);
	}

	/**
	 * The end date for display, e.g. "Dec 31, 2026"; "" when there is none.
	 */
	public String getActive_end_date_string() {
		if (active_end_date == null) {
			return "";
		}
		// Uses the device's default locale and time zone on each call, so the same offer can read
		// differently on another device.
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(active_end_date.getTime());
	}

	/**
	 * The id set by a parser, else the id of the offer's category, else -1.
	 */
	public int getCategory_id() {
		// Example: category_id -1 with a category of id 7 gives 7; after setCategory_id(3) it
		// gives 3 whatever the category is; with no category it gives -1. Setting -1 again brings
		// the fallback back.
		if (category_id == -1 && offerCategory != null) {
			return offerCategory.get_category_id();
		}
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public void setCategory_id(String category_id) {
		try {
			this.category_id = Integer.parseInt(category_id.trim());
		} catch (Exception e) {
			// left unchanged
		}
	}

	public OfferCategory getOfferCategory() {
		return offerCategory;
	}

	public void setOfferCategory(OfferCategory offerCategory) {
		this.offerCategory = offerCategory;
	}

	public int getLocation_id() {
		return location_id;
	}

	public void setLocation_id(int location_id) {
		this.location_id = location_id;
	}

	public String getLocation_name() {
		return location_name;
	}

	public void setLocation_name(String location_name) {
		this.location_name = location_name;
	}

	public double getLocation_lat() {
		return location_lat;
	}

	public void setLocation_lat(double location_lat) {
		this.location_lat = location_lat;
	}

	public double getLocation_lng() {
		return location_lng;
	}

	public void setLocation_lng(double location_lng) {
		this.location_lng = location_lng;
	}

	public float getLocation_click_price() {
		return location_click_price;
	}

	/**
	 * " 0.25 " gives 0.25f; a bad or null text keeps the previous value, which is 0.0f on a new
	 * offer.
	 */
	public void setLocation_click_price(String location_click_price) {
		try {
			this.location_click_price = Float.parseFloat(location_click_price.trim());
		} catch (Exception e) {
			// left unchanged
		}
	}

	public int getRedeem_count() {
		return redeem_count;
	}

	public void setRedeem_count(int redeem_count) {
		this.redeem_count = redeem_count;
	}

	public int getRedeem_max() {
		return redeem_max;
	}

	public void setRedeem_max(int redeem_max) {
		this.redeem_max = redeem_max;
	}

	public String getTime_left() {
		return time_left;
	}

	public void setTime_left(String time_left) {
		this.time_left = time_left;
	}

	public String getTimed() {
		return timed;
	}

	public void setTimed(String timed) {
		this.timed = timed;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getTz_value() {
		return tz_value;
	}

	public void setTz_value(String tz_value) {
		this.tz_value = tz_value;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}

	public Date getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(Date updated_at) {
		this.updated_at = updated_at;
	}

	/* Parcelable */

	private static void writeCalendar(Parcel dest, Calendar cal) {
		// Only the instant is written, and readCalendar rebuilds the Calendar in the reading
		// side's default zone.
		dest.writeLong(cal == null ? Long.MIN_VALUE : cal.getTimeInMillis());
	}

	private static Calendar readCalendar(Parcel in) {
		long millis = in.readLong();
		if (millis == Long.MIN_VALUE) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return cal;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every write here must have its read at the same position in Offer(Parcel): a Parcel has
		// no field names, so adding, removing or moving one field on one side shifts every read
		// after it.
		dest.writeInt(id);
		dest.writeString(headline);
		dest.writeString(subheading);
		dest.writeString(details);
		dest.writeString(discount);
		dest.writeString(price);
		dest.writeString(imageurl);
		dest.writeString(offercode);
		writeCalendar(dest, active_start_date);
		writeCalendar(dest, active_end_date);
		// The raw field is written, not getCategory_id, so -1 survives and the fallback to the
		// category still works after reading.
		dest.writeInt(category_id);
		// The flag tells the reader whether the three category values follow; with 0, nothing else
		// is written for the category.
		if (offerCategory == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeInt(offerCategory.get_category_id());
			dest.writeString(offerCategory.get_category_name());
			dest.writeString(offerCategory.get_category_type());
		}
		dest.writeInt(location_id);
		dest.writeString(location_name);
		dest.writeDouble(location_lat);
		dest.writeDouble(location_lng);
		dest.writeFloat(location_click_price);
		dest.writeInt(redeem_count);
		dest.writeInt(redeem_max);
		dest.writeString(time_left);
		dest.writeString(timed);
		dest.writeString(videoUrl);
		dest.writeString(tz_value);
		dest.writeStringList(images);
		// Same Long.MIN_VALUE marker as writeCalendar, used here for a null Date.
		dest.writeLong(updated_at == null ? Long.MIN_VALUE : updated_at.getTime());
	}

	/**
	 * Reached only through CREATOR, and reads in the order writeToParcel wrote.
	 */
	private Offer(Parcel in) {
		id = in.readInt();
		headline = in.readString();
		subheading = in.readString();
		details = in.readString();
		discount = in.readString();
		price = in.readString();
		imageurl = in.readString();
		offercode = in.readString();
		active_start_date = readCalendar(in);
		active_end_date = readCalendar(in);
		category_id = in.readInt();
		// The three category values are read only on 1; on 0 offerCategory stays null and the next
		// read is location_id.
		if (in.readInt() == 1) {
			offerCategory = new OfferCategory();
			offerCategory.set_category_id(in.readInt());
			// The setters turn a null name or type back into "".
			offerCategory.set_category_name(in.readString());
			offerCategory.set_category_type(in.readString());
		}
		location_id = in.readInt();
		location_name = in.readString();
		location_lat = in.readDouble();
		location_lng = in.readDouble();
		location_click_price = in.readFloat();
		redeem_count = in.readInt();
		redeem_max = in.readInt();
		time_left = in.readString();
		timed = in.readString();
		videoUrl = in.readString();
		tz_value = in.readString();
		images = in.createStringArrayList();
		long updated = in.readLong();
		updated_at = (updated == Long.MIN_VALUE) ? null : new Date(updated);
	}

	/**
	 * Android finds this field by the name CREATOR to rebuild an Offer from a Parcel.
	 */
	public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
		public Offer createFromParcel(Parcel in) {
			return new Offer(in);
		}

		public Offer[] newArray(int size) {
			return new Offer[size];
		}
	};
}
