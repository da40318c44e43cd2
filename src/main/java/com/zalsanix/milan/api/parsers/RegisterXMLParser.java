/*
 * Sends the body as UTF-8 XML in an HTTP POST, with the app's username and password as
 * credentials, and reports whether the server accepted it. Any exception, from building the
 * request to reading the answer, gives false.
 */
package com.zalsanix.milan.api.parsers;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts the device XML body to the register URL; success is a 2xx answer.
 */
public class RegisterXMLParser extends BaseFeedParser {

	private static final String DBG_TAG = "Register XML Parser";

	private final String body;

	public RegisterXMLParser(String feedUrl, MilanApp app, String body) {
		super(feedUrl, app);
		this.body = body;
	}

	@Override
	public Boolean parse() {
		try {
			HttpPost httppost = new HttpPost(feedUrl);
			StringEntity se = new StringEntity(body, "UTF-8");
			se.setContentType("text/xml");
			httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
			httppost.setEntity(se);

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// The null host in AuthScope makes these credentials apply to any host, on any port,
			// whenever the server asks for authentication.
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(null, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(app.getMilanUserName(), app.getMilanPassword()));
			HttpResponse httpResponse = httpClient.execute(httppost);
			int status = httpResponse.getStatusLine().getStatusCode();
			// Reading the entity to a string consumes the answer body, which is only logged.
			Log.d(DBG_TAG, "Response: " + status + " " + EntityUtils.toString(httpResponse.getEntity()));
			// For example, 200 and 204 give true, while 302 and 500 give false.
			return status >= 200 && status < 300;
		} catch (Exception e) {
			Log.e(DBG_TAG, e.getMessage());
		}
		return false;
	}
}
