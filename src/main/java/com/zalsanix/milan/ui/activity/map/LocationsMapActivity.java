/*
 * Collects Loc pins from two intent extras into one list, adds each to a LocItemizedOverlay, and
 * frames the map around them. Stores passed directly are pinned as given. Offers are grouped by
 * offerLocations into one store per location id, preferring stores already held by
 * OfferLocationCacheManager. fitPins then centres and zooms from the pins' E6 coordinates.
 */
package com.zalsanix.milan.ui.activity.map;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.overlay.LocItemizedOverlay;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Map with a pin for each store of the LOCS extra, or for the store of each offer of the OFFERS
 * extra. A pin's dialog opens the store or directions to it (LocItemizedOverlay).
 */
public class LocationsMapActivity extends MapActivity {
	/**
	 * Intent extra key of the ParcelableArrayList of Loc to pin.
	 */
	public static final String LOCS = "com.zalsanix.milan.m_locs";
	/**
	 * Intent extra key of the ParcelableArrayList of Offer whose stores are pinned.
	 */
	public static final String OFFERS = "com.zalsanix.milan.m_offers";
	public static final String MAP_TITLE = "MapTitle";
	public static final String TRACKER_NAME = "trackerViewName";

	private MapView mapView;
	private LocItemizedOverlay itemizedOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_locations_map_release);
		mapView = (MapView) findViewById(R.id.map_view);

		String title = getIntent().getStringExtra(MAP_TITLE);
		((TextView) findViewById(R.id.tv_Map_text)).setText(title != null ? title : getString(R.string.header_button_text_map));

		Drawable marker = getResources().getDrawable(R.drawable.milan_lib_ui_map_pin);
		itemizedOverlay = new LocItemizedOverlay(marker, this, getString(R.string.view_details), getString(R.string.cancel), getString(R.string.get_directions));

		// Either extra may be missing. Each one present adds its pins, and with neither the map
		// has no pins.
		ArrayList<Loc> locs = getIntent().getParcelableArrayListExtra(LOCS);
		ArrayList<Offer> offers = getIntent().getParcelableArrayListExtra(OFFERS);
		ArrayList<Loc> pins = new ArrayList<Loc>();
		if (locs != null)
			pins.addAll(locs);
		if (offers != null)
			pins.addAll(offerLocations(offers));

		for (Loc loc : pins)
			itemizedOverlay.addOverlay(loc);
		mapView.getOverlays().add(itemizedOverlay);
		fitPins(pins);
	}

	@Override
	protected void onStart() {
		super.onStart();
		String trackerName = getIntent().getStringExtra(TRACKER_NAME);
		// Callers pass the name under "trackerViewName", the same key as TRACKER_NAME.
		EasyTracker.getTracker().trackView(trackerName != null ? trackerName : "Map Screen");
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map, so MapActivity is told that none is shown.
		return false;
	}

	/**
	 * One pin per store: the store loaded before (OfferLocationCacheManager) when there is one, else
	 * a store made of the offer's location fields holding its offers from the list.
	 */
	private ArrayList<Loc> offerLocations(ArrayList<Offer> offers) {
		// Keyed by location id, so several offers at one store make one pin, and the TreeMap
		// returns pins in ascending id order. For uncached offers at ids 7, 3 and 7 the result is
		// store 3 with one offer, then store 7 with two.
		TreeMap<Integer, Loc> storesById = new TreeMap<Integer, Loc>();
		TreeMap<Integer, Loc> cache = OfferLocationCacheManager.getInstance().getOfferLocations();
		for (Offer offer : offers) {
			int locationId = offer.getLocation_id();
			// A cached store is used as it is; the offer is not appended to its list.
			if (cache.containsKey(locationId)) {
				if (!storesById.containsKey(locationId))
					storesById.put(locationId, cache.get(locationId));
				continue;
			}
			Loc store = storesById.get(locationId);
			if (store == null) {
				store = new Loc();
				store.setId(locationId);
				store.setName(offer.getLocation_name());
				store.setLat(offer.getLocation_lat());
				store.setLng(offer.getLocation_lng());
				store.setCategoryId(offer.getCategory_id());
				storesById.put(locationId, store);
			}
			store.getOffers().add(offer);
		}
		return new ArrayList<Loc>(storesById.values());
	}

	/**
	 * Centres the map on the pins and zooms to their span.
	 */
	private void fitPins(ArrayList<Loc> pins) {
		if (pins.isEmpty())
			return;
		// Coordinates are integer microdegrees: latitudes lie within ±90,000,000 and longitudes
		// within ±180,000,000. The sum of two of them therefore stays inside int.
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLng = Integer.MAX_VALUE, maxLng = Integer.MIN_VALUE;
		for (Loc loc : pins) {
			GeoPoint p = loc.getPoint();
			minLat = Math.min(minLat, p.getLatitudeE6());
			maxLat = Math.max(maxLat, p.getLatitudeE6());
			minLng = Math.min(minLng, p.getLongitudeE6());
			maxLng = Math.max(maxLng, p.getLongitudeE6());
		}
		MapController controller = mapView.getController();
		// The centre is the midpoint of the box. Latitudes 40,000,000 and 42,000,000 give
		// 41,000,000 and a span of 2,000,000.
		controller.setCenter(new GeoPoint((minLat + maxLat) / 2, (minLng + maxLng) / 2));
		// One pin has zero span, so a fixed close zoom is used instead of zoomToSpan.
		if (pins.size() == 1)
			controller.setZoom(16);
		else
			controller.zoomToSpan(maxLat - minLat, maxLng - minLng);
	}
}
