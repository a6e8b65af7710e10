/*
 * Gets the ZensaTroClient off the UI thread while keeping the splash up for at least SPLASH_TIME,
 * then hands the client to the LaunchConsumer in onPostExecute on the UI thread.
 */
package com.zensatro;

import android.content.Context;
import android.os.AsyncTask;

public class ClientTask extends AsyncTask<String, Void, ZensaTroClient> {

    private static final long SPLASH_TIME = 1500l;
    ZensaTroClient.LaunchConsumer consumer;
    Context context;
    
    ClientTask(Context context, ZensaTroClient.LaunchConsumer consumer) {
        this.consumer = consumer;
        this.context = context;
    }
    
    @Override
    protected ZensaTroClient doInBackground(String... params) {
       long startTime = System.currentTimeMillis();
       long endTime = startTime + SPLASH_TIME;
       // If this takes 400 ms the task sleeps the remaining 1100 ms; past 1500 ms it returns at
       // once.
       ZensaTroClient result = ZensaTroClient.getClient();
       // Only wait for whatever is left of the splash time
       long sleepTime = endTime - System.currentTimeMillis();
       if ( sleepTime > 0 ) {
           try {
              Thread.sleep(sleepTime);
           } catch (InterruptedException e) {
              // An interruption only ends the wait early; the client is still returned.
              e.printStackTrace();
           }
       }
       return result;
    }

    @Override
    protected void onPostExecute(ZensaTroClient result) {
        consumer.launchComplete(result);
    }

}
