/*
 * A process-wide holder for the ranked offer list and a flag telling a list never loaded apart
 * from a list that came back empty.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * Holds the top ranked offers. The list starts empty, and hasList tells whether a list has been
 * set since, even an empty one.
 */
public class OfferListManager {

	private static OfferListManager instance = null;

	private ArrayList<Offer> offerList;

	private boolean hasList = false;

	private OfferListManager() {
		offerList = new ArrayList<Offer>();
	}

	public static OfferListManager getInstance() {
		if (instance == null) {
			instance = new OfferListManager();
		}
		return instance;
	}

	public ArrayList<Offer> getOfferList() {
		return offerList;
	}

	public void setOfferList(ArrayList<Offer> offerList) {
		this.offerList = offerList;
		// Example: setOfferList(new empty list) gives true, while setOfferList(null) gives false.
		// The initial empty list gives false.
		hasList = offerList != null;
	}

	public boolean getHasList() {
		return hasList;
	}

	public static void destroyInstance() {
		if (instance != null) {
			instance.offerList = null;
			instance.hasList = false;
		}
		instance = null;
	}
}
