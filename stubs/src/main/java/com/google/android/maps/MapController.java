/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on (not served by
 * any registry): keeps the centre and zoom level of its MapView; there is no map to move.
 */
package com.google.android.maps;

import android.util.Log;

public class MapController {

	GeoPoint center;
	int zoom = 1;

	MapController() {
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	public int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		return zoom;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		// Only logs; the real one zooms to fit the span.
		Log.i("MapController", "zoomToSpan " + latSpanE6 + "," + lonSpanE6);
	}
}
