/*
 * Turns a JSON feed into a list of NewsEvent objects, each carrying its own list of BasicLocation
 * entries. parse() fetches the root object through the inherited getJSONData(), walks its "offers"
 * array and hands each element to parseNewsEvent(). parseNewsEvent() copies the event fields one
 * at a time and then builds the locations. Every field read sits in its own try block, so a
 * missing or mistyped key is logged and skipped while the rest of the record is still filled.
 * Results accumulate in the newsEvents field, so every parse() call appends to the same list.
 */
package com.zalsanix.milan.api.parsers.json;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BaseFeedParser;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsEventsJSONParser extends BaseFeedParser {

    private static final String DBG_TAG = "News Events Locations JSON Parser";

    private static final String LOCATIONS = "locations";

    private static final String OFFERS = "offers";
    private static final String OFFER_CODE = "offer_code";
    private static final String ACTIVE_START_DATE = "active_start_date";
    private static final String ACTIVE_END_DATE = "active_end_date";
    private static final String URL = "url";
    private static final String DETAILS = "details";
    private static final String SUBHEADING = "subheading";
    private static final String HEADLINE = "headline";
    private static final String ID = "id";
    private static final String IMAGE_URL = "image_url";
    private static final String CLICK_PRICE = "click_price";
    private static final String UPDATED_AT = "updated_at";

    /**
     * Keys from here down are read from each element of the per-event "locations" array rather
     * than from the event object itself.
     */
    private static final String DISTANCE = "distance";
    private static final String ZIP = "zip";
    private static final String STATE = "state";
    private static final String CITY = "city";
    private static final String ADDRESS2 = "address2";
    private static final String ADDRESS1 = "address1";
    private static final String LOCATION_NAME = "name";
    private static final String LOCATION_ID = "location_id";
    private static final String LNG = "lng";
    private static final String LAT = "lat";
    private static final String TZ_VALUE = "tz_value";
    private static final String PHONE_NUMBER = "formatted_phone_number";
    private static final String COUNTRY = "country";



    /**
     * Created once in the constructor and never cleared, so it holds the events from every parse()
     * call on this instance; parse() returns this same list, not a copy.
     */
    private ArrayList<NewsEvent> newsEvents;

    /* Json Object Root Node */
    private JSONObject jObj = null;

    public NewsEventsJSONParser(String feedUrl, MilanApp app) {
        super(feedUrl, app);
        this.newsEvents = new ArrayList<NewsEvent>();
    }

    /*
     * Parsing the feed results and get the list
     */
    public ArrayList<NewsEvent> parse() {
        try {
            // getJSONData() comes from BaseFeedParser; any exception thrown here or in the later
            // steps lands in the outer catch, which logs it and returns the list as it stands.
            jObj = this.getJSONData();
            JSONArray jNewsEvents = null;
            // A root without an "offers" array is logged and leaves jNewsEvents null, so the loop
            // below throws and the outer catch returns the list unchanged.
            try {
                jNewsEvents = jObj.getJSONArray(OFFERS);
            } catch (JSONException e) {
                Log.e(DBG_TAG, e.getMessage());

            }
            // An element that is not a JSON object throws from getJSONObject and ends the loop,
            // keeping the events already added.
            for (int i = 0; i < jNewsEvents.length(); i++) {
                JSONObject listing;
                listing = jNewsEvents.getJSONObject(i);
                newsEvents.add(parseNewsEvent(listing));
            }

            /* Determine if we were able to find any news events */
            if (newsEvents.size() == 0) {
                // An empty result is only logged; callers still receive the empty list.
                Log.e(DBG_TAG, "News/Events JSON Parser Failed to Find Data!");
            }
        } catch (Exception ex) {
            Log.e(DBG_TAG, ex.getMessage());
        }

        return newsEvents;
    }

    /**
     * Always returns a NewsEvent, even when every read fails. A field is left unset when its key
     * is missing or its value is JSON null, because org.json's getString renders a JSON null as
     * the text "null", which the checks below compare against.
     */
    public NewsEvent parseNewsEvent(JSONObject listing) {
        NewsEvent ne = new NewsEvent();
        try {
            // getInt also accepts a numeric string such as "42", and the number is turned back
            // into a String for the id.
            ne.set_id(String.valueOf(listing.getInt(ID)));
        } catch (JSONException e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        try {
            if (!listing.getString(HEADLINE).contentEquals("null")) {
                ne.set_headline(listing.getString(HEADLINE));
            }
        } catch (JSONException e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        try {
            if (!listing.getString(SUBHEADING).contentEquals("null")) {
                ne.set_subheading(listing.getString(SUBHEADING));
            }
        } catch (Exception e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        try {
            if (!listing.getString(DETAILS).contentEquals("null")) {
                ne.set_details(listing.getString(DETAILS));
            }
        } catch (Exception e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        try {
            if (!listing.getString(URL).contentEquals("null")) {
                ne.set_url(listing.getString(URL));
            }
        } catch (Exception e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        try {
            // The two date reads have no "null" check, so a JSON null start or end date is stored
            // as the literal text "null".
            ne.set_active_start_date(listing.getString(ACTIVE_START_DATE));
        } catch (Exception e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        try {
            ne.set_active_end_date(listing.getString(ACTIVE_END_DATE));
        } catch (Exception e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        try {
            if (!listing.getString(IMAGE_URL).contentEquals("null")) {
                ne.set_image_url(listing.getString(IMAGE_URL));
            }
        } catch (Exception e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        try {
            if (!listing.getString(CLICK_PRICE).contentEquals("null")) {
                ne.set_click_price(listing.getString(CLICK_PRICE));
            }
        } catch (Exception e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        try {
            if (!listing.getString(OFFER_CODE).contentEquals("null")) {
                ne.set_offer_code(listing.getString(OFFER_CODE));
            }
        } catch (Exception e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        try {
            if (!listing.getString(UPDATED_AT).contentEquals("null")) {
                ne.set_updated_at(listing.getString(UPDATED_AT));
            }
        } catch (Exception e1) {
            Log.d(DBG_TAG, e1.getMessage());
        }
        // Locations go into a fresh list that is attached at the end, so an event with no
        // "locations" key still gets an empty list.
        ArrayList<BasicLocation> locs = new ArrayList<BasicLocation>();
        try {
            // get the array of locations
            JSONArray ne_locs = listing.getJSONArray(LOCATIONS);
            // loop through all of the locations
            for (int k = 0; k < ne_locs.length(); ++k) {
                BasicLocation currentLoc = new BasicLocation();
                // If an element is not an object, the exception leaves the loop through the outer
                // catch, and only the locations built before it are attached.
                JSONObject ne_loc = ne_locs.getJSONObject(k);
                try {
                    // The value is checked as a string first and then read with getInt, so 17 and
                    // "17" both give the id "17"; a non-numeric string throws and leaves the id
                    // unset.
                    if (!ne_loc.getString(LOCATION_ID).contentEquals("null")) {
                        currentLoc.set_id(String.valueOf(ne_loc.getInt(LOCATION_ID)));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    if (!ne_loc.getString(LOCATION_NAME).contentEquals("null")) {
                        currentLoc.set_name(ne_loc.getString(LOCATION_NAME));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    if (!ne_loc.getString(ADDRESS1).contentEquals("null")) {
                        currentLoc.set_address1(ne_loc.getString(ADDRESS1));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    if (!ne_loc.getString(ADDRESS2).contentEquals("null")) {
                        currentLoc.set_address2(ne_loc.getString(ADDRESS2));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    if (!ne_loc.getString(CITY).contentEquals("null")) {
                        currentLoc.set_city(ne_loc.getString(CITY));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    if (!ne_loc.getString(STATE).contentEquals("null")) {
                        currentLoc.set_state(ne_loc.getString(STATE));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    if (!ne_loc.getString(ZIP).contentEquals("null")) {
                        currentLoc.set_zip(ne_loc.getString(ZIP));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    if (!ne_loc.getString(COUNTRY).contentEquals("null")) {
                        currentLoc.set_country(ne_loc.getString(COUNTRY));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    if (!ne_loc.getString(PHONE_NUMBER).contentEquals("null")) {
                        currentLoc.set_phone_number(ne_loc.getString(PHONE_NUMBER));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }

                try {
                    if (!ne_loc.getString(TZ_VALUE).contentEquals("null")) {
                        currentLoc.set_tz_value(ne_loc.getString(TZ_VALUE));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    // The string check filters out a JSON null before getDouble would throw on it;
                    // getDouble also accepts a numeric string such as "40.7".
                    if (!ne_loc.getString(LAT).contentEquals("null")) {
                        currentLoc.set_lat(ne_loc.getDouble(LAT));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    if (!ne_loc.getString(LNG).contentEquals("null")) {
                        currentLoc.set_lng(ne_loc.getDouble(LNG));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                try {
                    if (!ne_loc.getString(DISTANCE).contentEquals("null")) {
                        // Distance is kept as the text the feed gives, with no numeric parsing.
                        currentLoc.set_distance(ne_loc.getString(DISTANCE));
                    }
                } catch (Exception e) {
                    Log.d(DBG_TAG, e.getMessage());
                }
                /* Add the location to the list */
                locs.add(currentLoc);
            }
        } catch (Exception e) {
            Log.d(DBG_TAG, e.getMessage());
        }
        // Runs even after a failure inside the loop, so the event carries whatever locations were
        // built.
        ne.set_locations(locs);
        return ne;
    }
}
