/*
 * Builds up a paged list of guide locations. setGuideLocationsList starts a new list at page 1,
 * and addToGuideLocationsList appends the next page and raises the page count. The most recent
 * page is also kept on its own, so a reader can handle only the new rows. A one-shot hasUpdated
 * flag, consumed by isUpdated, signals each set or append.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.GuideLocation;

import java.util.ArrayList;

public class GuideLocationsListManager {
    private static GuideLocationsListManager instance = null;
    private ArrayList<GuideLocation> _guideLocationsList = null;
    private ArrayList<GuideLocation> _lastUpdatedLocationsList = null;
    private boolean hasList = false;
    private boolean hasUpdated = false;
    private int _pageNum = 0;

    private GuideLocationsListManager() {
    }

    public static GuideLocationsListManager getInstance() {
        if (instance == null) {
            instance = new GuideLocationsListManager();
        }
        return instance;
    }

    public void setGuideLocationsList(ArrayList<GuideLocation> guideLocationsList) {
        // Example: setting 20 locations gives page 1; one append of 20 more gives page 2, a
        // combined list of 40 and a last-updated list of 20.
        _pageNum = 1;
        _guideLocationsList = guideLocationsList;
        _lastUpdatedLocationsList = guideLocationsList;
        if(_guideLocationsList.size() > 0)
            hasList = true;
        else
            hasList = false;
        hasUpdated = true;
    }

    public void addToGuideLocationsList(ArrayList<GuideLocation> guideLocationsList) {
        _pageNum++;
        // Appends into the stored list, which is the same object passed to setGuideLocationsList,
        // so that caller's list grows as well.
        if(_guideLocationsList != null)
            _guideLocationsList.addAll(guideLocationsList);
        else
            _guideLocationsList = guideLocationsList;
        // Points at only the page just added, not at the combined list.
        _lastUpdatedLocationsList = guideLocationsList;
        if(_guideLocationsList.size() > 0)
            hasList = true;
        else
            hasList = false;
        hasUpdated = true;
    }

    public int getPageNum(){
        return _pageNum;
    }

    public ArrayList<GuideLocation> getGuideLocationsList() {
        return _guideLocationsList;
    }

    public ArrayList<GuideLocation> getLastUpdatedGuideLocationsList() {
        return _lastUpdatedLocationsList;
    }

    /**
     * Returns true once after each set or append and clears the flag, so later calls return false
     * until the next change.
     */
    public boolean isUpdated() {
        if (hasUpdated) {
            hasUpdated = false;
            return true;
        }
        return hasUpdated;
    }

    public void setHasUpdated(boolean hasUpdated) {
        this.hasUpdated = hasUpdated;
    }

    /**
     * Resets the page count to 0, so the next setGuideLocationsList begins again at page 1.
     */
    public void destroyList() {
        _pageNum = 0;
        _guideLocationsList = null;
        _lastUpdatedLocationsList = null;
        hasList = false;
    }

    public boolean getHasList() {
        return hasList;
    }

    public static void destroyInstance() {
        instance._guideLocationsList = null;
        instance._lastUpdatedLocationsList = null;
        instance.hasList = false;
        instance = null;
    }
}
