/*
 * Keeps a fixed ascending list of search radii and builds two views of it. One is a map from each
 * radius to its index in the array. The other is a set of display labels that add a string
 * resource, looked up by name in the app's R$string class.
 */
package com.zalsanix.milan.api.radius;

import android.content.Context;

import com.zalsanix.milan.api.utils.ResourceUtils;

import java.util.HashMap;

public class RadiusValues {
	public static final int[] RADIUS_VALUES = { 1, 2, 3, 4, 5, 10, 15, 20, 30,
			50, 100 };
	public static final String UNIT_MILE = "mile";
	public static final String UNIT_MILES = "miles";
	public static final int VISIBLE_ITEMS = 5;

	/**
	 * Reverse lookup of RADIUS_VALUES: for example, 15 maps to 6 and 100 maps to 10.
	 */
	public static HashMap<Integer, Integer> getRadiusHashMap() {
		HashMap<Integer, Integer> retHashMap = new HashMap<Integer, Integer>();
		for (int i = 0; i < RADIUS_VALUES.length; i++) {
			retHashMap.put(RADIUS_VALUES[i], i);
		}
		return retHashMap;
	}

	public static String[] getRadiusValuesForUi(Context context)
			throws ClassNotFoundException {
		String[] retRadiusValues = new String[RADIUS_VALUES.length];
		for (int i = 0; i < RADIUS_VALUES.length; i++) {
			StringBuffer sb = new StringBuffer();
			sb.append(RADIUS_VALUES[i]);
			sb.append(' ');
			// Each label is the number, a space and the "units" string, such as "10 " followed by
			// that text. If the R$string class is missing, ClassNotFoundException goes to the
			// caller.
			Class cls = Class.forName(context.getPackageName() + ".R$string");
			int resId = ResourceUtils.getResourceByName(cls, "units");
			sb.append(context.getString(resId));
			retRadiusValues[i] = sb.toString();
		}

		return retRadiusValues;
	}
}
