/*
 * Runs a one-off send when the activity starts. It relaxes StrictMode, fetches the shared client
 * and authenticates. It then builds a message with a subject, a body and an audio file path,
 * requests that it be sent, and logs the reply through a callback.
 */
package com.zensatro;

import android.app.Activity;
import android.os.StrictMode;
import android.util.Log;

import com.zensatro.data.Message;
import com.google.gson.GsonBuilder;

public class TestActivity extends Activity {

	private static final boolean FILE = false;
	private static final int BUSINESS_ID = 1;
	private static final int CUSTOMER_ID = 1;
	private static final String TAG = "ZensaTro.TestActivity";

	ZensaTroClient client;
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Hello TestActivity!");

		Log.d(TAG, "Hello StrictMode");
		// Disk and network access on the main thread are allowed and only logged, since the calls
		// below run on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		                                 .permitDiskReads()
		                                 .permitDiskWrites()
		                                 .permitNetwork()
		                                 .penaltyLog()
		                                 .build());

		client = ZensaTroClient.getClient();
 		new GsonBuilder().create();
		getAssets();
			/* Authenticate */
			client.authenticate("vendor@example.com", "password");

 			Message messageToSend = new Message();
 			messageToSend.setSubject("This is a subject.");
 			messageToSend.setBody("This is the body of the message.");
 			messageToSend.setAudio("/mnt/sdcard/boop.m4a");

			// The last argument, Integer.MIN_VALUE, equals Account.EVERYONE; the callback casts
			// whatever it receives to Message.
			ZensaTroClient.requestSendMessage(new ZensaTroClient.ResponseConsumer() {
			@Override
			public void setResponse(Object response) {
				Message mr = (Message)response;
				Log.d(TAG, "sent message : "+mr);
			}}, messageToSend, Integer.MIN_VALUE);
		}
	
	
	private void log(Message[] messages) {
		Log.d(TAG, messages.length+" messages found.");
		// An empty array logs only the count.
		if (messages.length == 0) return;
		int count = 1;
		for (Message message : messages) {
			Log.d(TAG, count+".");
			Log.d(TAG, message.toString());
			count++;
		}
	}
		
}
