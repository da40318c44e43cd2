/*
 * Gives every subclassed screen a shared lifecycle and a set of dialog helpers built on
 * CustomAlertDialog factories. onCreate has to run before any helper or onDestroy, because it
 * fills actCounter and milanapp and stores the key that onDestroy later hands back to
 * decrementCount. Each helper builds its dialog, may add a back-key handler, then shows the
 * dialog. Any exception while building or showing is printed and logged rather than thrown.
 * showNoNetworkDialog chooses between the confirmation and alert helpers depending on whether a
 * retry is offered.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.utils.ActivityStackCounter;
import com.zalsanix.milan.ui.R;

/**
 * Base for app screens. It counts live activities through ActivityStackCounter, sets up app
 * instances when the first one starts, and tears them down when the last one is destroyed. Each
 * dialog kind has one field, so showing a new dialog replaces the previous reference; a new loading
 * dialog dismisses the previous one, and the screen's destruction dismisses all three.
 */
public
class MilanBaseActivity extends Activity {
	// Loading Dialog Variables
	private CustomAlertDialog		m_ProgressDialog	= null;
	/**
	 * Last alert built by showAlert; onDestroy dismisses it if it is still showing.
	 */
	private CustomAlertDialog		m_alertDialog		= null;
	/**
	 * Last dialog built by either showConfirmationDialog overload; onDestroy dismisses it if it is
	 * still showing.
	 */
	private CustomAlertDialog		m_confirmDialog		= null;
	/**
	 * Shared counter fetched in onCreate; its count decides when app instances are set up and when
	 * they are torn down.
	 */
	protected ActivityStackCounter	actCounter;
	protected MilanApp				milanapp;
	/**
	 * Key returned by incrementCount for this screen; onDestroy passes it back to decrementCount.
	 */
	private String					activitykey;

	@Override
	protected
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actCounter = ActivityStackCounter.getInstance();
		milanapp = (MilanApp) this.getApplication();

