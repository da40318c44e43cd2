/*
 * Callback through which a dialog hands back the button it was closed with, as a single int whose
 * meaning depends on the dialog.
 */
package com.zalsanix.milan.api.interfaces;

/**
 * Receives the button a dialog was closed with. CustomAlertDialog reports 1111 for the positive
 * (retry/OK) button and 3333 for the negative (cancel) one; MilanRedeemDialog reports
 * DialogInterface.BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE (-2).
 */
public interface DialogResponseListener {
	void onDialogResponse(int responseCode);
}
