/*
 * Makes the GCM broadcast receiver start com.google.android.gcm.GCMIntentService to handle each
 * incoming intent.
 */
package com.google.android.gcm;

import android.content.Context;

public class GCMBroadcastReceiverExtended extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.google.android.gcm.GCMIntentService";
    }
    
}
