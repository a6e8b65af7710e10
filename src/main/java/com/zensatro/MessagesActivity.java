/*
 * Shows the user's messages as a list inside a tab and, when one is tapped, slides in a detail
 * view for it, streaming any attached audio. onItemClick stores the tapped message in a field, and
 * the reply, delete, location and appointment handlers read it later, so they expect a message to
 * have been opened first. The action bar, the bubbles and the unread badge belong to the parent
 * TabActivity. onResume adds this screen's buttons to that shared bar according to login state,
 * and onPause removes them. showListBar and showMessageBar choose which buttons are visible to
 * match the flipper's current child.
 */
package com.zensatro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.zensatro.data.Location;
import com.zensatro.data.Message;
import com.zensatro.data.Response;
import com.zensatro.util.AnimatedViewFlipper;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

public class MessagesActivity extends AbstractLoginActivity implements AdapterView.OnItemClickListener {

	// message fields
	MessageListView messageListView;
	/**
	 * Child 0 holds the list and the next child holds the detail view; onResume treats any
	 * displayed child above 0 as the detail screen being open.
	 */
	AnimatedViewFlipper viewFlipper;
	MessageView messageDetailView;
	ActionBar actionBar;
	BubbleView loginBubbleView;
	BubbleView bubbleView;
	ImageButton composeButton;
	ImageButton deleteButton;
	ImageButton replyButton;
	Button loginButton;
	/**
	 * The delete confirmation is built once in onCreate and reused each time delete is tapped;
	 * only its yes button reaches reallyDelete.
	 */
	AlertDialog alert;
	
	// currently displayed message
    Message message;
	private static final String TAG = "ZensaTro.MessagesActivity";
	private static final boolean DEBUG = false;

	// streaming audio
	MediaPlayer mediaPlayer;
	/**
	 * True between a start and the next pause in audioClick; onItemClick sets it to false for each
	 * new audio message, so the first tap starts playback. mediaPlayer above is created for the
	 * first audio message, reused through reset for later ones and released in onDestroy.
	 */
	boolean playing;
	
	public void appointmentClick(View v) {
		// With alternative scheduling, the parent's "appointments" tab is shown. Otherwise the
		// create screen opens, with the message's customer as extras when there is one.
		if ( ZensaTroClient.useAlternativeScheduling() ){
			TabActivity tabActivity = (TabActivity) getParent();
			tabActivity.getTabHost().setCurrentTabByTag( "appointments" );
		}
	    else {
	    	Intent intent = new Intent(this, CreateAppointmentActivity.class);
		    Account customer = message.getCustomer();
		    if ( customer != null ){
			    Bundle bundle = customer.asBundle();
			    intent.putExtras(bundle);
		    }
		    intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
		    startActivity( intent );
	    }
	}
	
	/**
	 * Toggles playback. Stopping pauses and seeks to 1 ms instead of calling stop, which keeps the
	 * player prepared, so the next start needs no new prepare and plays from the beginning.
	 */
	public void audioClick(View v) {
		if ( playing ){
			mediaPlayer.pause();
			mediaPlayer.seekTo(1);
			messageDetailView.stopPlaying();
			playing = false;
		}
		else {
			mediaPlayer.start();
			messageDetailView.startPlaying();
			playing = true;
		}
	}

	public void compose(View v) {
		// Unauthenticated users go to login first, and that screen is started for a result with
		// REQUEST_CODE_LOGIN.
		if ( ! ZensaTroClient.isAuthenticated() ){
			Intent intent = new Intent(this, LoginLaunchActivity.class);
			intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
			startActivityForResult( intent, REQUEST_CODE_LOGIN );
		}
		else {
	        Intent intent = new Intent(this, EditMessageActivity.class);
	        intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
	        startActivity( intent );
		}
	}

	public void delete(View v) {
	    alert.show();
	}

	public void imageClick(View v) {
		messageDetailView.hideImage();
	}

	public void locationClick(View v) {
		Location location = message.getLocation();
		// With lat 40.5 and lng -73.2 this builds geo:0,0?q=40.5,-73.2; the query places the pin,
		// and ACTION_VIEW passes the URI to an app that handles geo URIs.
		Uri uri = Uri.parse("geo:0,0?q=" + location.getLatitude() + "," + location.getLongitude());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity( intent );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);
		
		// animation
		viewFlipper = (AnimatedViewFlipper) findViewById(R.id.message_flipper);

		// message
		LinearLayout messagesLayout = new LinearLayout(this);
		messagesLayout.setOrientation(LinearLayout.VERTICAL);

