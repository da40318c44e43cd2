/*
 * A two-step coupon redeem dialog in which the user first types a code and then confirms.
 * isValidation records the step. On the input step, positive switches to confirmation, and
 * negative dismisses the dialog and reports BUTTON_NEGATIVE. On the confirmation step, positive
 * reports BUTTON_POSITIVE without dismissing, and negative returns to input. showLoading hides the
 * header, input and buttons behind a progress bar; turning it off restores whichever step was
 * active. Views are bound in onCreate, so getRedeemInput and showLoading need the dialog to have
 * been created first.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.ui.R;

public
class MilanRedeemDialog extends Dialog {

	/**
	 * Title used on both steps and restored when loading ends.
	 */
	private String					_title					= "Enter Redeem Code";
	/**
	 * Confirmation-step text, reapplied to the message view when loading ends.
	 */
	private String					_message_body			= "You are about to redeem this coupon. This will no longer be valid for use after exceeding the max times this coupon can be redeemed. \n\n Do you wish to proceed?";
	private ProgressBar				pb_dialog_loader;
	private TextView				tv_dialog_title;
	private TextView				tv_dialog_message;
	private EditText				tv_dialog_input;
	private Button					btn_dialog_positive;
	private Button					btn_dialog_negative;
	private RelativeLayout			ly_select_options;
	private LinearLayout			ly_dialog_header;
	private LinearLayout			ly_message_body;
	private View					v_dialog_divider;
	private ImageView				iv_dialog_overlay;

	/**
	 * False on the input step and true on the confirmation step; both button handlers and
	 * showLoading branch on it.
	 */
	Boolean							isValidation			= false;

	/**
	 * Mirrors the last value passed to showLoading.
	 */
	Boolean							isLoading				= false;

	DialogResponseListener			_responseListener;

	public
	MilanRedeemDialog(Context context, DialogResponseListener responseListener) {
		super(context, R.style.CustomDialogTheme);
		this._responseListener = responseListener;
		// Not cancelable, so the back key does not close the dialog.
		this.setCancelable(false);
	}


	public static
	MilanRedeemDialog init(Context context, DialogResponseListener response) {
		return new MilanRedeemDialog(context, response);
	}

	@Override
	protected
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redeemdialog);

		ly_dialog_header = (LinearLayout) findViewById(R.id.ly_dialog_header);

		tv_dialog_input = (EditText) findViewById(R.id.tv_dialog_input);

		tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
		tv_dialog_message = (TextView) findViewById(R.id.tv_dialog_message);
		ly_message_body = (LinearLayout) findViewById(R.id.ly_dialog_body);

		pb_dialog_loader = (ProgressBar) findViewById(R.id.pb_dialog_loader);

		ly_select_options = (RelativeLayout) findViewById(R.id.ly_select_options);

		btn_dialog_positive = (Button) findViewById(R.id.btn_dialog_positive);
		btn_dialog_negative = (Button) findViewById(R.id.btn_dialog_negative);

		v_dialog_divider = findViewById(R.id.v_dialog_divider);

		iv_dialog_overlay = (ImageView) findViewById(R.id.iv_dialog_overlay);

		// Always opens on the input step, after all views are bound and before the click handlers
		// are set.
		showRedeemInput();

		btn_dialog_positive.setOnClickListener(new View.OnClickListener() {
			public
			void onClick(View v) {
				// On the confirmation step the listener is expected to act and to close the
				// dialog, since this handler does not call dismiss.
				if (isValidation) {
					if (_responseListener != null) {
						_responseListener.onDialogResponse(DialogInterface.BUTTON_POSITIVE);
					}
				} else {
					showConfirmation();
				}
			}
		});
		btn_dialog_negative.setOnClickListener(new View.OnClickListener() {
			public
			void onClick(View v) {
				// Going back from confirmation keeps the typed code, because showRedeemInput only
				// toggles visibility and labels.
				if (isValidation) {
					showRedeemInput();
				} else {
					MilanRedeemDialog.this.dismiss();
					if (_responseListener != null) {
						// Cancel is reported as BUTTON_NEGATIVE through the same callback,
						// after dismissing.
						_responseListener.onDialogResponse(DialogInterface.BUTTON_NEGATIVE);
					}
				}
			}
		});
	}


	public
	String getRedeemInput() {
		// The field keeps its text while hidden, so the code typed on the input step is still
		// readable when BUTTON_POSITIVE arrives.
		return tv_dialog_input.getText().toString();
	}

	private
	void showRedeemInput() {
		isValidation = false;
		tv_dialog_input.setVisibility(View.VISIBLE);
		tv_dialog_message.setVisibility(View.GONE);
		tv_dialog_title.setText(_title);
		btn_dialog_negative.setText(R.string.cancel);
		btn_dialog_positive.setText(R.string.promo_btn_submit);
	}

	private
	void showConfirmation() {
		isValidation = true;
		tv_dialog_input.setVisibility(View.GONE);
		tv_dialog_message.setVisibility(View.VISIBLE);
		tv_dialog_message.setText(_message_body);
		btn_dialog_negative.setText(R.string.no);
		btn_dialog_positive.setText(R.string.yes);
	}

	public
	void showLoading(Boolean show) {
		if (show) {
			ly_dialog_header.setVisibility(View.GONE);
			tv_dialog_input.setVisibility(View.GONE);
			tv_dialog_message.setVisibility(View.VISIBLE);
			ly_select_options.setVisibility(View.GONE);
			tv_dialog_title.setText(R.string.progress_text_please_wait);
			tv_dialog_message.setText(R.string.progress_text_retrieving_data);
			pb_dialog_loader.setVisibility(View.VISIBLE);
			// Builds new params from the overlay's current size and stretches it from the header's
			// top to the body's bottom, since the button row is hidden while loading.
			RelativeLayout.LayoutParams new_iv_lp = new RelativeLayout.LayoutParams(iv_dialog_overlay.getLayoutParams());
			new_iv_lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ly_dialog_body);
			new_iv_lp.addRule(RelativeLayout.ALIGN_TOP, R.id.ly_dialog_header);
			iv_dialog_overlay.setLayoutParams(new_iv_lp);
		} else {
			ly_dialog_header.setVisibility(View.VISIBLE);
			ly_select_options.setVisibility(View.VISIBLE);
			tv_dialog_title.setText(_title);
			tv_dialog_message.setText(_message_body);
			pb_dialog_loader.setVisibility(View.GONE);

			RelativeLayout.LayoutParams new_iv_lp = new RelativeLayout.LayoutParams(iv_dialog_overlay.getLayoutParams());
			// After loading, the overlay is stretched again so that it reaches the bottom of the
			// restored button row.
			new_iv_lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ly_select_options);
			new_iv_lp.addRule(RelativeLayout.ALIGN_TOP, R.id.ly_dialog_header);
			iv_dialog_overlay.setLayoutParams(new_iv_lp);

			// Re-entering the step resets the title, input and message visibility, and the button
			// labels that loading overwrote.
			if (isValidation) {
				showConfirmation();
			} else {
				showRedeemInput();
			}
		}
		isLoading = show;
	}

}
