/*
 * Builds the app's dialogs from one of two layouts through static factories. The private
 * constructor only stores the layout, texts and listener. onCreate inflates the layout, finds the
 * views and wires the buttons. setMessage works both before and after onCreate: it always stores
 * the text and updates the view only once the view exists.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.ui.R;

/**
 * The app's dialogs in three forms: a confirmation with two buttons, a message with one button,
 * and a loading spinner with a message. A button dismisses the dialog, then reports
 * RESPONSE_POSITIVE (1111) or RESPONSE_NEGATIVE (3333) to the listener, which may be null.
 */
public class CustomAlertDialog extends Dialog {
	public static final int			RESPONSE_POSITIVE	= 1111;
	public static final int			RESPONSE_NEGATIVE	= 3333;

	/**
	 * Picks the content view and also which branch of onCreate runs. Only the loading layout skips
	 * the title and the buttons.
	 */
	private int						layoutId;
	private String					title;
	private String					message;
	private String					positiveLabel;
	private String					negativeLabel;
	private DialogResponseListener	responseListener;
	/**
	 * Stays null until onCreate finds it, so setMessage calls made before the dialog is shown only
	 * store the text.
	 */
	private TextView				tvMessage;

	private CustomAlertDialog(MilanBaseActivity activity, int layoutId, String title, String message, String positiveLabel, String negativeLabel, DialogResponseListener responseListener) {
		super(activity, R.style.CustomDialogTheme);
		this.layoutId = layoutId;
		this.title = title;
		this.message = message;
		this.positiveLabel = positiveLabel;
		this.negativeLabel = negativeLabel;
		this.responseListener = responseListener;
	}

	/**
	 * Yes/No confirmation.
	 */
	public static CustomAlertDialog initForConfirmation(MilanBaseActivity activity, String title, String message, DialogResponseListener responseListener) {
		// The default labels come from the app's yes/no strings, so they follow the device
		// language.
		return initForConfirmation(activity, title, message, activity.getString(R.string.yes), activity.getString(R.string.no), responseListener);
	}

	public static CustomAlertDialog initForConfirmation(MilanBaseActivity activity, String title, String message, String positiveButton, String negativeButton, DialogResponseListener responseListener) {
		return new CustomAlertDialog(activity, R.layout.alertdialog, title, message, positiveButton, negativeButton, responseListener);
	}

	/**
	 * Message with a single OK button.
	 */
	public static CustomAlertDialog initForMessage(MilanBaseActivity activity, String title, String message, DialogResponseListener responseListener) {
		// A null negative label makes onCreate hide the second button, which leaves a single OK
		// button.
		return new CustomAlertDialog(activity, R.layout.alertdialog, title, message, activity.getString(android.R.string.ok), null, responseListener);
	}

	public static CustomAlertDialog initForLoading(MilanBaseActivity activity, String title, String message) {
		// No labels and no listener, because the loading layout has no buttons and so never
		// reports a response.
		return new CustomAlertDialog(activity, R.layout.loadingdialog, title, message, null, null, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);

		// The loading layout uses a different message view id (lbl_message) and has no title or
		// buttons to look up.
		if (layoutId == R.layout.loadingdialog) {
			tvMessage = (TextView) findViewById(R.id.lbl_message);
		} else {
			TextView tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
			tvTitle.setText(title);
			// Both a null and an empty title hide the title row instead of leaving a blank gap.
			tvTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
			tvMessage = (TextView) findViewById(R.id.tv_dialog_message);

			Button btnPositive = (Button) findViewById(R.id.btn_dialog_positive);
			btnPositive.setText(positiveLabel);
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					respond(RESPONSE_POSITIVE);
				}
			});
			Button btnNegative = (Button) findViewById(R.id.btn_dialog_negative);
			// When the label is null the button gets no click listener, so RESPONSE_NEGATIVE can
			// only come from a dialog built with two labels.
			if (negativeLabel == null) {
				btnNegative.setVisibility(View.GONE);
			} else {
				btnNegative.setText(negativeLabel);
				btnNegative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						respond(RESPONSE_NEGATIVE);
					}
				});
			}
		}
		// Applies the stored message now that tvMessage exists. This is how a message passed to a
		// factory, or set before show(), reaches the screen.
		setMessage(message);
	}

	private void respond(int responseCode) {
		// The dialog is already dismissed when the listener runs. With a null listener a click
		// only closes the dialog.
		dismiss();
		if (responseListener != null) {
			responseListener.onDialogResponse(responseCode);
		}
	}

	/**
	 * A null or empty message hides the message view. Later calls, for example on a shown loading
	 * dialog, replace the text in place.
	 */
	public void setMessage(String message) {
		this.message = message;
		if (tvMessage != null) {
			tvMessage.setText(message);
			tvMessage.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}
}
