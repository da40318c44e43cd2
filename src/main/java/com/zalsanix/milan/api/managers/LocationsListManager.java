/*
 * Holds a list of locations and, separately, the last page loaded, in a singleton. Each has a
 * presence flag that callers can also set by hand. The destroy methods clear the main list, the
 * temporary page, or both.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;

public class LocationsListManager {
    private static LocationsListManager instance = null;
    private ArrayList<Loc> locationList;
    private boolean hasList = false;
    private ArrayList<Loc> lastPageLoaded;
    private boolean hasTempList = false;

    private LocationsListManager() {
    }

    public static LocationsListManager getInstance() {
        if (instance == null) {
            instance = new LocationsListManager();
        }
        return instance;
    }

    public ArrayList<Loc> getLocationList() {
        return locationList;
    }

    public void setLocationList(ArrayList<Loc> locationList) {
        this.locationList = locationList;
        // This check allows null: a null or empty list leaves hasList false.
        hasList = locationList != null && locationList.size() > 0;
    }

    public ArrayList<Loc> getLastPageLoaded() {
        return lastPageLoaded;
    }

    public void setLastPageLoaded(ArrayList<Loc> lastPageLoaded) {
        this.lastPageLoaded = lastPageLoaded;
        // The flag is set to true even when null is passed, so getHasTempList says a page was
        // stored, not that it has rows.
        hasTempList = true;
    }

    public boolean getHasList() {
        return hasList;
    }

    /**
     * This can override the value derived in setLocationList, so the flag may disagree with the
     * list's actual contents.
     */
    public void setHasList(boolean hasList) {
        this.hasList = hasList;
    }

    public boolean getHasTempList() {
        return hasTempList;
    }

    public void setHasTempList(boolean hasTempList) {
        this.hasTempList = hasTempList;
    }

    public void destroyList() {
        locationList = null;
        hasList = false;
    }

    public void destroyTempList() {
        lastPageLoaded = null;
        hasTempList = false;
    }

    public void detroyAllList() {
        locationList = null;
        lastPageLoaded = null;
        hasList = false;
        hasTempList = false;
    }

    public static void destroyInstance() {
        // Only the reference is dropped; the next getInstance creates a fresh instance with no
        // lists and both flags false.
        instance = null;
    }
}
