/*
 * Keeps the last list of favorite offers in a singleton and starts the background load that
 * fetches them. Callers pass the app and a LoadingDataListener to getInstance, and the manager
 * holds the latest non-null ones. startLoadingFavoriteOffers cancels a loader that is still
 * running and then builds a new MilanFavoriteOffersLoader from the stored app and listener. As a
 * result isLoadingFavoriteOffers only ever tracks the most recent request.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanFavoriteOffersLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

import java.util.ArrayList;

public class FavoriteOffersListManager {
    private static FavoriteOffersListManager instance = null;
    private ArrayList<Offer> offerList;
    private boolean hasList = false;
    MilanFavoriteOffersLoader favoriteOffersLoader;
    MilanTaskRunnerManager.LoadingDataListener _listener;
    MilanApp _app;

    private FavoriteOffersListManager(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        if(listener != null){
            _listener = listener;
        }
        if(app != null){
            _app = app;
        }
    }

    /**
     * After the first call, null arguments leave the stored app or listener unchanged, while
     * non-null ones replace them, so the newest caller's listener is the one handed to the next
     * loader.
     */
    public static FavoriteOffersListManager getInstance(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        if (instance == null) {
            instance = new FavoriteOffersListManager(app,listener);
        }
        if(app != null){
            instance._app = app;
        }
        if(listener != null){
            instance._listener = listener;
        }
        return instance;
    }

    public ArrayList<Offer> getOfferList() {
        return offerList;
    }

    public void setOfferList(ArrayList<Offer> offerList) {
        this.offerList = offerList;
        // The list must not be null because size() is called; an empty list sets hasList to false.
        if (this.offerList.size() > 0)
            hasList = true;
        else
            hasList = false;
    }

    public void destroyList() {
        offerList = null;
        hasList = false;
    }

    public boolean getHasList() {
        return hasList;
    }

    public void setHasList(boolean hasList) {
        this.hasList = hasList;
    }

    /**
     * Besides storing the listener for future loaders, it hands the listener to the loader already
     * created, if there is one.
     */
    public void setLoadingListener(MilanTaskRunnerManager.LoadingDataListener listener){
        _listener = listener;
        if(favoriteOffersLoader != null){
            favoriteOffersLoader.setListener(_listener);
        }
    }
    public void startLoadingFavoriteOffers(Object[] ids, int pageNumber, int resultsPerPage){
        // Only a loader whose status is RUNNING is cancelled; a pending or finished one is simply
        // replaced by the new loader.
        if(favoriteOffersLoader != null && favoriteOffersLoader.getStatus() == AsyncTask.Status.RUNNING){
            favoriteOffersLoader.cancel(true);
        }
        favoriteOffersLoader = new MilanFavoriteOffersLoader(_app, _listener);
        // The three values reach the loader as its execute arguments in this order: ids array,
        // page number, results per page.
        favoriteOffersLoader.execute(ids, pageNumber, resultsPerPage);
    }

    public boolean isLoadingFavoriteOffers(){
        return favoriteOffersLoader != null && favoriteOffersLoader.getStatus() == AsyncTask.Status.RUNNING;
    }

    public static void destroyInstance() {
        instance.offerList = null;
        instance.hasList = false;
        instance = null;
    }
}
