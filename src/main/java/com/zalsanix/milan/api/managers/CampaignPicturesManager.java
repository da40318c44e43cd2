/*
 * Holds one process-wide list of campaign pictures in a lazily created singleton. It keeps two
 * flags: one for whether the list is non-empty, and a one-shot flag that tells a polling reader a
 * new list was stored.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.CampaignPicture;

import java.util.ArrayList;

public class CampaignPicturesManager {
    private static CampaignPicturesManager instance = null;
    private ArrayList<CampaignPicture> campaignPictureList = null;
    private boolean hasList = false;
    private boolean hasUpdated = false;

    private CampaignPicturesManager() {
    }

    public static CampaignPicturesManager getInstance() {
        if (instance == null) {
            instance = new CampaignPicturesManager();
        }
        return instance;
    }

    public void setCampaignPictureList(ArrayList<CampaignPicture> campaignPictureList) {
        this.campaignPictureList = campaignPictureList;
        // The list must not be null, because size() is called on it; an empty list leaves hasList
        // false.
        hasList = this.campaignPictureList.size() > 0;
        hasUpdated = true;
    }

    public ArrayList<CampaignPicture> getCampaignPictureList() {
        return campaignPictureList;
    }

    /**
     * Reading the flag also clears it, so after one set only the first call returns true, until
     * the next set or setHasUpdated(true).
     */
    public boolean isUpdated() {
        if (hasUpdated) {
            hasUpdated = false;
            return true;
        }
        return hasUpdated;
    }

    public void setHasUpdated(boolean hasUpdated) {
        this.hasUpdated = hasUpdated;
    }

    public void destroyList() {
        campaignPictureList = null;
        hasList = false;
    }

    public boolean getHasList() {
        return hasList;
    }

    /**
     * Drops each picture's cached image but keeps the pictures themselves; a list must have been
     * set, since a null list cannot be iterated.
     */
    public void clearImageCache() {
        for (CampaignPicture campaignPicture : campaignPictureList) {
            campaignPicture.set_cached_image(null);
        }
    }

    public static void destroyInstance() {
        instance.campaignPictureList = null;
        instance.hasList = false;
        instance = null;
    }
}
