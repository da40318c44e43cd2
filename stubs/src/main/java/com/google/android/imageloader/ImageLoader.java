/*
 * Stand-in for com.google.android.imageloader.ImageLoader of the android-imageloader library (not
 * served by any registry): a small working loader. bind() fetches the URL with an HTTP GET on a
 * background thread, decodes it with BitmapFactory, sets the bitmap on the ImageView on the main
 * thread and then calls Callback.onImageLoaded; on any failure it calls Callback.onImageError.
 * When a (recycled) view is bound again before an earlier load ends, the earlier result is
 * dropped, so a list row shows only its latest image.
 */
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

	private static final String TAG = "ImageLoader";

	/** Latest URL bound to each view; read and written on the main thread only. */
	private static final Map<ImageView, String> boundUrls = new WeakHashMap<ImageView, String>();

	public interface Callback {
		void onImageLoaded(ImageView view, String url);

		void onImageError(ImageView view, String url, Throwable error);
	}

	public ImageLoader() {
	}

	public void bind(ImageView view, String url, Callback callback) {
		// No cache and no result: every bind downloads again, whereas the real bind reuses cached
		// bitmaps and returns whether the image is set.
		boundUrls.put(view, url);
		new ImageTask(view, url, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class ImageTask extends AsyncTask<Void, Void, Bitmap> {

		private final ImageView view;
		private final String url;
		private final Callback callback;
		private Throwable error;

		ImageTask(ImageView view, String url, Callback callback) {
			this.view = view;
			this.url = url;
			this.callback = callback;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				InputStream in = connection.getInputStream();
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap == null) {
						throw new IOException("Not an image: " + url);
					}
					return bitmap;
				} finally {
					in.close();
				}
			} catch (Throwable t) {
				// The callers log error.getMessage(), which Log refuses when null.
				error = t.getMessage() != null ? t : new IOException(t.toString(), t);
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (!TextUtils.equals(url, boundUrls.get(view))) {
				return;
			}
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				if (callback != null) {
					callback.onImageLoaded(view, url);
				}
			} else {
				Log.w(TAG, "Could not load " + url + ": " + error);
				if (callback != null) {
					callback.onImageError(view, url, error);
				}
			}
		}
	}
}
