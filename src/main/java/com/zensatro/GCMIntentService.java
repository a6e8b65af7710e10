/*
 * Receives GCM callbacks. On registration it asks ZensaTroClient to send the registration to the
 * server. A push is classified by which id extra it carries, and that id is parsed to an int. It
 * then posts a notification that opens LaunchActivity with the id. Every notification uses id 0,
 * so each new push replaces the one shown before.
 */
package com.zensatro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService
{
	private static final String TAG = "GCMIntentService";
	
    /**
     * Push type codes; identifyMessageType returns 0 for a push it does not recognise.
     */
    public static final byte APPOINTMENT = 1;
    public static final byte MESSAGE = 2;

   	public GCMIntentService()
   	{
   		// The sender id is read from resources through Application's static accessor, so those
   		// resources must be available when the system builds this service.
   		super(Application.getStaticResources().getString(R.string.GCM_SENDER_ID));
   	}
   	
   	
   	@Override
   	protected void onRegistered(Context ctx, String registrationId)
   	{
   		Log.i(TAG, ("Device registered: regId = " + registrationId));
   		// The registrationId argument is only logged here and is not passed on.
   		ZensaTroClient.sendGCMRegisterId();
   	}
   	
   	@Override
   	protected void onUnregistered(Context context, String registrationId)
   	{
   		Log.i(TAG, "unregistered = " + registrationId);
   	}



   	/**
   	 * Called when a message is received from the server.
   	 */
    @Override
    protected void onMessage(Context context, Intent intent)
   	{
    	Log.i(TAG, "new message= " + intent.getStringExtra("message"));
    	// If a push carries both ids, APPOINTMENT wins because it is checked first.
    	byte messageType = identifyMessageType(intent);
    	int id = 0;
    	if(messageType == MESSAGE){
    		String str = intent.getStringExtra("MessageID");
    		// A missing id becomes 0, which generateNotification treats as no id. Integer.parseInt
    		// throws on a non-numeric string, and that exception is not caught here.
    		id = str != null ? Integer.parseInt(str) : 0;	
    	}
    	else if(messageType == APPOINTMENT){
    		String str = intent.getStringExtra("AppointmentID");
    		id = str != null ? Integer.parseInt(str) : 0;	
    	}
    	else{
    		id = 0;
    	}
    	
   			generateNotification(context, intent.getStringExtra("message"), messageType, id);
    }
   	
      	
   	@Override
   	protected void onError(Context context, String errorId)
   	{
   		Log.e(TAG, "Received error: " + errorId);
   	}
   	
   	@Override
   	protected boolean onRecoverableError(Context context, String errorId)
   	{
   		return super.onRecoverableError(context, errorId);
   	}
   	
	private static void generateNotification(Context context, String message, int messageType, int id) {
        int icon = R.drawable.icon;
        CharSequence tickerText = message;
        long when = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent =new Intent(context, LaunchActivity.class);
        if(messageType == APPOINTMENT){
        	// Only a positive id is put on the intent, so LaunchActivity gets no id extra for 0.
        	if(id > 0){
        		notificationIntent.putExtra("AppointmentID", id);
        	}
        }
        else if(messageType == MESSAGE){
        	if(id > 0){
        		notificationIntent.putExtra("MessageID", id);
        	}
        }
        // With CLEAR_TOP and SINGLE_TOP, a LaunchActivity already at the top of the task receives
        // the intent through onNewIntent instead of being created again.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The one PendingIntent with request code 0 takes this push's extras, as the
        // notification it belongs to replaces the previous one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification(icon, tickerText, when);

        notification.setLatestEventInfo(context, context.getString(R.string.app_name),
                message, contentIntent);       
        
        // The notification is removed when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //Vibrate by default
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        
        //Add sound by default
        notification.defaults |= Notification.DEFAULT_SOUND;

        // The fixed id 0 replaces any notification from this app still showing.
        notificationManager.notify(0, notification);
    }   
	
	/**
	 * Each lookup is wrapped in a try, so missing extras or a missing key make that check fail
	 * without an error. A value whose string form is empty does not count.
	 */
	public static byte identifyMessageType(Intent intent) {

        Bundle bundle = intent.getExtras();

        //check the data portion of the intent
        try {
            if (!bundle.get("AppointmentID").toString().equals("")) {
               return APPOINTMENT;
            } 
        } catch (Exception ex) { }

        try {
            if (!bundle.get("MessageID").toString().equals("")) {
                return MESSAGE;
            }
        } catch (Exception ex) { }
        //this isn't a message we know how to handle
        return 0;
    }
}
