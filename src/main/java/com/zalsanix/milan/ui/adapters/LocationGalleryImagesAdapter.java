/*
 * Feeds image URLs to a Gallery, building one image item per position. getView inflates a fresh
 * item on each call, sets scaling and border from the constructor flags, then shows a cached
 * drawable or downloads the image behind a spinner. Downloaded drawables go into a URL-keyed
 * cache, which callers can also fill through add_cachedImage. A registered listener hears when
 * position 0's image is ready and when any other image arrives for the first time. Failed
 * downloads are retried under one counter field before falling back to a default picture.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class LocationGalleryImagesAdapter extends BaseAdapter{
    private Activity _activity;
    /**
     * Positions index straight into this list, and getCount returns its size, so it must not be
     * null.
     */
    private ArrayList<String> _imageUrls;
    private Hashtable<String, Drawable> _cachedImages;
    /**
     * Resource id of the theme's gallery item background, or 0 when the theme has none; it is
     * applied only when _useBorder is set.
     */
    int mGalleryItemBackground;
    /**
     * Holds the image view of the most recently built item; each getView call reassigns it.
     */
    private ImageView image;
    /**
     * A true entry makes getView return the inflated item without any image setup; new arrays
     * start with every entry false.
     */
    private boolean[] flags;
	private LayoutInflater mInflater;
	private boolean _useBorder;
	private boolean _hasLoadedFirstImage;
	private boolean _fill_canvas;

    public LocationGalleryImagesAdapter(Activity activity, ArrayList<String> imageUrls, boolean useBorder, boolean fill_canvas){
    	super();
        _activity = activity;
        _imageUrls = imageUrls;
        TypedArray attr = _activity.obtainStyledAttributes(R.styleable.LocationGallery);
            mGalleryItemBackground = attr.getResourceId(R.styleable.LocationGallery_android_galleryItemBackground, 0);
            attr.recycle();
        
        // getView indexes flags by position, so it holds one entry per URL; set_imageUrls resizes it.
        _cachedImages = new Hashtable<String, Drawable>(imageUrls.size());
        flags = new boolean[imageUrls.size()];
        mInflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        _useBorder = useBorder;
		_fill_canvas = fill_canvas;
	}
    
    /**
     * loadedFirstImage is for position 0, and loadedImage is for other positions the first time
     * their URL is downloaded.
     */
    public interface LoadedFirstItemImage {
    	void loadedFirstImage(String Url, Drawable loadedImage);
    	void loadedImage(String url, Drawable loadedImage);
    }
    
    private LoadedFirstItemImage _listener;
    
    public void setFirstImageLoadedListener(LoadedFirstItemImage listener) {
    	_listener = listener;
    }

	/**
	 * The flag array is rebuilt at the new size with every entry false, while the image cache is
	 * kept, so URLs already loaded show at once.
	 */
	public void set_imageUrls(ArrayList<String> _imageUrls) {
		this._imageUrls = _imageUrls;
		flags = new boolean[_imageUrls.size()];
		notifyDataSetChanged();
	}

	/**
	 * Seeds the cache so getView shows this drawable without downloading; the key must match the
	 * URL exactly as stored in the list.
	 */
	public void add_cachedImage(String url, Drawable image) {
		if (_cachedImages==null) {
			_cachedImages = new Hashtable<String, Drawable>();
		}
		_cachedImages.put(url, image);
	}
	
	public ArrayList<String> get_imageUrls() {
		return this._imageUrls;
	}
    public boolean hasLoadedFirstImage() {
    	return _hasLoadedFirstImage;
    }
	
    @Override
    public int getCount() {
        return _imageUrls.size();
    }

    @Override
    public String getItem(int position) {
        // A position past the end gives an empty string instead of throwing; a negative position
        // still throws.
        return position<_imageUrls.size()?_imageUrls.get(position):"";
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    /**
     * One counter for the whole adapter rather than per image: a failure raises it to 1, and a
     * failure with it at 1 resets it to 0.
     */
    int loadImageAttempt = 0;
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// Full-size Gallery layout params make each item fill the gallery's height and width.
    	final View view = mInflater.inflate(R.layout.milan_lib_ui_gallery_item, parent, false);

        view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (!flags[position]) {
        	
        	image = (ImageView)view.findViewById(R.id.idImage);
        	// Filling stretches the image over the whole item with FIT_XY; otherwise CENTER_INSIDE
        	// shrinks it to fit while keeping its aspect ratio.
        	if (_fill_canvas) {
                image.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setAdjustViewBounds(true);
        	} else {
        		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	}
            if (_useBorder) {
                image.setBackgroundResource(mGalleryItemBackground);
            }
            // The position is kept as a tag so the callbacks can recognise position 0 by reading
            // it back as the text "0".
            image.setTag(position);
            
            final ProgressBar pbLoader = (ProgressBar) view.findViewById(R.id.idProgressBar);
            pbLoader.setIndeterminate(true);
            // The spinner stays hidden for cached images; loadImage turns it on for downloads.
            pbLoader.setVisibility(View.GONE);

            	final String url = _imageUrls.get(position);
            
	            if (_cachedImages.containsKey(url)) {
	                image.setImageDrawable(_cachedImages.get(url));
	                // A cached first image is reported to the listener straight away, with the
	                // same drawable the view shows.
	                if (image.getTag().toString().contentEquals("0")) {
	                	if (_listener != null) {
		                	_hasLoadedFirstImage = true;
		                    _listener.loadedFirstImage(url, _cachedImages.get(url));
	                	}
	                }
	            } else {
	                // Relative image paths are resolved against the API base URL
	                String theUrl = url.toLowerCase().contains("://")?url:MilanApp.getInstance().getApiUrl()+_imageUrls.get(position);
	                loadImage(image, theUrl, pbLoader);
	            }
        }

        return view;
    }
    
    /**
     * Right after bind, the spinner shows and the view is hidden; the callbacks undo that.
     */
    private void loadImage(final ImageView image, String url, final ProgressBar pbLoader) {
        new ImageLoader().bind(image, url, new ImageLoader.Callback() {
            @Override
            public void onImageLoaded(ImageView iv, String url) {
            	pbLoader.setVisibility(View.GONE);
            	iv.setVisibility(View.VISIBLE);	
            	if (iv != null) {
                	iv.setVisibility(View.VISIBLE);
                    iv.startAnimation(AnimationUtils.loadAnimation(_activity,
                            android.R.anim.fade_in));
                    // The key is the URL the loader reports, which is the resolved address, and
                    // only the first load of a URL is cached and reported.
                    if (!_cachedImages.containsKey(url)) {
                    	_cachedImages.put(url, iv.getDrawable());
                        // Position 0 reports through loadedFirstImage and sets
                        // _hasLoadedFirstImage; any other position reports through loadedImage.
                        if (iv.getTag().toString().contentEquals("0")) {
                        	if (_listener != null) {
	                			_hasLoadedFirstImage = true;
	                            _listener.loadedFirstImage(url, image.getDrawable());
                        	}
                        } else {
                        	if (_listener != null) {
                                _listener.loadedImage(url, image.getDrawable());
                        	}
                        }
                    }
                }   
            }

            @Override
            public void onImageError(ImageView iv, String url, Throwable error) {
            	pbLoader.setVisibility(View.GONE);
            	iv.setVisibility(View.VISIBLE);
            	// Retry once, then fall back to the default image
            	if (loadImageAttempt < 1) {
            		loadImageAttempt++;
            		// The retry calls loadImage again, which binds a new callback and shows the
            		// spinner again.
            		loadImage(iv, url, pbLoader);
            	} else {
            		// The reset gives the next failure, on any image, its own retry.
            		loadImageAttempt = 0;
            		iv.setVisibility(View.VISIBLE);
            		iv.startAnimation(AnimationUtils.loadAnimation(_activity, android.R.anim.fade_in));
            		iv.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_large));
            	}
        	}
        });
        pbLoader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
    }
}
