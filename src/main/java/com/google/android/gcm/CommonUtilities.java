package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Shared GCM constants and the helper used to broadcast messages to the UI.
 */
public final class CommonUtilities {

    public static final String TAG = "GCM";
	
    // give your server registration url here
    public static final String TEST_SERVER_URL = "http://www.push-registry.example"; 

    // Google project id
    public static final String TEST_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.zalsanix.android.gcm.DISPLAY_MESSAGE"; 

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Only receivers registered for DISPLAY_MESSAGE_ACTION get this, and they read the text
        // from the EXTRA_MESSAGE extra.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // The broadcast is sent without waiting, so the caller continues before any receiver has
        // shown the message.
        context.sendBroadcast(intent);
    }
    
}
