/*
 * The test reaches the home screen by tapping Skip, then calls setCategoryItemImage on bare
 * buttons with icon URLs from the test server. It checks that true puts the icon in the left slot
 * and false puts it in the right slot. It also checks that an image URL which fails to load leaves
 * the slot empty.
 */
package com.zalsanix.psmobile.ui.extened;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.zalsanix.psmobile.RunningApp;

import org.junit.Test;

/** The home screen's category tiles: an icon loaded from a URL sits on its tile's side. */
public class PSCategorySelectListActivityTest extends RunningApp {

	@Test
	public void iconsSitOnTheTilesSideAndAFailedLoadIsNotCached() throws Exception {
		does("tap Skip");
		PSCategorySelectListActivity home = (PSCategorySelectListActivity) driver.current();
		String icon = server().baseUrl() + "/images/store.png";
		Button left = new Button(home);
		home.setCategoryItemImage(left, icon, true);
		screen();
		// The loaded icon is drawn at its own size.
		assertFalse(left.getCompoundDrawables()[0].getBounds().isEmpty());
		// The second tile takes the icon from the cache.
		Button right = new Button(home);
		// There is no screen() call before the asserts, so the icon must be set straight away.
		home.setCategoryItemImage(right, icon, false);
		Drawable[] drawables = right.getCompoundDrawables();
		assertNull(drawables[0]);
		assertNotNull(drawables[2]);

		// The server answers 404 for a png that is not in its images folder.
		String missing = server().baseUrl() + "/images/missing.png";
		Button failed = new Button(home);
		home.setCategoryItemImage(failed, missing, true);
		screen();
		assertNull(failed.getCompoundDrawables()[0]);
	}
}
