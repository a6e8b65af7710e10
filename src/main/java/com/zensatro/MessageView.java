/*
 * Detail panel for a single message: setMessage fills the text fields and rebuilds the attachment
 * strip, and image callbacks from ZensaTroClient fill the thumbnails as they arrive. A main photo
 * goes into the fixed photoView, is kept in image, and can be enlarged through displayImage. Extra
 * photos and video thumbnails are created per message, tracked in attachments and removed again on
 * the next setMessage. Tapping a photo thumbnail enlarges it in the overlay that hideImage closes,
 * tapping a video opens an external player, and startPlaying, stopPlaying and setPlayingEnabled
 * only change the audio button.
 */
package com.zensatro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.data.Message;
import com.zensatro.data.Video;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageView extends RelativeLayout {

	private static final String TAG = "ZensaTro.MessageView";
	private static final boolean DEBUG = false;
	
    TextView subject;
    TextView sender;
    TextView date;
    TextView body;
    LinearLayout attachmentsView;
    ImageView photoView;    
    ImageView locationView;
    ImageButton playButton;
    /**
     * The last main photo received; displayImage shows it, and setMessage's callback recycles it
     * when a newer one replaces it.
     */
    Bitmap image;
    View imageOverlay;
    ImageView imageZoom;
    
    /**
     * Views added at runtime for extra photos and videos, so setMessage can remove exactly these
     * and leave the layout's fixed children in place.
     */
    ArrayList<ImageView> attachments = new ArrayList<ImageView>();
    /**
     * Kept for the video click handler, which starts the player activity from this context.
     */
    private Context context;

    MessageView(Context context) {
    	super(context);
    	setupLayout(context);
    }

    public MessageView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	setupLayout(context);
    }

    public MessageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	setupLayout(context);
    }
    
    public void displayImage() {
        // Shows the main photo only; the extra photo thumbnails open the overlay through their own
        // click handler.
        imageZoom.setImageBitmap(image);
        imageOverlay.setVisibility(View.VISIBLE);
    }
    
    public void hideImage() {
        imageOverlay.setVisibility(View.GONE);
    }
    
    void setMessage(Message message) {
        // Closes any enlarged image left over from the previous message.
        imageOverlay.setVisibility(View.GONE);
        subject.setText(message.getSubject());
        String senderText = message.getSender();
        if (senderText == null) {
            sender.setVisibility(View.GONE);
        } else {
            sender.setVisibility(View.VISIBLE);
            sender.setText(message.getSender());
        }
        date.setText(message.getDate());
        body.setText(message.getBody());
        // Removal goes through the iterator so the list and the strip shrink together without a
        // concurrent-modification error.
        Iterator<ImageView> it = attachments.iterator();
        while (it.hasNext()) {
        	ImageView iv = it.next();
        	attachmentsView.removeView(iv);
        	it.remove();
        }
        
        // With none of the five attachment kinds the whole strip is hidden, and the fixed photo,
        // location and audio views keep whatever state they had.
        if (message.hasPhoto() || message.hasPhotos() || message.hasLocation() || message.hasAudio() || message.hasVideos()) {
            attachmentsView.setVisibility(View.VISIBLE);
	        if (message.hasPhoto()) {
	            photoView.setImageResource(R.drawable.round_rect);
	            photoView.setVisibility(View.VISIBLE);
	            String url = message.getPhoto();
	            url = ZensaTroClient.getResourceUrl(url);
				ZensaTroClient.requestImage(new ZensaTroClient.BitmapConsumer() {
	                public void setBitmap(Bitmap newImage) {
	                    // Recycling frees the previous bitmap's pixels before the reference is
	                    // replaced; photoView then switches to the new bitmap.
	                    if (image != null) {
	                        image.recycle();
	                    }
	                    image = newImage;
	                    photoView.setImageBitmap(newImage);
	                }
	            }, url);
	        } else {
	            photoView.setVisibility(View.GONE);
	        }

	        if (message.hasPhotos()) {
	        	String [] photos = message.getPhotos();
	        	// A fixed 200 by 200 pixel box per thumbnail, which the CENTER_CROP scale type
	        	// fills.
	        	LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(200, 200);
	        	
	        	for (String photo : photos) {
	        		ImageView iv = new ImageView(getContext());
	        		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    	        iv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
                            ImageView iView = (ImageView) v;
                            // Takes whatever the thumbnail shows at tap time, so before its
                            // download completes the overlay may show nothing.
                            Drawable image = iView.getDrawable();
                            
                            imageZoom.setImageDrawable(image);
                            imageOverlay.setVisibility(View.VISIBLE);
						}
	    	        });
	    	        // Inserted at index 0, so each new thumbnail goes in front: photos A then B
	    	        // show as B, A, and videos added afterwards come before all photos.
	    	        attachmentsView.addView(iv, 0, imageLayout);
	    	        attachments.add(iv);
	    			String url = ZensaTroClient.getResourceUrl(photo);
	    			ZensaTroClient.requestImage(new PhotoPopper(iv), url);
	        	}
	        }
	        
	        if (message.hasVideos()) {
	        	Video [] videos = message.getVideos();
	        	LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(200, 200);
	        	for (Video video : videos) {
	        		ImageView iv = new ImageView(getContext());
	        		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        		// Final so the click handler can capture it; the URL is resolved once per
	        		// video when the message is set.
	        		final String videoURL = ZensaTroClient.getResourceUrl(video.getVideoPath());
 	    	        iv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent videoIntent = new Intent(Intent.ACTION_VIEW);
							videoIntent.setDataAndType(Uri.parse(videoURL), "video/*");
							context.startActivity(videoIntent);
						}
	    	        });
	        	    attachmentsView.addView(iv, 0, imageLayout);
        	        attachments.add(iv);
        			String url = ZensaTroClient.getResourceUrl(video.getThumbPath());
        			ZensaTroClient.requestImage(new PhotoPopper(iv), url);
	        	}
	        }
	        
	        if (message.hasLocation()) {
	            locationView.setImageResource(R.drawable.round_rect);
	            locationView.setVisibility(View.VISIBLE);
	            // The location image URL is used as given, unlike photo paths, which pass through
	            // getResourceUrl first.
	            String url = message.getLocation().getDrawableURL();
				ZensaTroClient.requestImage(new ZensaTroClient.BitmapConsumer() {
	                public void setBitmap(Bitmap map) {
	                    locationView.setImageBitmap(map);
	                }
	            }, url);
	        } else {
	            locationView.setVisibility(View.GONE);
	        }
	        
	        if (message.hasAudio()) {
	            // Only visibility is set here; the icon is swapped by startPlaying and
	            // stopPlaying.
	            playButton.setVisibility(View.VISIBLE);
	        } else {
	            playButton.setVisibility(View.GONE);
	        }
        } else {
            attachmentsView.setVisibility(View.GONE);
        }
        
    }

	public void setPlayingEnabled(boolean enable) {
	    playButton.setEnabled(enable);
	}
	
    private void setupLayout(Context context) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.message_view, this);
    	this.context = context;
        subject = (TextView)findViewById(R.id.messageSubject);
        sender = (TextView)findViewById(R.id.sender);
        date = (TextView)findViewById(R.id.messageDate);
        body = (TextView)findViewById(R.id.messageBody);
        attachmentsView = (LinearLayout)findViewById(R.id.attachments);
        photoView = (ImageView)findViewById(R.id.photo);
        locationView = (ImageView)findViewById(R.id.location);
        playButton = (ImageButton)findViewById(R.id.audio);
        imageOverlay = findViewById(R.id.image_overlay);
        imageZoom = (ImageView)findViewById(R.id.image_zoom);
        // The appointment button is hidden once at construction, not per message.
        if (!ZensaTroClient.hasAppointments()) {
            View v = findViewById(R.id.appointment_button);
            v.setVisibility(View.GONE);
        }
    }

    public void startPlaying() {
        playButton.setImageResource(R.drawable.stop_button_icon);
    }

    public void stopPlaying() {
        playButton.setImageResource(R.drawable.play_button_icon);
    }

    /**
     * Delivers a downloaded bitmap into the one thumbnail it was created for, so each request
     * fills its own view.
     */
    private class PhotoPopper implements ZensaTroClient.BitmapConsumer {
    	
    	ImageView target;
    	
    	PhotoPopper(ImageView target) {
    		this.target = target;
    	}

		@Override
		public void setBitmap(Bitmap bitmap) {
			target.setImageBitmap(bitmap);
		}
    }
    
}
