/*
 * Keeps up to six location lists keyed by string. Three TreeMaps share the same keys: one holds
 * the lists, one the date each list was added, and one how many pages have been loaded into it.
 * addLocationDataSet evicts the list with the earliest date when the cache is full, and
 * addMoreToSet appends a later page to a list that is already cached. Every removal goes through
 * removeLocationList, so the three maps keep the same keys.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Manages all cached location lists
 */
public class LocationsListsCacheManager {
    private static final int NUMBER_OF_LIST_TO_CACHE = 6;
    private static LocationsListsCacheManager instance = null;
    private TreeMap<String, ArrayList<Loc>> locations;
    private TreeMap<String, Date> locationsDateStamp;
    private TreeMap<String, Integer> locationsPageNum;

    private LocationsListsCacheManager() {
        locations = new TreeMap<>();
        locationsDateStamp = new TreeMap<>();
        locationsPageNum = new TreeMap<>();
    }

    public static LocationsListsCacheManager getInstance() {
        if (instance == null) {
            instance = new LocationsListsCacheManager();
        }
        return instance;
    }

    public boolean isEmpty(){
        return locations.isEmpty();
    }

    public boolean containsKey(String key){
        return locations.containsKey(key);
    }

    /**
     * The key must already be cached, or get() returns null; the page count rises by one, for
     * example from 1 to 2.
     */
    public void addMoreToSet(String key, ArrayList<Loc> locs){
        locations.get(key).addAll(locs);
        locationsPageNum.put(key, locationsPageNum.get(key) + 1);
    }

    public void addLocationDataSet(String key, ArrayList<Loc> locs, Date dateStamp){
        // Example: with six lists cached, adding a seventh key first evicts the oldest, so the
        // size stays at six. Re-adding an existing key while the cache is full can also evict
        // another list.
        if(locations.size() >= NUMBER_OF_LIST_TO_CACHE){
            removeOldestList();
        }
        locations.put(key, locs);
        locationsDateStamp.put(key, dateStamp);
        // A new or replaced set always restarts at page 1.
        locationsPageNum.put(key, 1);
    }

    public Integer getLocationListPageNumber(String key){
        return locationsPageNum.get(key);
    }

    public ArrayList<Loc> getLocationsList(String key) {
        return locations.get(key);
    }

    public void removeLocationList(String key){
        locations.remove(key);
        locationsDateStamp.remove(key);
        locationsPageNum.remove(key);
    }

    public void removeAll(){
        locations.clear();
        locationsDateStamp.clear();
        locationsPageNum.clear();
    }

    /**
     * Requires at least one cached list, since firstKey() is called, and a date for every key. It
     * starts from the first key in sort order and scans all keys for an earlier date.
     */
    private void removeOldestList(){
        Date earliestDate = locationsDateStamp.get(locations.firstKey());
        Object objRemoveKey = locations.firstKey();
        String strKey;
        Object[] keys = locations.keySet().toArray();
        for(int i=0; i < keys.length; i++){
            strKey = keys[i].toString();
            // The comparison is strictly before, so among equal dates the key that sorts first is
            // the one removed.
            if(locationsDateStamp.get(strKey).before(earliestDate)){
                earliestDate = locationsDateStamp.get(strKey);
                objRemoveKey = strKey;
            }
        }
        removeLocationList(objRemoveKey.toString());
    }

    public static void destroyInstance() {
        instance.locations = null;
        instance.locationsDateStamp = null;
        instance.locationsPageNum = null;
        instance = null;
    }
}
