/*
 * A process-wide cache of offer locations keyed by location id, stored in a TreeMap subclass whose
 * single-entry operations lock the map. Loaders add entries, screens look them up by id, and
 * destroyInstance empties the map before dropping the instance.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.TreeMap;

/**
 * Caches the stores of loaded offers, keyed by location id. Background tasks write and clean it
 * while the screens read it, so every access to the map is synchronised on the map.
 */
public class OfferLocationCacheManager {

	private static OfferLocationCacheManager instance = null;

	private TreeMap<Integer, Loc> offerLocations;

	private OfferLocationCacheManager() {
		// Without the subclass, concurrent put and remove calls could corrupt the TreeMap.
		offerLocations = new LocationMap();
	}

	public static OfferLocationCacheManager getInstance() {
		if (instance == null) {
			instance = new OfferLocationCacheManager();
		}
		return instance;
	}

	/**
	 * This returns the live map, not a copy.
	 */
	public TreeMap<Integer, Loc> getOfferLocations() {
		return offerLocations;
	}

	/**
	 * The int id is boxed to the Integer key; an existing id is replaced.
	 */
	public void addLocation(int locationId, Loc loc) {
		offerLocations.put(locationId, loc);
	}

	public void removeLocation(int locationId) {
		offerLocations.remove(locationId);
	}

	public static void destroyInstance() {
		if (instance != null) {
			// The clear takes the map's lock, and anyone still holding the old map sees it empty.
			instance.offerLocations.clear();
		}
		instance = null;
	}

	/**
	 * A TreeMap whose reads, writes and clone lock the map.
	 */
	private static class LocationMap extends TreeMap<Integer, Loc> {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized Loc put(Integer key, Loc value) {
			return super.put(key, value);
		}

		@Override
		public synchronized Loc remove(Object key) {
			return super.remove(key);
		}

		@Override
		public synchronized Loc get(Object key) {
			return super.get(key);
		}

		@Override
		public synchronized boolean containsKey(Object key) {
			return super.containsKey(key);
		}

		@Override
		public synchronized void clear() {
			super.clear();
		}

		@Override
		public synchronized Object clone() {
			// Returns a plain TreeMap copy taken under the lock, a snapshot with no locking of its
			// own.
			return new TreeMap<Integer, Loc>(this);
		}
	}
}
