/*
 * Fills an editable field from the intent and keeps a remaining-character counter in step with it
 * through a TextWatcher. On Tweet it passes the URL-encoded text to a view intent. tweet always
 * finishes the screen afterwards, whether or not the intent started.
 */
package com.zalsanix.milan.ui.activity.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Tweets an offer through the web tweet page: the CONTENT_TO_TWEET extra (may be null) is shown
 * editable with a count of the characters left, and the Tweet button opens the tweet page with the
 * text in the browser. No OAuth in the app.
 */
public class TwitterAuthActivity extends MilanGoogleTrackingActivity {
	/**
	 * Intent extra key of the tweet text (a String).
	 */
	public static final String CONTENT_TO_TWEET = "content.to.tweet";
	private static final String TWEET_URL = "https://twitter.com/intent/tweet?text=";
	/**
	 * The limit the counter is measured against; the text itself is not cut to it.
	 */
	private static final int MAX_TWEET_LENGTH = 140;

	private EditText twitter_text_edit_text;
	private TextView twitter_text_count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_twitter_tweet);

		twitter_text_edit_text = (EditText) findViewById(R.id.twitter_text_edit_text);
		twitter_text_count = (TextView) findViewById(R.id.twitter_text_count);

		String content = getIntent().getStringExtra(CONTENT_TO_TWEET);
		twitter_text_edit_text.setText(content != null ? content : "");
		// Called once before the watcher is added, so the counter is right for the initial text.
		updateCount();
		twitter_text_edit_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCount();
			}
		});

		findViewById(R.id.twitter_tweet_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tweet();
			}
		});
	}

	/**
	 * Characters left of the tweet; negative when the text is too long.
	 */
	private void updateCount() {
		// A field of 150 characters shows -10, and an empty field shows 140.
		twitter_text_count.setText(String.valueOf(MAX_TWEET_LENGTH - twitter_text_edit_text.getText().length()));
	}

	private void tweet() {
		try {
			// Encoding makes the text a single query value: spaces become + and & becomes %26.
			String text = URLEncoder.encode(twitter_text_edit_text.getText().toString(), "UTF-8");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWEET_URL + text)));
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected to run.
			Log.e("Twitter Tweet", e.getMessage());
		} catch (Exception e) {
			// No browser to open the tweet page.
			Toast.makeText(getApplicationContext(), R.string.twitter_tweet_fail, Toast.LENGTH_SHORT).show();
		}
		// Runs after both success and failure, so the screen never stays open after Tweet.
		finish();
	}
}
