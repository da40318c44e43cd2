/*
 * Holds the paged list of nearby locations in a singleton and starts the background loader for
 * each next page. startLoadingLocationsNear raises the page counter and starts a new
 * MilanLocationsNearLoader with that page. The results are passed to setLocationList for the first
 * page and to addLocationList for each page after it. hasMore tells callers whether another page
 * is likely, and destroyList resets the list, the flags and the page counter so paging starts
 * again from page 1.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanLocationsNearLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

import java.util.ArrayList;

public class LocationsNearListManager {
    private static LocationsNearListManager instance;
    private ArrayList<Loc> locationList;
    private boolean hasList = false;
    private ArrayList<Loc> locationListPageLoaded;
    private boolean hasMore = true;
    MilanLocationsNearLoader locationsNearLoader;
    MilanTaskRunnerManager.LoadingDataListener _listener;
    int page = 0;
    MilanApp _app;

    /**
     * The app is stored only when the singleton is created; later getInstance calls ignore their
     * argument.
     */
    private LocationsNearListManager(MilanApp app){
        _app = app;
    }

    public static LocationsNearListManager getInstance(MilanApp app) {
        if (instance == null) {
            instance = new LocationsNearListManager(app);
        }
        return instance;
    }

    public ArrayList<Loc> getLocationList() {
        return locationList;
    }

    public ArrayList<Loc> getLastPageLoadedList(){
        return locationListPageLoaded;
    }

    public void setLocationList(ArrayList<Loc> locationList) {
        this.locationList = locationList;
        locationListPageLoaded = locationList;
        hasList = !this.locationList.isEmpty();
        // A page of at least 10 rows suggests more may follow: for example 10 rows keep hasMore
        // true, and 7 rows set it false.
        hasMore = locationList.size() >= 10;
    }

    public void addLocationList(ArrayList<Loc> locationList) {
        // setLocationList must have been called first, because this appends into the stored list;
        // hasMore is judged from the new page only.
        this.locationList.addAll(locationList);
        locationListPageLoaded = locationList;
        hasList = !this.locationList.isEmpty();
        hasMore = locationList.size() >= 10;
    }

    public void destroyList() {
        locationList = null;
        locationListPageLoaded = null;
        hasList = false;
        // hasMore goes back to true and the page to 0, so the next start call requests page 1.
        hasMore = true;
        page = 0;
    }

    public boolean getHasList() {
        return hasList;
    }

    public void setHasList(boolean hasList) {
        this.hasList = hasList;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public int getPageNum(){
        return page;
    }

    public void setLoadingListener(MilanTaskRunnerManager.LoadingDataListener listener){
        _listener = listener;
        if(locationsNearLoader != null){
            locationsNearLoader.setListener(_listener);
        }
    }
    /**
     * The listener passed here replaces the stored one. The counter rises before execute, so the
     * first call after a reset requests page 1, and the next call requests page 2.
     */
    public void startLoadingLocationsNear(MilanTaskRunnerManager.LoadingDataListener listener, int resultsPerPage){
        _listener = listener;
        // A load that is still running is cancelled, so only the newest page request stays
        // tracked.
        if(locationsNearLoader != null && locationsNearLoader.getStatus() == AsyncTask.Status.RUNNING){
            locationsNearLoader.cancel(true);
        }
        page++;
        locationsNearLoader = new MilanLocationsNearLoader(_app, _listener);
        locationsNearLoader.execute( page,resultsPerPage);
    }

    public boolean isLoadingLocations(){
        return locationsNearLoader != null && locationsNearLoader.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * This calls the loader's own cancelLoading, which is not the same call as the AsyncTask
     * cancel used when a new load starts.
     */
    public void cancelLoadingLocationsNear(){
        if(locationsNearLoader != null){
            locationsNearLoader.cancelLoading();
        }
    }

    /**
     * Clears the lists, the flag and the page counter before dropping the instance, so the next
     * getInstance starts from page 0.
     */
    public static void destroyInstance() {
        instance.locationList = null;
        instance.locationListPageLoaded = null;
        instance.hasList = false;
        instance.page = 0;
        instance = null;
    }
}
