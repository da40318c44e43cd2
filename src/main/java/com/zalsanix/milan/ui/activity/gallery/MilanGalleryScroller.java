/*
 * A Gallery subclass with no behaviour of its own. Its three constructors mirror the platform
 * ones, so it can be built in code or inflated from XML with attributes and a style.
 */
package com.zalsanix.milan.ui.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The picture gallery of the featured offers screen (milan_lib_ui_gallery).
 */
public class MilanGalleryScroller extends Gallery {

	public MilanGalleryScroller(Context context) {
		super(context);
	}

	public MilanGalleryScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MilanGalleryScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
