package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOffersNearLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

import java.util.ArrayList;

/**
 * Singleton for the paged list of nearby offers; page counts how many pages have been requested.
 */
public class OffersNearListManager {

	private static OffersNearListManager instance = null;

	private ArrayList<Offer> offerList;
	
	private ArrayList<Offer> lastPageLoaded;
	
	MilanTaskRunnerManager.LoadingDataListener _listener;

	private boolean hasList = false;
	
	private boolean hasMore = false;
	
	int page = 0;
	
	MilanApp _app;
	
	MilanOffersNearLoader offersNearLoader;
	
	private OffersNearListManager( MilanApp app ){
		_app = app;
	}

	public static OffersNearListManager getInstance(MilanApp app) {
		if(instance == null){
			instance = new OffersNearListManager(app);
		}
		return instance;
	}

	/**
	 * Gets the list of nearby offers
	 * @return  The list of offers
	 */
	public ArrayList<Offer> getOfferList() {
		return offerList;
	}
	
	/**
	 * Gets the last page loaded (The current most offers list gotten from the server
	 */
	public ArrayList<Offer> getLastPageLoaded(){
		return lastPageLoaded;
	}


	/**
	 * Sets the list after receiving it from the asynctask
	 * @param offerList - The list of offers returned by the server
	 */
	public void setOfferList(ArrayList<Offer> offerList) {
		this.offerList = offerList;
		// Both fields point to the same list object after this call.
		this.lastPageLoaded = offerList;
		this.hasList = (!this.offerList.isEmpty());
		// A page of 10 or more offers means another page may exist: 10 gives true, 9 gives false.
		this.hasMore = (offerList.size() >= 10);
	}

	
	/**
	 * Add the new page's offer list to the current offer list. 
	 * If the current offer list is null (empty) then set the current list as the new list.
	 * @param offerList - The new page of offers.
	 */
	public void addOfferList( ArrayList<Offer> offerList ){
		// Pages are appended to the existing list; page is reset to 1 only when there was no list
		// yet.
		if ( this.offerList != null){
			this.offerList.addAll( offerList );
		}else{
			this.offerList = offerList;
			this.page = 1;
		}
		this.lastPageLoaded = offerList;
		this.hasList = (!this.offerList.isEmpty());
		// hasMore depends only on the size of the newest page, not on the accumulated total.
		this.hasMore = ( offerList.size() < 10 ) ? false:true;
	}
	
	/**
	 * Removes the offer from the servers full list.
	 * @param offer - The offer we want to remove
	 */
	public boolean removeOfferFromList( Offer offer ) {
		// offerList must be non-null here.
		return offerList.remove(offer);
	}

	/**
	 * Destroys the full and last page lists, sets the hasList flag to false.
	 * Also sets the page number back to 0;
	 */
	public void destroyList() {
		offerList = null;
		lastPageLoaded = null;
		hasList = false;
		page = 0;
	}

	/**
	 * Gets the hasList flag which tells if we have a full list of offers or not. 
	 * @return flag true/false
	 */
	public boolean getHasList() {
		return hasList;
	}
	
	public void setHasList( boolean flag ){
		hasList = flag;
	}
	
	public boolean getHasMore(){
		return hasMore;
	}

	/**
	 * Gets the current page number we've loaded
	 */
	public int getPageNum() {
		return page;
	}

	/**
	 * Sets the loading data listener to pass to the asyncloaders for calling on executes
	 * @param listener - The loading data listener who's methods are called by the asyncloaders on execute
	 */
	public void setLoadingListener( MilanTaskRunnerManager.LoadingDataListener listener ) {
		_listener = listener;
		// Requires that a load has been started, since offersNearLoader is used without a null
		// check.
		offersNearLoader.setListener(_listener);
	}

	/**
	 * Called to start loading the next page of local business offers
	 */
	public void startLoadingOffersNear(MilanTaskRunnerManager.LoadingDataListener listener, int results_per_page) {
		_listener = listener;
		if ( offersNearLoader != null && offersNearLoader.getStatus() == AsyncTask.Status.RUNNING){
			offersNearLoader.cancel(true);
		}
		// page is advanced before the request, so the first call after destroyList asks for page
		// 1, and a cancelled request still counts.
		page++;
		offersNearLoader = new MilanOffersNearLoader( _app , _listener , "");
		offersNearLoader.execute(page , results_per_page);
	}
	
	/**
	 * Called to start loading the requested page of offers for the passed search terms
	 */
	public void startLoadingOffersNear(MilanTaskRunnerManager.LoadingDataListener listener, int results_per_page, String search_terms) {
		_listener = listener;
		if ( offersNearLoader != null && offersNearLoader.getStatus() == AsyncTask.Status.RUNNING){
			offersNearLoader.cancel(true);
		}
		page++;
		offersNearLoader = new MilanOffersNearLoader( _app , _listener , search_terms );
		offersNearLoader.execute(page, results_per_page);
	}

	/**
	 * Checks to see if the offers_near loader is currently loading the next offer set
	 */
	public boolean isLoadingOffersNear() {
		boolean loading = false;
		if ( offersNearLoader != null ){
			if ( offersNearLoader.getStatus() == AsyncTask.Status.RUNNING ){
				loading = true;
			}
		}
		return loading;
	}

	/**
	 * Cancels the loading offers near task.
	 */
	public void cancelLoadingOffersNear() {
		if ( offersNearLoader != null ){
			offersNearLoader.cancelLoading();
		}
		
	}

	/**
	 * Destroys the instance of this offers near singleton object
	 */
	public static void destroyInstance() {
		// Requires an existing instance.
		instance.offerList = null;
		instance.lastPageLoaded = null;
		instance.hasList = false;
		instance.page = 0;
		instance = null;
	}


}
