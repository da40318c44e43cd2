/*
 * Builds an initialize URL from the first string argument and "2", runs PromoProviderXmlParser on
 * it and ignores the parse result, so any effect of the load lies inside the parser. The listener
 * is notified before and after on the main thread.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.PromoProviderXmlParser;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

public class MilanPromoLoader extends AsyncTask<String, String, Void> {

	private MilanApp _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;
	
	public MilanPromoLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener){
		_app = app;
		_listener = listener;
	}
	
	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener){
		_listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(_listener != null)
			_listener.onPreExecute();
	}
	@Override
	protected Void doInBackground(String... params) {
		// Background priority plus one step more favorable, which is nice value 9.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		// At least one string argument is required; with none, params[0] throws
		// ArrayIndexOutOfBoundsException.
		String url = UrlUtil_Extended.composeInitializeUrl(_app, "2", params[0]);
		
		PromoProviderXmlParser promoParser = new PromoProviderXmlParser(url, _app);
		promoParser.parse();
				
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if(_listener != null)
			_listener.onProgressUpdate(values[0]);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs only if doInBackground returned normally and the task was not cancelled.
		if(_listener != null)
			_listener.onPostExecute();
	}
}
