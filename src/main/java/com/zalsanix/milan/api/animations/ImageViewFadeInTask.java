/*
 * An AsyncTask that sleeps in the background and publishes rising alpha values, which the UI
 * thread applies to one image view.
 */
package com.zalsanix.milan.api.animations;

import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Fades an image view in: the caller sets its alpha to 0, and this raises it to 255 in ten steps
 * about 30 ms apart. The view is the first execute() argument.
 */
public class ImageViewFadeInTask extends AsyncTask<ImageView, Integer, Void> {

	private static final int STEPS = 10;

	private ImageView imageView = null;

	@Override
	protected Void doInBackground(ImageView... views) {
		// Written on the background thread and read later in the UI-thread callbacks.
		imageView = views[0];
		for (int i = 1; i <= STEPS; i++) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				// An interrupt ends the steps early; onPostExecute, if it runs, still jumps to
				// full opacity.
				break;
			}
			// Integer division gives 255*1/10 = 25, then 51, up to 255*10/10 = 255.
			publishProgress(255 * i / STEPS);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		imageView.setAlpha(values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		imageView.setAlpha(255);
	}
}
