/*
 * Holds one promo offer in a singleton and runs the background load that fetches it by offer id,
 * with an optional location id. getInstance creates the instance once and afterwards replaces the
 * stored app and listener whenever non-null ones are passed. Each startLoadingOffer overload
 * cancels a loader that is still running before it starts a new MilanGCMPromoOfferLoader, so
 * isLoadingOffer reflects only the latest request.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanGCMPromoOfferLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

public class GCMPromoOffersManager {
    private static GCMPromoOffersManager instance = null;
    private Offer promoOffer;
    private MilanGCMPromoOfferLoader gcmPromoOfferLoader;
    private MilanTaskRunnerManager.LoadingDataListener _listener;
    private MilanApp _app;

    private GCMPromoOffersManager( MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        if(listener != null) {
            _listener = listener;
        }
        if(app != null) {
            _app = app;
        }

    }

    /**
     * Passing null for either argument keeps the value stored earlier, so a caller may refresh
     * just the listener.
     */
    public static GCMPromoOffersManager getInstance( MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        if (instance == null) {
            instance = new GCMPromoOffersManager(app, listener);
        }
        if(app != null) {
            instance._app = app;
        }
        if(listener != null) {
            instance._listener = listener;
        }
        return instance;
    }

    public Offer getOffer() {
        return promoOffer;
    }

    public void setOffer(Offer offer) {
        this.promoOffer = offer;
    }

    public void destroyList() {
        promoOffer = null;
    }

    /**
     * This is the only presence check; there is no separate flag, so it is true exactly while an
     * offer is stored.
     */
    public boolean hasOffer() {
        return promoOffer != null;
    }

    /**
     * The listener is also forwarded to the current loader, if one exists, as well as being kept
     * for loaders created later.
     */
    public void setLoadingListener( MilanTaskRunnerManager.LoadingDataListener listener) {
        _listener = listener;
        if(gcmPromoOfferLoader != null) {
            gcmPromoOfferLoader.setListener(_listener);
        }
    }

    /**
     * Cancelling a loader that is already RUNNING means a quick second request replaces the first
     * one rather than running alongside it.
     */
    public void startLoadingOffer(String offer_id, String location_id) {
        if (gcmPromoOfferLoader != null && gcmPromoOfferLoader.getStatus() == AsyncTask.Status.RUNNING) {
            gcmPromoOfferLoader.cancel(true);
        }
        gcmPromoOfferLoader = new MilanGCMPromoOfferLoader(_app, _listener);
        // The loader receives two string arguments here, offer id then location id, while the
        // overload below passes only the offer id.
        gcmPromoOfferLoader.execute(offer_id, location_id);
    }

    public void startLoadingOffer( String offer_id) {
        if (gcmPromoOfferLoader != null && gcmPromoOfferLoader.getStatus() == AsyncTask.Status.RUNNING) {
            gcmPromoOfferLoader.cancel(true);
        }

        gcmPromoOfferLoader = new MilanGCMPromoOfferLoader(_app, _listener);
        gcmPromoOfferLoader.execute(offer_id);
    }

    public boolean isLoadingOffer() {
        return gcmPromoOfferLoader != null && gcmPromoOfferLoader.getStatus() == AsyncTask.Status.RUNNING;
    }

    public static void destroyInstance() {
        instance.promoOffer = null;
        instance = null;
    }
}
