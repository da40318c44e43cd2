/*
 * Reads an offers feed into Offer objects, accepting either an "offers" array or, when that array
 * is absent, a single "offer" object. parse() fetches the root through the inherited getJSONData()
 * and passes each offer object to the static parseOffer(), which other code can also call without
 * a parser instance. parseOffer() reads each field in its own try block and applies fallbacks
 * between alternative keys: description for details, name for headline, "video" for "video_url",
 * "expiration" for the end date and "categories" for "offer_categories". It keeps at most one
 * category per offer. Results accumulate in the offers field across parse() calls.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BaseFeedParser;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersJSONParser extends BaseFeedParser {

    private static final String DBG_TAG = "Offers JSON Parser";

    private static final String OFFER = "offer";
    private static final String OFFERS = "offers";
    private static final String OFFER_ID = "id";
    private static final String OFFER_LOC_ID = "location_id";
    private static final String OFFER_LOC_NAME = "location_name";
    private static final String OFFER_TZ_VALUE = "tz_value";
    private static final String OFFER_LAT = "lat";
    private static final String OFFER_LNG = "lng";
    private static final String OFFER_HEADLINE = "headline";
    private static final String OFFER_SUBHEADING = "subheading";
    private static final String OFFER_DETAILS = "details";
    private static final String OFFER_START_DATE = "active_start_date";
    private static final String OFFER_END_DATE = "active_end_date";
    /**
     * This feed's key is "offercode", without the underscore used by the news-event parser.
     */
    private static final String OFFER_CODE = "offercode";
    private static final String OFFER_IMAGE_URL = "image_url";
    private static final String OFFER_CLICK_PRICE = "click_price";
    private static final String UPDATED_AT = "updated_at";
    private static final String OFFER_NAME = "name";
    private static final String OFFER_VIDEO_URL = "video_url";
    private static final String OFFER_VIDEO_URL_2 = "video";
    private static final String OFFER_DESCRIPTION = "description";
    private static final String OFFER_IMAGES = "imgs";
    private static final String OFFER_TIME_LEFT = "time_left";
    private static final String OFFER_ONE_DAY = "one_day";
    private static final String OFFER_EXPIRATION = "expiration";
    private static final String OFFER_REDEEM_COUNT = "redeem_count";
    private static final String OFFER_REDEEM_MAX = "redeem_max";
    private static final String OFFER_PRICE = "price";
    private static final String OFFER_DISCOUNT = "discount";
    private static final String OFFER_CATEGORIES_1 = "offer_categories";
    private static final String OFFER_CATEGORIES_2 = "categories";
    private static final String OFFER_CATEGORY = "category";
    private static final String OFFER_CATEGORY_ID = "id";
    private static final String OFFER_CATEGORY_NAME = "name";

    // An arraylist of offers
    private ArrayList<Offer> offers;

    // Json Object Root Node
    private JSONObject jObj = null;

    // Constructor
    public OffersJSONParser(String feedUrl, MilanApp app) {
        super(feedUrl, app);
        // The list is created once per instance and never cleared, so each parse() call appends to
        // it and returns the same list.
        this.offers = new ArrayList<Offer>();
    }

    /*
     * Parse the feed results and get the list
     */
    public ArrayList<Offer> parse() {
        try {
            jObj = this.getJSONData();
            JSONArray jOffers = null;
            // A missing "offers" key is logged and leaves jOffers null, which selects the
            // single-object branch below.
            try {
                jOffers = jObj.getJSONArray(OFFERS);
            } catch (JSONException e) {
                Log.e(DBG_TAG, e.getMessage());

            }
            if (jOffers != null) {
                // An element that is not an object throws out of the loop to the outer catch, so
                // offers already added are kept and the rest are dropped.
                for (int i = 0; i < jOffers.length(); i++) {
                    JSONObject listing;
                    listing = jOffers.getJSONObject(i);
                    offers.add(parseOffer(listing));
                }
            } else {
                // the feed holds a single offer object instead of an array
                try {
                    // If the root has neither "offers" nor "offer", both failures are logged and
                    // the list stays empty.
                    JSONObject jOffer = jObj.getJSONObject(OFFER);
                    offers.add(parseOffer(jOffer));
                } catch (JSONException e) {
                    Log.e(DBG_TAG, e.getMessage());
                }
            }
            /* Determine if we were able to find any offers */
            if (offers.size() == 0) {
                // An empty result is only logged; the caller still gets the list.
                Log.e(DBG_TAG, "Offers JSON Parser Failed to Find Locations!");
            }
        } catch (Exception ex) {
            Log.e(DBG_TAG, ex.getMessage());
        }

        return offers;
    }

    /*
     * Parse a single offer listing
     */
    public static Offer parseOffer(JSONObject offer_listing) {

        /* Build the offer */
        Offer currentOffer = new Offer();
        // The id is read with getString, so a numeric id such as 7 becomes "7". Any field that
        // cannot be read is left as Offer's own initial value.
        try {
            currentOffer.setId(offer_listing.getString(OFFER_ID));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            // getInt accepts an int or a numeric string; a missing key or a JSON null throws and
            // leaves location_id unset.
            currentOffer.setLocation_id(offer_listing.getInt(OFFER_LOC_ID));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            // org.json's getString turns a JSON null into the text "null", so these checks keep
            // null values from being stored as that word.
            if (!offer_listing.getString(OFFER_LOC_NAME).contentEquals("null")) {
                currentOffer
                        .setLocation_name(offer_listing.getString(OFFER_LOC_NAME));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!offer_listing.getString(OFFER_TZ_VALUE).contentEquals("null")) {
                currentOffer.setTz_value(offer_listing.getString(OFFER_TZ_VALUE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            // Lat and lng have no "null" check; getDouble throws on a JSON null, which is logged
            // and leaves the coordinate unset.
            currentOffer.setLocation_lat(offer_listing.getDouble(OFFER_LAT));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            currentOffer.setLocation_lng(offer_listing.getDouble(OFFER_LNG));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!offer_listing.getString(OFFER_HEADLINE).contentEquals("null")) {
                currentOffer.setHeadline(offer_listing
                        .getString(OFFER_HEADLINE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!offer_listing.getString(OFFER_SUBHEADING).contentEquals("null")) {
                currentOffer.setSubheading(offer_listing
                        .getString(OFFER_SUBHEADING));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!offer_listing.getString(OFFER_DETAILS).contentEquals("null")) {
                currentOffer
                        .setDetails(offer_listing.getString(OFFER_DETAILS));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        // Fall back to the description when there are no details
        try {
            // The description is used only when details are still empty, and a JSON null
            // description sets details to "". For example, details "" with description "Two for
            // one" gives details "Two for one".
            if (currentOffer.getDetails().length() == 0) {
                if (!offer_listing.getString(OFFER_DESCRIPTION).contentEquals(
                        "null")) {
                    currentOffer.setDetails(offer_listing
                            .getString(OFFER_DESCRIPTION));
                } else {
                    currentOffer.setDetails("");
                }
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            // The dates are stored without a "null" check, so a JSON null start or end date
            // becomes the text "null".
            currentOffer.setActive_start_date(offer_listing
                    .getString(OFFER_START_DATE));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            currentOffer.setActive_end_date(offer_listing
                    .getString(OFFER_END_DATE));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!offer_listing.getString(OFFER_CODE).contentEquals("null")) {
                currentOffer.setOffercode(offer_listing.getString(OFFER_CODE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!offer_listing.getString(OFFER_IMAGE_URL).contentEquals("null")) {
                currentOffer.setImageurl(offer_listing
                        .getString(OFFER_IMAGE_URL));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }

        try {
            if (!offer_listing.getString(OFFER_CLICK_PRICE).contentEquals(
                    "null")) {
                currentOffer.setLocation_click_price(offer_listing
                        .getString(OFFER_CLICK_PRICE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            // updated_at is converted to a date with DateTimeFormatterUtil.DATE_TIME_DB_FORMAT;
            // any exception from the read or the parse is logged and leaves updated_at unset.
            currentOffer.setUpdated_at(DateTimeFormatterUtil.DATE_TIME_DB_FORMAT.parse(offer_listing
                    .getString(UPDATED_AT)));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }

        // Fall back to the name when there is no headline
        try {
            // The name is used only when the headline is exactly "", so this block must stay after
            // the headline read above.
            if (currentOffer.getHeadline().contentEquals("")
                    && !offer_listing.getString(OFFER_NAME)
                    .contentEquals("null")) {
                currentOffer
                        .setHeadline(offer_listing.getString(OFFER_NAME));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }

        try {
            if (!offer_listing.getString(OFFER_VIDEO_URL).contentEquals("null")) {
                currentOffer.setVideoUrl(offer_listing
                        .getString(OFFER_VIDEO_URL));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        // "video" is tried only when getVideoUrl() is still null after the "video_url" read, so a
        // value under "video_url" takes precedence.
        if (currentOffer.getVideoUrl() == null) {
            try {
                if (!offer_listing.getString(OFFER_VIDEO_URL_2).contentEquals(
                        "null")) {
                    currentOffer.setVideoUrl(offer_listing
                            .getString(OFFER_VIDEO_URL_2));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage());
            }
        }

        try {
            // setImages runs even when "imgs" is missing or an element cannot be read, and it
            // receives the strings collected so far; ["a.jpg","b.jpg"] gives two entries, and a
            // missing key gives an empty list.
            ArrayList<String> imgs = new ArrayList<String>();
            try {
                JSONArray offer_imgs = offer_listing.getJSONArray(OFFER_IMAGES);

                for (int j = 0; j < offer_imgs.length(); j++) {
                    imgs.add(offer_imgs.getString(j));
                }
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage());
            }
            currentOffer.setImages(imgs);
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());

        }
        try {
            if (!offer_listing.getString(OFFER_ONE_DAY).contentEquals("null")) {
                currentOffer.setTimed(offer_listing.getString(OFFER_ONE_DAY));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!offer_listing.getString(OFFER_TIME_LEFT).contentEquals("null")) {
                currentOffer.setTime_left(offer_listing
                        .getString(OFFER_TIME_LEFT));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }

        try {
            // Used only when getActive_end_date() is still null after the end-date read. A JSON
            // null end date was already stored as "null", so it does not trigger this fallback.
            if (currentOffer.getActive_end_date() == null
                    && !offer_listing.getString(OFFER_EXPIRATION)
                    .contentEquals("null")) {
                currentOffer.setActive_end_date(offer_listing
                        .getString(OFFER_EXPIRATION));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            // The string check filters out a JSON null before getInt; a numeric string such as
            // "10" is read as 10.
            if (!offer_listing.getString(OFFER_REDEEM_COUNT).contentEquals(
                    "null")) {
                currentOffer.setRedeem_count(offer_listing
                        .getInt(OFFER_REDEEM_COUNT));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!offer_listing.getString(OFFER_REDEEM_MAX).contentEquals("null")) {
                currentOffer.setRedeem_max(offer_listing
                        .getInt(OFFER_REDEEM_MAX));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!offer_listing.getString(OFFER_PRICE).contentEquals("null")) {
                currentOffer.setPrice(offer_listing.getString(OFFER_PRICE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!offer_listing.getString(OFFER_DISCOUNT).contentEquals("null")) {
                currentOffer.setDiscount(offer_listing
                        .getString(OFFER_DISCOUNT));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }

        // now get the offer categories

        
        JSONArray offer_cats = null;
        try {
            try {
                // "offer_categories" is tried first, and "categories" replaces it only when the
                // first is missing or empty. An empty first array with no second key leaves an
                // empty array, so the loop below does nothing.
                offer_cats = offer_listing.getJSONArray(OFFER_CATEGORIES_1);
            } catch (Exception e) {
                Log.d(DBG_TAG, e.getMessage());
            }
            if (offer_cats == null || offer_cats.length() == 0) {
                try {
                    offer_cats = offer_listing
                            .getJSONArray(OFFER_CATEGORIES_2);
                } catch (JSONException ex1) {
                    Log.d(DBG_TAG, ex1.getMessage());
                }
            }
            /* Process the categories */
            if (offer_cats == null) {
                // With neither key present there is nothing to add, so the offer is returned
                // without a category.
                return currentOffer;
            }  

            // Walks the categories in order and keeps only the first one with an id above -1 and a
            // non-empty name. For [{"id":-1,"name":"A"},{"id":4,"name":"B"}] the offer gets
            // category 4, "B", and the loop stops.
            for (int j = 0; j < offer_cats.length(); j++) {
                // A non-object element throws to the outer catch, which ends the search without
                // looking at later elements.
                JSONObject offer_cat = offer_cats.getJSONObject(j);
                /* Build the offer category */
                OfferCategory offer_category = new OfferCategory();
                /* Set the ID */
                try {
                    offer_category.set_category_id(offer_cat
                            .getInt(OFFER_CATEGORY_ID));
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                // set category name
                try {
                    offer_category.set_category_name(offer_cat
                            .getString(OFFER_CATEGORY_NAME));
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }

                /* Check if we have a valid ID and name */
                if (offer_category.get_category_id() > -1
                        && offer_category.get_category_name().length() > 0) {

                    /* Add the category to the offer */
                    currentOffer.setOfferCategory(offer_category);
                    // only the first valid category is kept
                    break;
                }

            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        // Reached after a category is set or when none qualified.
        return currentOffer;
    }

}
