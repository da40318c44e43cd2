/*
 * A TextView subclass whose three standard view constructors pass straight to TextView, so layouts
 * can inflate it by class name; it adds no behaviour.
 */
package com.zalsanix.milan.ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title text of the screen headers.
 */
public class HeaderTextView extends TextView {

	public HeaderTextView(Context context) {
		super(context);
	}

	public HeaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
