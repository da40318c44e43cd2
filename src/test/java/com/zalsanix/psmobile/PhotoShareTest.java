package com.zalsanix.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Issue 14: the photo share screen of the main menu. */
public class PhotoShareTest extends RunningApp {

	/** Opens Photo Share, taps a button and returns the intent it started for a result. */
	private Intent tapForResult(String button) throws Exception {
		does("tap Skip");
		String screen = does("menu photo");
		assertTrue(screen, screen.contains("== APP_PhotoShare"));
		driver.current().findViewById(R.id.class.getField(button).getInt(null)).performClick();
		ShadowActivity.IntentForResult started = shadowOf(driver.current()).peekNextStartedActivityForResult();
		return started.intent;
	}

	@Test
	public void chosenPhotoGoesAttachedToAnEmail() throws Exception {
		Intent picker = tapForResult("photo_share_choose_button");
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		Uri photo = Uri.parse("content://media/internal/images/media/7");
		shadowOf(driver.current()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
		Intent mail = shadowOf(driver.current()).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(photo, mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("message/rfc822", mail.getType());
		// The screen closes when the mail app returns.
		shadowOf(driver.current()).receiveResult(mail, Activity.RESULT_CANCELED, null);
		String back = screen();
		assertTrue(back, back.contains("== PSCategorySelectListActivity"));
	}

	@Test
	public void cancelledCameraSaysPictureWasNotTaken() throws Exception {
		Intent camera = tapForResult("photo_share_take_photo_button");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(driver.current()).receiveResult(camera, Activity.RESULT_CANCELED, null);
		String screen = screen();
		assertTrue(screen, screen.contains("== APP_PhotoShare") && screen.contains("toast: Picture was not taken"));
	}
}