	    messageListView = (MessageListView) findViewById(R.id.message_list_view);
		messageListView.setOnItemClickListener( this );
		
		messageDetailView = (MessageView) findViewById(R.id.message_detail_view);

		// delete message?
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // setCancelable(false) stops back and outside taps from closing the dialog, so the user
	    // must choose yes, which deletes, or no.
	    builder.setMessage( R.string.are_you_sure_you_want_delete_this_message )
	           .setCancelable(false)
	           .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	               	reallyDelete();
	               }
	           })
	           .setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    alert = builder.create();

		// action bar
		TabActivity tabActivity = (TabActivity)getParent();
		// The action bar and bubbles come from the parent TabActivity and are shared with its
		// other tabs, which is why onResume and onPause add and remove this screen's buttons.
		actionBar = tabActivity.getTabActionBar();
		loginBubbleView = tabActivity.getLoginBubble();
		bubbleView = tabActivity.getBubble();
		messageListView.setBubbleView( bubbleView );
		
		// tell the message listview where its message counter is
		messageListView.setUnreadMessagesBadge( TabActivity.getUnreadMessagesBadge() );

		// action buttons
		LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The four buttons are inflated without a parent and kept in fields, so the same instances
		// can be added to and removed from the shared action bar on every resume and pause.
		loginButton = (Button)inflater.inflate( R.layout.login_button, null );
		deleteButton = (ImageButton)inflater.inflate( R.layout.delete_button, null );
		replyButton = (ImageButton)inflater.inflate( R.layout.reply_button, null );
		composeButton = (ImageButton)inflater.inflate( R.layout.compose_button, null );
	}

	// message has been clicked on
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// The chosen message goes into the field that reply, delete, locationClick and
		// appointmentClick read later.
		message = messageListView.getMessage( position );
		messageDetailView.setMessage( message );
				
		// audio streaming
		if ( message.hasAudio() ){
			// mediaPlayer
			if ( mediaPlayer == null ){
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
			}
			else {
				// reset returns a reused player to its idle state, the only state in which
				// setDataSource may be called again, and drops the previous message's stream.
				mediaPlayer.reset();
			}
			
			String audioUrl = ZensaTroClient.getResourceUrl( message.getAudio() );
						
			try {
				// Each failure here is only printed; the method still goes on to disable the
				// controls and call prepareAsync on the same player.
				mediaPlayer.setDataSource( audioUrl );
			}  catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// prevent ANR issue - prepare asynchronously
			messageDetailView.setEnabled( false );
			messageDetailView.setPlayingEnabled( false );
			// prepare() would block while the stream buffers, so prepareAsync() returns at once and
			// the player is only used on the UI thread: a reset() for the next message cancels a
			// prepare still running. onPrepared enables the view and its play button again; if
			// preparing fails, they stay disabled.
			mediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener(){
				public void onPrepared( MediaPlayer mp ){
					// the view should only be enabled after we are ready
					messageDetailView.setEnabled( true );
					messageDetailView.setPlayingEnabled( true );
				}
			});
			// Errors are handled here, so a failed prepare does not reach the completion listener
			// below, which would start the player.
			mediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener(){
				public boolean onError( MediaPlayer mp, int what, int extra ){
					return true;
				}
			});
			try {
				mediaPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
	
			// On completion audioClick runs with playing still true, so it takes the pause branch:
			// the player rewinds and the view leaves its playing state, ready for another tap.
			mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){
				public void onCompletion( MediaPlayer mp ) {
					audioClick( null );
				}
			});
			
			playing = false;
		}
			
		// The detail view is about to show, so delete and reply replace compose.
		showMessageBar();
		
		if ( ! message.getRead() ){
			message.setRead( true );
			
			// update top tab unread count
	        TextView badge = TabActivity.getUnreadMessagesBadge();
	        int unreadCount = 0;
	        try {
				// The new count comes from the badge text: "3" becomes 2. If the text does not
				// parse, for example when it is empty, unreadCount stays 0.
				unreadCount = Integer.parseInt( badge.getText().toString() ) - 1;
				badge.setText( "" + unreadCount );
			} catch (Exception e) {
			}
			
	        // The list row's icon changes to the open envelope, so the list shows the message as
	        // read without a reload.
	        message.getView().setImageResource( R.drawable.envelop_open );

			// A count of 0, reached from "1" or from unparseable text, clears and hides the badge
			// rather than showing 0.
			if ( unreadCount == 0 ) {
				badge.setText("");
				badge.setVisibility( View.GONE );
			}
		}
		
		// slide it in
		viewFlipper.showNext();
	}

	@Override
	public void onBackPressed(){
		// Back first closes the detail view and restores the list buttons; only from the list does
		// it finish the activity.
		if ( viewFlipper.getCurrentView() == messageDetailView ){
			// slide it away
			viewFlipper.showPrevious();
			showListBar();
		}
		else {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player holds native resources and the stream until it is released.
		if ( mediaPlayer != null ){
			mediaPlayer.release();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	    // This screen's buttons come out of the shared bar and both bubbles are hidden, so they do
	    // not stay on screen over the next tab.
	    actionBar.removeView( composeButton );
	    actionBar.removeView( deleteButton );
	    actionBar.removeView( replyButton );
	    actionBar.removeView( loginButton );
	    bubbleView.hide();
	    loginBubbleView.hide();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Emptying the shared bar first means only the buttons added below are shown.
		actionBar.removeAllViews();

        // current tab
        TabActivity.CURRENT_TAB = "messages";
		FlurryAgent.logEvent( "Message List" );

        // message buttons in action bar
        if (! ZensaTroClient.isAuthenticated() ){
		    // Logged-out users get only the login button and a bubble asking them to log in; the
		    // message buttons and the list request are skipped.
		    actionBar.addView( loginButton );
		    loginBubbleView.setText( R.string.please_login_to_send_private_messages );
		    loginBubbleView.show();
		}
        else {
		    loginBubbleView.hide();
		    actionBar.addView( composeButton );
		    actionBar.addView( deleteButton );
		    actionBar.addView( replyButton );
        	
        	// A detail view still open from before keeps the message buttons and is not refreshed;
        	// from the list, the buttons reset and messages are requested again for
        	// messageListView.
        	if (viewFlipper.getDisplayedChild() > 0) {
        		showMessageBar();
        	}
        	else {
        		showListBar();
				ZensaTroClient.requestMessages( messageListView );
        	}
        }
	}
	
	// flurry
	@Override
	public void onStart() {
	    super.onStart();
	    // The Flurry session is opened in onStart and ended in onStop, both with the application
	    // context, so the two calls stay paired.
	    FlurryAgent.onStartSession( getApplicationContext(), ZensaTroClient.FLURRY_ID );
	}

	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession( getApplicationContext() );
	}

	public void photoClick(View v) {
		// photoClick and imageClick form a pair: one shows the message's image in the detail view,
		// the other hides it again.
		messageDetailView.displayImage();
	}

	private void reallyDelete() {
		// A non-null Response counts as deleted: the flipper returns to the list, the list buttons
		// come back, messages are requested again and a short toast confirms. A null response
		// leaves the detail view open and shows a failure toast.
		ZensaTroClient.requestDeleteMessage(
				new ZensaTroClient.ResponseConsumer() {
					public void setResponse( Object response ) {
						Response r = (Response)response;
						
						if ( r != null ) {
							viewFlipper.showPrevious();
							showListBar();
							
							ZensaTroClient.requestMessages( messageListView );
							Toast.makeText(MessagesActivity.this, R.string.message_deleted, Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText( MessagesActivity.this, R.string.sorry_failed_to_delete, Toast.LENGTH_LONG).show();
						}
					}
				},
				message
		);
	}

	public void reply(View v) {
	     Intent intent = new Intent(this, EditMessageActivity.class);
		 intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
	     intent.putExtra("Subject", "RE: " + message.getSubject());
	     // For vendors the reply also carries the message's customer id under customer_id; other
	     // users send only the subject, prefixed with RE:.
	     if ( ZensaTroClient.isVendor() ) {
	    	 // the recipient to the original poster
	    	 int customerID = message.getCustomerId();
	    	 intent.putExtra( "customer_id", customerID );
	     }
	     // The flipper goes back to the list right after the editor starts, so returning lands on
	     // the list; onResume then sets the list buttons and refreshes.
	     startActivity(intent);
	     
	     // back to list
	     viewFlipper.showPrevious();
	}

	private void showListBar(){
	    composeButton.setVisibility( View.VISIBLE );
	    deleteButton.setVisibility( View.GONE );
	    replyButton.setVisibility( View.GONE );
	}

	private void showMessageBar(){
	    composeButton.setVisibility( View.GONE );
	    deleteButton.setVisibility( View.VISIBLE );
	    replyButton.setVisibility( View.VISIBLE );
	}

	@Override
	public void doAfterRefresh( Object result ) {
		// we should have messages
		if ( result != null ){
			try{
				messageListView.setMessages( (Message[])result );
			}
			catch (ClassCastException e) {
			}
		}
	}
}
