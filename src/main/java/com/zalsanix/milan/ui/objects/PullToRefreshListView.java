/*
 * Adds a header row of spinner, status text and last-updated text to a ListView. It tracks a
 * downward drag that starts while that row is visible. A drag longer than pullDistance, or a tap
 * on the row, enters the refreshing state through startRefresh. onRefreshComplete leaves that
 * state. isRefreshing is the single flag shared by touch handling, taps and completion, so at most
 * one onRefresh is in flight.
 */
package com.zalsanix.milan.ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.milan.ui.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * A ListView with a refresh row on top. Pulling the list down past the row (or tapping the row)
 * calls the OnRefreshListener; the client calls onRefreshComplete when its reload is done. Item
 * clicks reach the client with positions counted from the first adapter row, as if there were no
 * header.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * onRefresh is not called again until the client calls onRefreshComplete, because startRefresh
	 * ignores requests while refreshing.
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener				onRefreshListener;
	/**
	 * Kept apart from the real ListView listener. The overridden setOnItemClickListener only
	 * stores this one, and init installs a wrapper that forwards to it.
	 */
	private AdapterView.OnItemClickListener	clientItemClickListener;
	private LinearLayout					header;
	private TextView						tvText;
	private TextView						tvLastUpdated;
	private ProgressBar						pbSpinner;
	/**
	 * Set by startRefresh and cleared only by onRefreshComplete. A client that never calls
	 * onRefreshComplete leaves the list refreshing for good.
	 */
	private boolean							isRefreshing;
	private boolean							lockScrollWhileRefreshing;
	private boolean							showLastUpdatedText;
	/**
	 * -1 means no pull is being tracked. Any value >= 0 is the Y where a pull began with the
	 * header in view.
	 */
	private float							downY			= -1;
	private int								pullDistance;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 10 dp converted to pixels. For example, density 2.0 gives padding 20 px and a pull
		// threshold of 120 px, which is 60 dp on any screen.
		int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
		pullDistance = padding * 6;

		header = new LinearLayout(context);
		header.setId(R.id.ptr_id_header);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER);
		header.setPadding(padding, padding, padding, padding);

		pbSpinner = new ProgressBar(context);
		pbSpinner.setId(R.id.ptr_id_spinner);
		pbSpinner.setVisibility(View.GONE);
		header.addView(pbSpinner);

		tvText = new TextView(context);
		tvText.setId(R.id.ptr_id_text);
		tvText.setGravity(Gravity.CENTER);
		tvText.setText(R.string.progress_text_pull_to_refresh);
		header.addView(tvText);

		tvLastUpdated = new TextView(context);
		tvLastUpdated.setId(R.id.ptr_id_last_updated);
		tvLastUpdated.setGravity(Gravity.CENTER);
		tvLastUpdated.setVisibility(View.GONE);
		header.addView(tvLastUpdated);

		// The header is selectable, which is what lets a tap on it reach the item click wrapper
		// and start a refresh.
		addHeaderView(header, null, true);

		// Calls super because this class's own setOnItemClickListener only stores the client's
		// listener.
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view == header) {
					startRefresh();
				} else if (clientItemClickListener != null) {
					// Removes the header offset. For example, position 1, the first adapter row,
					// reaches the client as 0.
					clientItemClickListener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
				}
			}
		});
	}

	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		clientItemClickListener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setLockScrollWhileRefreshing(boolean lock) {
		lockScrollWhileRefreshing = lock;
	}

	public void setShowLastUpdatedText(boolean show) {
		showLastUpdatedText = show;
	}

	public boolean isRefreshing() {
		return isRefreshing;
	}

	/**
	 * Called by the client when the reload has finished.
	 */
	public void onRefreshComplete() {
		isRefreshing = false;
		pbSpinner.setVisibility(View.GONE);
		tvText.setText(R.string.progress_text_pull_to_refresh);
		if (showLastUpdatedText) {
			// Shows the updated_at string followed by the current time in the locale's short time
			// format.
			tvLastUpdated.setText(getContext().getString(R.string.updated_at) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
			tvLastUpdated.setVisibility(View.VISIBLE);
		}
	}

	private void startRefresh() {
		// Guards against a second onRefresh from a tap or a pull while a reload is still running.
		if (isRefreshing) {
			return;
		}
		isRefreshing = true;
		pbSpinner.setVisibility(View.VISIBLE);
		tvText.setText(R.string.progress_text_retrieving_data);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming only MOVE events stops scrolling while locked. DOWN and UP still reach the
		// switch below, so pull tracking stays consistent.
		if (isRefreshing && lockScrollWhileRefreshing && event.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull counts only when it starts with the refresh row in view.
				downY = (getFirstVisiblePosition() == 0) ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0 && !isRefreshing) {
					// The text flips to "release" once the finger is more than pullDistance below
					// where it went down, and flips back if it moves up again.
					tvText.setText(event.getY() - downY > pullDistance ? R.string.progress_text_release_to_refresh : R.string.progress_text_pull_to_refresh);
				}
				break;
			case MotionEvent.ACTION_UP:
				// A refresh starts only when released past the threshold. A shorter pull just
				// restores the idle text, unless a refresh is already showing its own text.
				if (downY >= 0 && event.getY() - downY > pullDistance) {
					startRefresh();
				} else if (!isRefreshing) {
					tvText.setText(R.string.progress_text_pull_to_refresh);
				}
				downY = -1;
				break;
		}
		// Always passes the event on, so normal scrolling, flinging and item clicks keep working
		// alongside pull tracking.
		return super.onTouchEvent(event);
	}
}
