/*
 * Checks list adapters directly on a bare Activity and ListView under Robolectric, without the
 * app's screens. A fresh activity and list are built before each test. The tests cover attaching
 * adapters that have no rows, replacing an adapter's data through its setters, serving a cached
 * image from the gallery adapter, and section selection across check-all and uncheck-all.
 */
package com.zalsanix.milan.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The list adapters' own behaviour where no screen of the app reaches it yet. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

	private Activity activity;
	private ListView list;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so views can be built on
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new ListView(activity);
	}

	@Test
	public void adaptersWithoutRowsAttachToAList() {
		list.setAdapter(new OfferAdapter(activity, R.layout.milan_lib_ui_list_item_offer, new ArrayList<Offer>(), false, null));
		list.setAdapter(new SectionHeadersAdapter(activity, R.layout.milan_lib_ui_section_item, 0, null, null));
		// The count is that of the second adapter, which has no sections.
		assertEquals(0, list.getCount());
	}

	@Test
	public void replacedListsShowEveryNewRow() {
		CategoryListItemAdapter categories = new CategoryListItemAdapter(activity, 0, new ArrayList<Category>(Arrays.asList(new Category())));
		list.setAdapter(categories);
		categories.setCategoryList(Arrays.asList(new Category(), new Category()));
		// The list follows the replaced data, from 1 row to 2, with no new setAdapter call.
		assertEquals(2, list.getCount());

		LocationGalleryImagesAdapter gallery = new LocationGalleryImagesAdapter(activity, new ArrayList<String>(Arrays.asList("/images/a.png")), false, false);
		gallery.set_imageUrls(new ArrayList<String>(Arrays.asList("/images/a.png", "/images/b.png")));
		Drawable b = new ColorDrawable(Color.RED);
		// The drawable is cached under the second URL only after the URL list has been replaced.
		gallery.add_cachedImage("/images/b.png", b);
		ImageView image = (ImageView) gallery.getView(1, null, new Gallery(activity)).findViewById(R.id.idImage);
		// Identity shows row 1 uses the cached drawable itself rather than loading the image
		// again.
		assertSame(b, image.getDrawable());
	}

	@Test
	public void uncheckAllFoldsASectionExpandedBeforeCheckAll() {
		SectionHeadersAdapter sections = new SectionHeadersAdapter(activity, R.layout.milan_lib_ui_section_item, 0, null, null);
		OfferCategory restaurants = new OfferCategory();
		restaurants.set_category_id(11);
		sections.add(restaurants);
		sections.setSectionSelected(restaurants, true);
		// The section is selected before check-all, so the test shows uncheck-all clears it
		// instead of restoring its earlier state.
		sections.setAllSectionsChecked(true);
		sections.setAllSectionsChecked(false);
		assertFalse(sections.isSectionSelected(11));
	}
}
