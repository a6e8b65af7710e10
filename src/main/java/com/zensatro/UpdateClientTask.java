package com.zensatro;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs ZensaTroClient.updateClient off the UI thread and hands its result to the consumer.
 */
public class UpdateClientTask extends AsyncTask<String, Void, Object> {
	
	UpdatableInterface consumer;
	Context context;
	String actualTabTag;
	
	UpdateClientTask(Context context, UpdatableInterface consumer, String tag) {
		this.consumer = consumer;
		this.context = context;
		this.actualTabTag = tag;
	}
	
	@Override
	protected Object doInBackground(String... texts) {
		return ZensaTroClient.updateClient(actualTabTag);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread; consumer must be non-null.
		consumer.onRefreshCompleted(result);
	}

}
