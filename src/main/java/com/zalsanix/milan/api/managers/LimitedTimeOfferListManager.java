/*
 * A process-wide holder for the time-limited offer list, with a flag that records whether a
 * non-empty list was set. destroyInstance resets it so the next getInstance starts empty.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * Holds the time-limited offers. The loaders set the list from their background thread.
 */
public class LimitedTimeOfferListManager {

	private static LimitedTimeOfferListManager instance = null;

	private ArrayList<Offer> limitedTimeOfferList;

	/**
	 * Computed only in the setter, so items added to the list afterwards do not change it.
	 */
	private boolean hasList = false;

	private LimitedTimeOfferListManager() {
		limitedTimeOfferList = new ArrayList<Offer>();
	}

	public static LimitedTimeOfferListManager getInstance() {
		if (instance == null) {
			instance = new LimitedTimeOfferListManager();
		}
		return instance;
	}

	public ArrayList<Offer> getLimitedTimeOfferList() {
		return limitedTimeOfferList;
	}

	/**
	 * An empty list sets hasList to false.
	 */
	public void setLimitedTimeOfferList(ArrayList<Offer> limitedTimeOfferList) {
		this.limitedTimeOfferList = limitedTimeOfferList;
		// Null and an empty list both give false; a list with at least one offer gives true.
		hasList = limitedTimeOfferList != null && limitedTimeOfferList.size() > 0;
	}

	public boolean getHasList() {
		return hasList;
	}

	public static void destroyInstance() {
		if (instance != null) {
			instance.limitedTimeOfferList = null;
			instance.hasList = false;
		}
		instance = null;
	}
}
