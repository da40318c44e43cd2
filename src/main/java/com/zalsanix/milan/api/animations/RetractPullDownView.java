/*
 * Animates the collapse of a pull-to-refresh header by shrinking a LinearLayout's height in
 * 5-pixel steps. The constructor loads the app's R$id and R$string classes by reflection and picks
 * the caption text. onPreExecute creates the holder, and doInBackground looks up the header's
 * child views and publishes each new height. onProgressUpdate applies that height on the UI
 * thread, and onPostExecute resets the caption. Only the first LinearLayout argument is used, and
 * it is shared with the callbacks through loaderView.
 */
package com.zalsanix.milan.api.animations;

import android.app.Application;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.milan.api.utils.ResourceUtils;

public class RetractPullDownView extends AsyncTask<LinearLayout, Float, Void> {

    /**
     * Null when the app's R$id class cannot be loaded, and doInBackground then returns without
     * animating.
     */
    Class<?> rClass = null;
    private LinearLayout loaderView = null;
    
    String str_pull_to_refresh;
    public RetractPullDownView(Application app) {
        Class<?> s = null;
        try {
            rClass = Class.forName(app.getPackageName() + ".R$id");
            s = Class.forName(app.getPackageName() + ".R$string");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        if(s != null) {
            str_pull_to_refresh = app.getString(ResourceUtils.getResourceByName(s, "progress_text_pull_to_refresh"));
        } else {
            // Used when R$string is not found under the app's package name.
            str_pull_to_refresh = "Pull To Refresh";
        }
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // Created here, before doInBackground fills in its views.
        holder = new ProgressViewHolder();
    }
    
    private ProgressViewHolder holder = null;
    
    @Override
    protected Void doInBackground(LinearLayout... view) {
        
        if(rClass == null) {
            return null;
        }
        
        loaderView = view[0];
        // Initialize the passed in progress view
        holder.pbRefresh = (ProgressBar) loaderView.findViewById(ResourceUtils.getResourceByName(rClass, "pb_load_indicator"));
        holder.ivArrow = (ImageView) loaderView.findViewById(ResourceUtils.getResourceByName(rClass, "iv_load_arrow"));
        holder.lblRefreshCaption = (TextView) loaderView.findViewById(ResourceUtils.getResourceByName(rClass, "lbl_load_caption"));

        // Takes the starting height from the current layout params. A height of 0, or a negative
        // value such as WRAP_CONTENT, skips the loop entirely.
        float fpx = view[0].getLayoutParams().height;
        
        // Shrink the view step by step until it is fully retracted
        while(fpx > 0) {
            try {
                // Each step waits 500 ms, so a 100-pixel header takes 20 steps, or about 10
                // seconds.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            fpx -= 5;
            publishProgress(fpx);
        }
        
        return null;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        
        LinearLayout.LayoutParams layout;
        // The last step can drop below zero: from 12 the heights are 7, 2, then -3, and -3 is
        // clamped to 0.
        if(values[0] < 0) {
            layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            0);
        } else {
            layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            Math.round(values[0]));
        }
        loaderView.setLayoutParams(layout);
        loaderView.invalidate();
    }
    
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Null when the R classes are not found under the app's package name.
        if(holder.lblRefreshCaption != null)
            holder.lblRefreshCaption.setText(str_pull_to_refresh);
    }

    public static class ProgressViewHolder {
        public TextView lblRefreshCaption;
        
        public ImageView ivArrow;

        public ProgressBar pbRefresh;
    }
    
}
