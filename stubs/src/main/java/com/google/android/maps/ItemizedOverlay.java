/*
 * Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on (not served
 * by any registry). populate() reads the items through size() and createItem(i) as the real one
 * does; a tap on a point (onTap(GeoPoint, MapView)) reaches the subclass's onTap(index) for the
 * item at that point. It draws nothing.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final ArrayList<Item> items = new ArrayList<Item>();

	/**
	 * The marker is ignored; the real overlay draws it for each item.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/**
	 * Puts the bottom centre of the marker on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = Math.max(balloon.getIntrinsicWidth(), 0);
		int h = Math.max(balloon.getIntrinsicHeight(), 0);
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Taps the first populated item whose point equals p; false when no item is there.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Exact point match only; the real overlay hit-tests the marker's bounds.
		for (int i = 0; i < items.size(); i++) {
			if (p.equals(items.get(i).getPoint())) {
				return onTap(i);
			}
		}
		return false;
	}
}
