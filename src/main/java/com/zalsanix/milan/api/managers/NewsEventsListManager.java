/*
 * Holds the news-and-events list in a singleton. It keeps a presence flag and a one-shot update
 * flag that isUpdated consumes after each new list is set. getHasList checks the list itself as
 * well as the stored flag.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.NewsEvent;

import java.util.ArrayList;

public class NewsEventsListManager {
    private static NewsEventsListManager instance = null;
    private ArrayList<NewsEvent> newsEventsList = null;
    private boolean hasList = false;
    private boolean hasUpdated = false;

    private NewsEventsListManager() {
    }

    public static NewsEventsListManager getInstance() {
        if (instance == null) {
            instance = new NewsEventsListManager();
        }
        return instance;
    }

    public void setNewsEventsList(ArrayList<NewsEvent> newsEventsList) {
        this.newsEventsList = newsEventsList;
        // The list must not be null, because size() is called on it.
        if(this.newsEventsList.size() > 0)
            hasList = true;
        else
            hasList = false;
        hasUpdated = true;
    }

    public ArrayList<NewsEvent> getNewsEventsList() {
        return newsEventsList;
    }

    public void destroyList() {
        newsEventsList = null;
        hasList = false;
        // Unlike the other list managers, this also clears the pending update flag, so isUpdated
        // returns false after a destroy.
        hasUpdated = false;
    }

    public boolean getHasList() {
        // Returns true only when a list is stored and either the flag is set or the list has rows,
        // so a null list always gives false.
        return (newsEventsList != null && (hasList || newsEventsList.size() > 0));
    }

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

    public static void destroyInstance() {
        instance.newsEventsList = null;
        instance.hasList = false;
        instance = null;
    }
}
