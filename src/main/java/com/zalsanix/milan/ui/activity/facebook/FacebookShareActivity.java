/*
 * Confirmation screen for a Facebook share. onCreate fills the texts from the attachment JSON and
 * keeps its href, and the positive button passes the encoded href to the public sharer page in
 * whichever browser answers ACTION_VIEW. The activity finishes after the button press, whether or
 * not the browser opened.
 */
package com.zalsanix.milan.ui.activity.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares an offer on Facebook through the web share page: shows the name and description of the
 * ATTACHMENT extra (the JSON of OfferShowFacebookAssistant) and its button opens the Facebook
 * sharer for the attachment's href in the browser. No Facebook SDK, no login in the app.
 */
public class FacebookShareActivity extends MilanGoogleTrackingActivity {
	/**
	 * Intent extra key of the attachment JSON: "name", "description" and "href" are read.
	 */
	public static final String ATTACHMENT = "facebook.attachment";
	private static final String SHARER_URL = "https://www.facebook.com/sharer/sharer.php?u=";

	private String href = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_facebook_share_layout);

		try {
			// Malformed JSON is logged, leaving the texts as the layout has them and href empty.
			// Absent keys read as "" through optString.
			JSONObject attachment = new JSONObject(getIntent().getStringExtra(ATTACHMENT));
			((TextView) findViewById(R.id.offershow_headline)).setText(attachment.optString("name"));
			((TextView) findViewById(R.id.offershow_details)).setText(attachment.optString("description"));
			href = attachment.optString("href");
		} catch (JSONException e) {
			Log.e("Facebook Share", e.getMessage());
		}

		findViewById(R.id.btn_dialog_positive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}

	private void share() {
		try {
			Uri sharerUri = Uri.parse(SHARER_URL + URLEncoder.encode(href, "UTF-8"));
			startActivity(new Intent(Intent.ACTION_VIEW, sharerUri));
		} catch (UnsupportedEncodingException e) {
			Log.e("Facebook Share", e.getMessage());
		} catch (Exception e) {
			// No browser to open the share page.
			Toast.makeText(getApplicationContext(), R.string.twitter_tweet_fail, Toast.LENGTH_SHORT).show();
		}
		// Reached on success and on failure alike, so the screen closes once the sharer is
		// launched or the error is shown.
		finish();
	}
}
