/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on (not served by any
 * registry): the element type of MapView.getOverlays(). It draws nothing.
 */
package com.google.android.maps;

public abstract class Overlay {
}
