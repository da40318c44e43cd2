/*
 * Exercises the photo share screen's two buttons, each of which starts another app for a result.
 * The driver's reply command then answers that app with ok and a content URI, or with cancel, and
 * the test reads what the screen does next.
 */
package com.zalsanix.psmobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The photo share screen of the main menu. */
public class PhotoShareTest extends RunningApp {

	/** Opens Photo Share and taps a button, which asks another app for a result. */
	private String tapForResult(String button) throws Exception {
		does("tap Skip");
		String screen = does("menu photo");
		assertTrue(screen, screen.contains("== APP_PhotoShare"));
		// Returns the screen right after the tap, which shows the started intent and that it is
		// waiting for a reply.
		return does("tap " + button);
	}

	@Test
	public void chosenPhotoGoesAttachedToAnEmail() throws Exception {
		String picker = tapForResult("photo_share_choose_button");
		// The picker lists the user's photos, not the system's internal media.
		assertTrue(picker, picker.contains("act=android.intent.action.PICK dat=content://media/external/images/media")
				&& picker.contains("waits for a reply"));
		// Replying ok with an image URI makes the app start a mail send with that image attached
		// as its stream.
		String mail = does("reply ok content://media/external/images/media/7");
		assertTrue(mail, mail.contains("act=android.intent.action.SEND typ=message/rfc822")
				&& mail.contains("stream: content://media/external/images/media/7"));
		// The screen closes when the mail app returns.
		String back = does("reply cancel");
		assertTrue(back, back.contains("== PSCategorySelectListActivity"));
	}

	@Test
	public void cancelledCameraSaysPictureWasNotTaken() throws Exception {
		String camera = tapForResult("photo_share_take_photo_button");
		assertTrue(camera, camera.contains("act=android.media.action.IMAGE_CAPTURE"));
		String screen = does("reply cancel");
		// A cancelled capture keeps the share screen open and shows a toast instead of starting
		// mail.
		assertTrue(screen, screen.contains("== APP_PhotoShare") && screen.contains("toast: Picture was not taken"));
	}
}
