/*
 * Reads the "locations" array from getJSONData and converts each entry to a GuideLocation through
 * parseGuideLocation, appending them in feed order. Every field is read in its own try block, so a
 * missing key, a JSON null or a wrong type only leaves that field unset, and one bad field never
 * drops the location. A failed fetch or a missing array is logged and yields the list collected so
 * far, which may be empty but is never null.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BaseFeedParser;
import com.zalsanix.milan.api.pojo.GuideLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds GuideLocation objects from the "locations" array of the guides feed.
 */
public class GuideJSONParser extends BaseFeedParser {

    private static final String DBG_TAG = "Guide JSON Parser";

    private static final String LOCATIONS = "locations";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String ADDRESS1 = "address1";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String ZIP = "zip";
    private static final String ICON_URL = "icon_url";
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String DESCRIPTION = "description";
    private static final String PHONE = "phone";
    private static final String URL = "url";

    /**
     * Created once per parser, so calling parse again appends the locations a second time.
     */
    private ArrayList<GuideLocation> guideLocations;

    public GuideJSONParser(String feedUrl, MilanApp app) {
        super(feedUrl, app);
        this.guideLocations = new ArrayList<GuideLocation>();
    }

    public ArrayList<GuideLocation> parse() {
        try {
            JSONArray jLocations = this.getJSONData().getJSONArray(LOCATIONS);
            for (int i = 0; i < jLocations.length(); i++) {
                guideLocations.add(parseGuideLocation(jLocations.getJSONObject(i)));
            }
            // Zero locations is only logged; callers must handle an empty list themselves.
            if (guideLocations.size() == 0) {
                Log.e(DBG_TAG, "Guide JSON Parser Failed to Find Locations!");
            }
        } catch (Exception ex) {
            Log.e(DBG_TAG, ex.getMessage());
        }
        return guideLocations;
    }

    /*
     * Parse a single guide location
     */
    public static GuideLocation parseGuideLocation(JSONObject listing) {
        // Fields the answer lacks keep the GuideLocation defaults: null for text, and 0.0 for the
        // coordinates, which puts the pin at 0,0.
        GuideLocation gl = new GuideLocation();
        try {
            // The id is kept as text. A JSON null reads back from getString as the string "null",
            // so it is skipped and the id stays null.
            if (!listing.getString(ID).contentEquals("null")) {
                gl.set_id(listing.getString(ID));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!listing.getString(NAME).contentEquals("null")) {
                gl.set_name(listing.getString(NAME));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!listing.getString(ADDRESS1).contentEquals("null")) {
                gl.set_address1(listing.getString(ADDRESS1));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!listing.getString(CITY).contentEquals("null")) {
                gl.set_city(listing.getString(CITY));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!listing.getString(STATE).contentEquals("null")) {
                gl.set_state(listing.getString(STATE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!listing.getString(ZIP).contentEquals("null")) {
                gl.set_zip(listing.getString(ZIP));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!listing.getString(ICON_URL).contentEquals("null")) {
                gl.set_icon_url(listing.getString(ICON_URL));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        // getDouble also accepts a number given as text, such as "40.5"; anything else throws and
        // leaves lat at 0.0.
        try {
            gl.set_lat(listing.getDouble(LAT));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            gl.set_lng(listing.getDouble(LNG));
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        // As with the other text fields, the exact text "null" counts as absent.
        try {
            if (!listing.getString(DESCRIPTION).contentEquals("null")) {
                gl.set_description(listing.getString(DESCRIPTION));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        // Phone and url follow the same rule, and a failure in one does not stop the other, since
        // each has its own catch.
        try {
            if (!listing.getString(PHONE).contentEquals("null")) {
                gl.set_phone(listing.getString(PHONE));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        try {
            if (!listing.getString(URL).contentEquals("null")) {
                gl.set_url(listing.getString(URL));
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        // Always returns a GuideLocation, never null, even when no field could be read.
        return gl;
    }
}
