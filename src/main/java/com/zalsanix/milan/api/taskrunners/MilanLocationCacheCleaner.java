/*
 * Removes locations from OfferLocationCacheManager that no loaded offer points to. It gathers
 * offers from OfferListManager, LimitedTimeOfferListManager and FavoriteOffersListManager, each
 * only when it reports a list and that list is non-empty. Then it drops from the live cache every
 * location whose id matches no gathered offer's location_id. With clearAll true a match never
 * counts, so every cached location is removed.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;
import java.util.TreeMap;

public class MilanLocationCacheCleaner extends AsyncTask<Void, String, Void>  {

	private boolean clearAll;
	
	public MilanLocationCacheCleaner(Boolean clear){
		clearAll = clear;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Background priority plus one step more favorable, which is nice value 9.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
		OfferLocationCacheManager offerManager = OfferLocationCacheManager.getInstance();
		OfferListManager top10OfferManager = OfferListManager.getInstance();
		LimitedTimeOfferListManager limitedOffersManager = LimitedTimeOfferListManager.getInstance();
		FavoriteOffersListManager favoriteOffersManager = FavoriteOffersListManager.getInstance(null, null);
		
		// The loop walks this shallow clone because removeLocation changes the live map, and
		// changing a TreeMap while iterating its values view throws
		// ConcurrentModificationException.
		TreeMap<Integer, Loc> cachedLocations = (TreeMap<Integer, Loc>) offerManager.getOfferLocations().clone();
		ArrayList<Offer> totalOffers = new ArrayList<Offer>();
		
			if(top10OfferManager.getHasList() == true)
				if(top10OfferManager.getOfferList().isEmpty() == false)
					totalOffers.addAll(top10OfferManager.getOfferList());
			
			if(limitedOffersManager.getHasList() == true)
				if(limitedOffersManager.getLimitedTimeOfferList().isEmpty() == false)
					totalOffers.addAll(limitedOffersManager.getLimitedTimeOfferList());
			
			if(favoriteOffersManager.getHasList() == true)
				if(favoriteOffersManager.getOfferList().isEmpty() == false)
					totalOffers.addAll(favoriteOffersManager.getOfferList());
			
			// Example: cached ids 3 and 7, one offer with location_id 7 and clearAll false; 7 is
			// kept and 3 is removed.
			for(Loc loc : cachedLocations.values()){
				boolean hasId = false;
				for(Offer o : totalOffers){
					if(loc.getId() == o.getLocation_id() && clearAll == false)
						hasId = true;
				}
				if(hasId == false){
					offerManager.removeLocation(loc.getId());
				}
			}
		
		return null;
	}

}
