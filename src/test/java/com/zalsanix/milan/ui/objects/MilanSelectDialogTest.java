/*
 * Checks MilanSelectDialog and the loading dialog of MilanBaseActivity under Robolectric. The
 * select dialog test builds the dialog with three labels, shows it, and checks the title, one row
 * per label and the position its item listener receives. The loading dialog test shows two dialogs
 * in a row and checks that one dismiss leaves neither showing. The main looper is idled after show
 * and dismiss so that work they post has run before the checks.
 */
package com.zalsanix.milan.ui.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The select dialog of the share and radius pickers, built from its pinned layout selectdialog, and
 * the screens' loading dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MilanSelectDialogTest {

	@Test
	public void showsTitleAndLabelsAndHandsTheTappedRowToItsListener() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> tapped = new ArrayList<Integer>();
		String[] labels = { "Facebook", "Twitter", "Email" };
		MilanSelectDialog dialog = new MilanSelectDialog(activity, new int[] { 0, 1, 2 }, labels, 0,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
						tapped.add(position);
					}
				}, "Share");
		dialog.show();
		// Idling runs what show posted to the main looper before the views are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Share", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
		ListView list = (ListView) dialog.findViewById(R.id.vgItems);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < labels.length; i++) {
			// A null convertView makes each row a fresh view, so the label check does not depend
			// on recycling.
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			assertEquals(labels[i], row.getText().toString());
		}
		// Position and id are both 2; the listener receives only the position, exactly once.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals(1, tapped.size());
		assertEquals(2, (int) tapped.get(0));
		dialog.dismiss();
	}

	@Test
	public void aSecondLoadingDialogReplacesTheFirstAndBothGoWithTheDismiss() throws Exception {
		ActivityController<MilanBaseActivity> screen = Robolectric.buildActivity(MilanBaseActivity.class).setup();
		MilanBaseActivity activity = screen.get();
		activity.showLoadingDialog("", "Retrieving data", null);
		activity.showLoadingDialog("", "Retrieving data", null);
		// One dismiss after two shows.
		activity.dismissLoadingDialog();
		shadowOf(Looper.getMainLooper()).idle();
		// Two shown dialogs means the second call built a new dialog rather than reusing the
		// first.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Neither is still showing, so the dismiss also closed the dialog that was replaced.
			assertFalse(dialog.isShowing());
		}
		// The screen is counted among the app's live screens until it is destroyed.
		screen.destroy();
	}
}