		// Check if Instances exist. If None. Create.
		if (actCounter.getStackCount() == 0 && !milanapp.getIsInitialized()) {

			Log.e("Milan Base Activity", "Re-Initializing App Instances");
			milanapp.initialize();
		}
		// Counted after the initialize check, so the first screen sees a count of 0 and later
		// screens see 1 or more.
		activitykey = actCounter.incrementCount(this);

	}

	@Override
	protected
	void onResume() {
		super.onResume();
	}


	public
	String getActivityKey() {
		return activitykey;
	}

	@Override
	protected
	void onDestroy() {
		super.onDestroy();
		// All three dialogs are dismissed before the count drops, so none stays attached to a
		// screen that is going away.
		dismissLoadingDialog();
		if (m_alertDialog != null && m_alertDialog.isShowing())
			m_alertDialog.dismiss();
		if (m_confirmDialog != null && m_confirmDialog.isShowing())
			m_confirmDialog.dismiss();
		// Decrements before checking, so the last live screen brings the count to 0 and triggers
		// deconstructInstances; a screen created afterwards finds the count at 0 again.
		actCounter.decrementCount(activitykey);
		if (actCounter.getStackCount() == 0) {
			Log.e("Milan Base Activity", "Canceling Tasks and Destroying Instances!");
			milanapp.deconstructInstances();
		}
	}


	protected
	void showNoNetworkDialog(boolean canRetry, DialogResponseListener resListnr) {
		String NO_NETWORK_TITLE = MilanBaseActivity.this.getString(R.string.warning_title_no_network);
		String NO_NETWORK_MESSAGE = MilanBaseActivity.this.getString(R.string.app_name) + " " + MilanBaseActivity.this.getString(R.string.warning_message_no_network);

		// With a retry, the user gets Retry and Exit buttons through the non-cancelable
		// confirmation overload; without a retry, a single alert is shown.
		if (canRetry) {
			showConfirmationDialog(NO_NETWORK_TITLE, NO_NETWORK_MESSAGE, MilanBaseActivity.this.getString(R.string.menu_retry), MilanBaseActivity.this.getString(R.string.menu_exit),// "Retry","Exit"
				resListnr);
		} else {
			showAlert(NO_NETWORK_TITLE, NO_NETWORK_MESSAGE, resListnr);
		}
	}


	protected
	void showConfirmationDialog(String title, String message, String positivebutton, String negativebutton, final DialogResponseListener responseListener, DialogInterface.OnCancelListener onCancel) {
		try {
			// A null or empty positive label selects the factory overload without button texts, so
			// negativebutton is then ignored as well.
			if (positivebutton == null || "".equals(positivebutton)) {
				m_confirmDialog = CustomAlertDialog.initForConfirmation(MilanBaseActivity.this, title, message, responseListener);
			} else {
				m_confirmDialog = CustomAlertDialog.initForConfirmation(MilanBaseActivity.this, title, message, positivebutton, negativebutton, responseListener);
			}

			// Only a given cancel listener makes this dialog cancelable; without one, the
			// cancelable state is left as the factory set it.
			if (onCancel != null) {
				m_confirmDialog.setCancelable(true);
				m_confirmDialog.setOnCancelListener(onCancel);
				m_confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public
					boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						boolean returnValue = true;
						// Acts only on the release of a back press that was not canceled, calling
						// cancel so the cancel listener fires; returning false for other keys lets
						// the dialog handle them normally.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
							arg0.cancel();
						} else {
							returnValue = false;
						}
						return returnValue;
					};
				});
			}
			m_confirmDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) {
				Log.e("Show Loading Dialog ERROR", ex.getMessage());
			} else {
				Log.e("Show Loading Dialog ERROR", "Unknown See Stack Trace Above");
			}
		}
	}

	protected
	void showConfirmationDialog(String title, String message, String positivebutton, String negativebutton, final DialogResponseListener responseListener) {
		try {
			if (positivebutton == null || "".equals(positivebutton)) {
				m_confirmDialog = CustomAlertDialog.initForConfirmation(MilanBaseActivity.this, title, message, responseListener);
			} else {
				m_confirmDialog = CustomAlertDialog.initForConfirmation(MilanBaseActivity.this, title, message, positivebutton, negativebutton, responseListener);
			}
			// This overload takes no cancel listener, so the dialog is made non-cancelable and the
			// back key does not cancel it.
			m_confirmDialog.setCancelable(false);
			m_confirmDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) {
				Log.e("Show Loading Dialog ERROR", ex.getMessage());
			} else {
				Log.e("Show Loading Dialog ERROR", "Unknown See Stack Trace Above");
			}
		}
	}


	protected
	void showLoadingDialog(String title, String message, DialogInterface.OnCancelListener onCancel) {
		try {
			// A loading dialog still showing goes first, since the field keeps only the new one.
			dismissLoadingDialog();
			m_ProgressDialog = CustomAlertDialog.initForLoading(MilanBaseActivity.this, title, message);
			if (onCancel != null) {
				m_ProgressDialog.setCancelable(true);
				m_ProgressDialog.setOnCancelListener(onCancel);
				m_ProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public
					boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
						boolean returnValue = true;
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
							arg0.cancel();
						} else {
							returnValue = false;
						}
						return returnValue;
					};
				});
			}
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) {
				Log.e("Show Loading Dialog ERROR", ex.getMessage());
			} else {
				Log.e("Show Loading Dialog ERROR", "Unknown See Stack Trace Above");
			}
		}
	}


	protected
	void updateLoadingDialogMessage(String message) {
		// Does nothing when no loading dialog has been built yet or when it is no longer showing.
		if (m_ProgressDialog != null) {
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.setMessage(message);
			}
		}
	}


	protected
	void dismissLoadingDialog() {
		// Does nothing when there is no loading dialog or when it is already dismissed, so
		// showLoadingDialog and onDestroy can call it unconditionally.
		if (m_ProgressDialog != null) {
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
		}
	}


	protected
	void showAlert(String title, String message, DialogResponseListener response) {
		try {
			// Unlike the confirmation helpers, the alert is always made cancelable, and a released
			// back press cancels it.
			m_alertDialog = CustomAlertDialog.initForMessage(MilanBaseActivity.this, title, message, response);
			m_alertDialog.setCancelable(true);
			m_alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public
				boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					boolean returnValue = true;
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						arg0.cancel();
					} else {
						returnValue = false;
					}
					return returnValue;
				};
			});
			m_alertDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) {
				Log.e("Show Alert Dialog ERROR", ex.getMessage());
			} else {
				Log.e("Show Alert Dialog ERROR", "Unknown See Stack Trace Above");
			}
		}
	}
}
