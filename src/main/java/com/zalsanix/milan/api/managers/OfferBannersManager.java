/*
 * Keeps one shared list of offer banners, loads it in the background and hands banners out at
 * random, with an image cache keyed by URL. getInstance creates or returns the singleton and
 * refreshes its app and listener. startLoadingOfferBanners then runs a MilanOfferBannersLoader,
 * which clears the image cache, builds the request URL from the saved area and address, parses the
 * XML into offerBannersList and sets hasList, reporting each phase to the listener. getNextBanner
 * reads that list, so it needs a loaded, non-empty list, and it records each returned banner so
 * the next pick can avoid it.
 */
package com.zalsanix.milan.api.managers;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.OfferBannersXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class OfferBannersManager {

	private static OfferBannersManager instance = null;
	
	private ArrayList<Offer_Banner> offerBannersList = null;
	
	private Offer_Banner _lastDisplayedBanner;
	
	MilanTaskRunnerManager.LoadingDataListener _listener;
	
	private Hashtable<String, Drawable> _cachedImages;
	
	private boolean hasList = false;
	
	MilanApp _app;
	
	MilanOfferBannersLoader offerBannersLoader;
	
	private OfferBannersManager(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener){
		
		if (_app!=null) _app = app;
		
		if (_listener!=null) _listener = listener;
		
		_cachedImages = new Hashtable<String, Drawable>();

	}
	
	/**
	 * Non-null app or listener arguments replace the stored ones on every call, including the
	 * first, so the singleton holds the latest caller's values; null arguments keep the old ones.
	 */
	public static OfferBannersManager getInstance(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener){
		if(instance == null){
			instance = new OfferBannersManager(app, listener);
		}
		
		if (listener!=null){
			instance._listener = listener;
		}
		
		if (app!=null) instance._app = app;
		
		return instance;
	}
	
	protected void setOfferBannersList(ArrayList<Offer_Banner> bannerList){
		offerBannersList = bannerList;
		// hasList is true for a non-empty list and false for an empty one; a null list throws.
		hasList = offerBannersList.size()>0;
	}
	
	public void setLoadingOfferBannersListener( MilanTaskRunnerManager.LoadingDataListener listener ){
		_listener = listener;
	}
	
	/**
	 * Gets a random offer banner from the list.
	 * @return - A randomly choosen offer banner out of the list
	 */
	public Offer_Banner getNextBanner() {
		Offer_Banner ofr_bnr = getRandomBanner();	
		_lastDisplayedBanner = ofr_bnr;
		return ofr_bnr;
	}
	
	public boolean containsCachedImageWithUrl(String url){
		return _cachedImages.containsKey(url);
	}
	
	public Drawable getCachedImageForUrl(String url){
		return _cachedImages.get(url);
	}
	
	/**
	 * Keyed by the banner's image URL, so the two lookups above find it by that URL; a later image
	 * for the same URL replaces the earlier one, and each new load clears the whole cache.
	 */
	public void setCachedImage(Drawable image , Offer_Banner bnr ){
		_cachedImages.put(bnr.get_image_url(), image);
	}
	
	/**
	 * Gets a random offer banner out of the list, avoiding the last displayed one when possible
	 */
	private Offer_Banner getRandomBanner(){
		// Math.random() lies in [0,1), so the index is in 0..size-1; for example with 3 banners
		// and 0.7, 0.7*3 = 2.1 truncates to 2. With an empty list the index is 0 and get throws
		// IndexOutOfBoundsException.
		int index = 0 + (int)(Math.random() * ((offerBannersList.size() - 0) + 0.0)); 
		if(_lastDisplayedBanner!=null){
			// Rerolls while the pick is the very object shown last (reference comparison); the
			// size check ends the loop when there is a single banner, which is then returned
			// again.
			while((offerBannersList.get(index) == _lastDisplayedBanner) && (offerBannersList.size() > 1)){
				index = 0 + (int)(Math.random() * ((offerBannersList.size() - 0) + 0.0)); 
			}
			return offerBannersList.get(index);
		}else{
			return offerBannersList.get(index);
		}
	}
	
	public ArrayList<Offer_Banner> getOfferBannersList(){
		return offerBannersList;
	}
	
	public void destroyList(){
		offerBannersList = null;
		hasList = false;
	}
	
	public boolean getHasList(){
		return hasList;
	}

	public void startLoadingOfferBanners() {
		
		// An AsyncTask executes only once, so a new loader is built each time; a running one is
		// cancelled first so its onPostExecute does not run.
		if(offerBannersLoader!=null && offerBannersLoader.getStatus()==AsyncTask.Status.RUNNING){
			offerBannersLoader.cancel( true );
		}
		offerBannersLoader = new MilanOfferBannersLoader( _app , _listener );
		offerBannersLoader.execute();
		
	}

	public boolean isLoadingOfferBanners() {
		boolean loading = false;
		if ( offerBannersLoader!=null ){
			if ( offerBannersLoader.getStatus()==AsyncTask.Status.RUNNING){
				loading = true;
			}
		}
		return loading;
	}
	

	/**
	 * Expects an existing instance; it clears all state, cancels a running load and drops the
	 * singleton so the next getInstance builds a fresh one.
	 */
	public static void destroyInstance() {
		instance.offerBannersList = null;
		instance.hasList = false;
		instance._lastDisplayedBanner = null;
		instance._cachedImages = null;
		if ( instance.offerBannersLoader!=null ){
			if ( instance.offerBannersLoader.getStatus()==AsyncTask.Status.RUNNING ){
				instance.offerBannersLoader.cancel( true );
			}
			instance.offerBannersLoader = null;
		}
		instance = null;
	}



	/**
	 * Task that gets the offer banner using the xml parser in the background.
	 */
	private class MilanOfferBannersLoader extends AsyncTask<Object,String,Void>{
		
		MilanApp _app;
		
		public MilanOfferBannersLoader( MilanApp app , MilanTaskRunnerManager.LoadingDataListener listener ){
			_app = app;
			_listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if ( _cachedImages != null )_cachedImages.clear();
			if ( _listener != null )_listener.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {
		
			try {
				boolean hasArea = false;
				String url;
				String area = LocationSettingsPersistor.restoreArea(_app);
				if (area!=null && area.length()>0) hasArea=true;
				// The area-specific URL is used only when a non-empty area is saved and the saved
				// address is empty; otherwise the general URL is built.
				if(hasArea && LocationSettingsPersistor.restoreAddress(_app).length()==0){
					url = UrlUtil.composeOfferBannersUrl( _app, area);
				}else{
					url = UrlUtil.composeOfferBannersUrl( _app );
				}
				
				OfferBannersXmlParser offerBannersXmlParser = new OfferBannersXmlParser( url , _app );
				offerBannersList = offerBannersXmlParser.parse();
			} catch (Exception e) {
				if ( _listener != null )publishProgress("Error Loading Offer Banners: " + e.getMessage());
				// The message reaches the listener through onProgressUpdate, and cancelling makes
				// AsyncTask call onCancelled instead of onPostExecute, so the listener gets no
				// onPostExecute after a failure.
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if ( _listener != null )_listener.onProgressUpdate(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if ( offerBannersList != null ){
				if ( offerBannersList.size() > 0 ){
					hasList = true;
				}else{
					hasList = false;
				}
			}
			if ( _listener != null )_listener.onPostExecute();
		}
		
	}

}
