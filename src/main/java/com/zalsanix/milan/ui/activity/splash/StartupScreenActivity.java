/*
 * Runs one of two flows, chosen in onCreate by the EDIT_PROMO_CODE extra. The launch flow goes
 * through start, then showPromoEntry when the uses_promo string is "true", then goOn. The edit
 * flow goes straight to showPromoEntry. The promo buttons and goOn read editPromoCode, so both
 * flows share one entry screen but end differently.
 */
package com.zalsanix.milan.ui.activity.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.taskrunners.MilanPromoLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.NetworkUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.CustomAlertDialog;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

/**
 * The launcher. Checks the network (retry or exit when offline), asks for a promo code when the
 * app uses promos, then starts the data load and opens the home screen. Started with
 * EDIT_PROMO_CODE it only shows the promo code entry and returns.
 */
public class StartupScreenActivity extends MilanGoogleTrackingActivity {
	/**
	 * Boolean extra: show only the promo code entry, then finish.
	 */
	public static final String	EDIT_PROMO_CODE	= "edit_promo_code";

	private boolean				editPromoCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_startup_screen);

		editPromoCode = getIntent().getBooleanExtra(EDIT_PROMO_CODE, false);
		if (editPromoCode) {
			showPromoEntry();
		} else {
			start();
		}
	}

	private void start() {
		if (!NetworkUtil.isOnline(this)) {
			// A positive answer calls start again, which checks the network again and may show
			// this dialog again. Any other answer closes the screen.
			showNoNetworkDialog(true, new DialogResponseListener() {
				@Override
				public void onDialogResponse(int responseCode) {
					if (responseCode == CustomAlertDialog.RESPONSE_POSITIVE) {
						start();
					} else {
						finish();
					}
				}
			});
		} else if (getString(R.string.uses_promo).contentEquals("true")) {
			showPromoEntry();
		} else {
			goOn();
		}
	}

	private void showPromoEntry() {
		// Swaps the startup layout for the promo entry layout within the same activity.
		setContentView(R.layout.milan_lib_ui_layout_promo_code);
		final EditText txtPromoCode = (EditText) findViewById(R.id.txt_promo_code);
		final ProgressBar pbPromoLoader = (ProgressBar) findViewById(R.id.pbPromoLoader);
		final Button btnSubmit = (Button) findViewById(R.id.btn_promo_submit);
		final Button btnSkip = (Button) findViewById(R.id.btn_promo_skip);

		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editPromoCode) {
					finish();
				} else {
					goOn();
				}
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons are disabled, so only one promo load runs and skip can't be pressed
				// during it.
				btnSubmit.setEnabled(false);
				btnSkip.setEnabled(false);
				// The code is trimmed before it is sent, and an empty field is still sent.
				new MilanPromoLoader(milanapp, new MilanTaskRunnerManager.LoadingDataListener() {
					@Override
					public void onProgressUpdate(String msg) {
					}

					@Override
					public void onPreExecute() {
						pbPromoLoader.setVisibility(View.VISIBLE);
					}

					@Override
					public void onPostExecute() {
						pbPromoLoader.setVisibility(View.GONE);
						// goOn runs once the load reports it is done.
						goOn();
					}
				}).execute(txtPromoCode.getText().toString().trim());
			}
		});
	}

	/**
	 * Starts the data load; from the launch, opens home before finishing so the app instances are
	 * kept (the home's onCreate counts itself before this screen's onDestroy).
	 */
	private void goOn() {
		// In the edit flow this reload is the only effect; the screen then closes without opening
		// home.
		milanapp.reloadData();
		if (!editPromoCode) {
			startActivity(new Intent(this, milanapp.getHomeActivityClass()));
		}
		finish();
	}
}
