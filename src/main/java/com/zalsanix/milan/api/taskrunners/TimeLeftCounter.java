/*
 * Ticks once per second off the UI thread. Each tick recomputes the time left from the wall clock
 * instead of subtracting a second, so sleep drift does not add up. The loop stops after publishing
 * the all-zero tick, or on cancel.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;

/**
 * Counts down to the end time given to execute(Long), in milliseconds. Once a second it hands
 * {hours, minutes, seconds} left to the listener on the UI thread, until no time is left or the
 * task is cancelled.
 */
public class TimeLeftCounter extends AsyncTask<Long, Long[], Void> {

	private TimeLeftCounterListener _listener;

	public interface TimeLeftCounterListener {
		public void onProgressUpdate(Long[] timeLeft);
	}

	public TimeLeftCounter(TimeLeftCounterListener listener) {
		this._listener = listener;
	}

	@Override
	protected Void doInBackground(Long... params) {
		long endTime = params[0];
		try {
			while (!isCancelled()) {
				// The sleep comes first, so the first update arrives a second after execute. An
				// end time already past yields one {0, 0, 0} update, and then the task stops.
				Thread.sleep(1000);
				Long[] timeLeft = DateTimeFormatterUtil.getTimeLeft(endTime);
				publishProgress(timeLeft);
				// The all-zero array is published before the loop ends, so the listener always
				// receives the final 0:00:00.
				if (timeLeft[0] <= 0 && timeLeft[1] <= 0 && timeLeft[2] <= 0) {
					break;
				}
			}
		} catch (InterruptedException e) {
			// cancel(true) interrupts the sleep; the count stops here.
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Long[]... values) {
		super.onProgressUpdate(values);
		if (_listener != null) {
			_listener.onProgressUpdate(values[0]);
		}
	}
}
