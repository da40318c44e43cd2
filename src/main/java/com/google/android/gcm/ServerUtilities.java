/*
 * Registers or unregisters the device for push alerts by posting a small XML device record to the
 * server's registration endpoint. register and unregister each build the record and the URL, then
 * pass both to post_alt, which runs them through RegisterXMLParser and returns its boolean result.
 * The device token in the query string comes from DeviceUtil.getUUID.
 */
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.RegisterXMLParser;
import com.zalsanix.milan.api.utils.DeviceUtil;

import java.io.IOException;

/**
 * Helper class used to register and unregister the device with the server.
 */
public final class ServerUtilities {

    /**
     * Register this account/device pair within the server.
     *
     */
    public static Boolean register(final Context context, final String regId, String host, String userName, String password, String campaign){
        Log.i(CommonUtilities.TAG, "registering device (regId = " + regId + ")");
        
        Boolean success = true;
        
        StringBuilder body = new StringBuilder();
        // Sends device type 2 and receive_alerts 1, with the GCM registration id as the
        // notification token.
        body.append( "<device><device_type>2</device_type><notification_token>");
        body.append(regId);
        body.append( "</notification_token><receive_alerts>1</receive_alerts></device>");
        try {
        	String str_post_url = String.format("%s/api/brand/devices/register.xml?cid=%s&device_token=%s", host, campaign, DeviceUtil.getUUID(context));
        	success = post_alt(str_post_url, userName, password, body.toString());
        } catch (Exception e) {
        	success = false;
            Log.e(CommonUtilities.TAG, "Error Registering Notifications on Server: " +  e.getMessage(), e);
        }
        return success;
    }
    
    public static Boolean unregister(final Context context, final String regId, String host, String userName, String password, String campaign) {    
    	
        Boolean success = true;
        
        StringBuilder body = new StringBuilder();
        body.append( "<device><device_type>2</device_type><notification_token>");
        // Uses the same endpoint as register, but leaves the token element empty and sets
        // receive_alerts to 0.
        body.append( "</notification_token><receive_alerts>0</receive_alerts></device>");
        try {
        	String str_post = String.format("%s/api/brand/devices/register.xml?cid=%s&device_token=%s", host, campaign, DeviceUtil.getUUID(context));
        	success = post_alt(str_post, userName, password, body.toString());
        } catch (Exception e) {
        	success = true;
            Log.e(CommonUtilities.TAG, "Error Un-Registering Notifications on Server: " +  e.getMessage(), e);
        }
        
        return success;
    }
    
    private static Boolean post_alt(String url, String username, String password, String body) throws IOException {
    	Boolean success = true;
        try {
        	// MilanApp.getInstance() is set only in MilanApp.onCreate, so this call needs the
        	// application to be created first.
        	RegisterXMLParser parser = new RegisterXMLParser(url, MilanApp.getInstance(), body);
        	success = parser.parse();
        } catch (Exception e) {
        	Log.e("GCM POST Error!!", e.getMessage());
        	// Catching every exception here means the declared IOException never reaches callers;
        	// any failure is returned as false.
        	success = false;
        }
        return success;
    }
}
