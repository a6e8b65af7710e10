/*
 * ListView whose rows come from a private adapter reading the messages array, which setMessages
 * replaces before asking the adapter to refresh. Each row is a recycled message_list_item whose
 * child views are cached in a ViewHolder tag. On delivery, an empty array shows an explanatory
 * bubble when one is attached and the list is on screen. A non-empty array updates the unread
 * badge, which must have been supplied through setUnreadMessagesBadge first, and a null array only
 * hides the spinner and refreshes to zero rows.
 */
package com.zensatro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensatro.data.Message;
import com.zensatro.widget.BubbleView;

/**
 * List of messages delivered by ZensaTroClient through setMessages; it also drives the unread
 * badge and the empty-list bubble.
 */
public class MessageListView 
	extends ListView
	implements ZensaTroClient.MessagesConsumer {
	
    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated.
     */
    static final class ViewHolder {
    	TextView subject;
    	TextView sender;
    	TextView date;
    	TextView body;
    	ImageView imgRead;
    }

	LayoutInflater inflater;
	private MessageAdapter messageAdapter;
	/**
	 * Starts empty instead of null so the adapter reports zero rows before any delivery.
	 */
	Message[] messages = new Message[0];
	ProgressBar spinner;
	TextView unreadMessagesBadge;
	BubbleView bubbleView;
	
	// From the View class
	public MessageListView(Context context) {
		super(context);
		setupLayout(context);
	}

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout(context);
	}

	public MessageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupLayout(context);
	}

	/**
	 * Shared by all three constructors so the adapter is attached however the view is built, in
	 * code or from XML.
	 */
	private void setupLayout(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		spinner = new ProgressBar(context);
		spinner.setVisibility(View.VISIBLE);
		messageAdapter = new MessageAdapter();
		setAdapter(messageAdapter);
	}
	
	private class MessageAdapter 
		extends BaseAdapter {

		@Override
		public int getCount() {
			// Null counts as zero rows, matching isEmpty below.
			return messages != null ? messages.length : 0;
		}

		@Override
		public Object getItem(int index) {
			return messages[index];
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			if (convertView == null) {
				// Inflated only when the list has no recycled row to reuse; otherwise the holder
				// stored in the tag is used.
				convertView = inflater.inflate(R.layout.message_list_item, null);

				viewHolder = new ViewHolder();
				viewHolder.subject = (TextView) convertView.findViewById(R.id.messageSubject);
				viewHolder.sender = (TextView) convertView.findViewById(R.id.sender);
				viewHolder.date = (TextView) convertView.findViewById(R.id.messageDate);
				viewHolder.body = (TextView) convertView.findViewById(R.id.messageBody);
				viewHolder.imgRead = (ImageView) convertView.findViewById(R.id.imgRead);

				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Message message = messages[position];
			// Every field is rewritten on each call, because a recycled row still shows the
			// previous message.
			if (!message.getRead()) {
		        viewHolder.imgRead.setImageResource(R.drawable.envelop_closed);				
			} else {
				viewHolder.imgRead.setImageResource(R.drawable.envelop_open);
			}
			viewHolder.subject.setText(message.getSubject());
			viewHolder.date.setText(message.getDate());
			viewHolder.body.setText(message.getBody());
			// Hands the row's read icon to the message on each bind, tying the message to
			// whichever row currently shows it.
			message.setView(viewHolder.imgRead);

			return convertView;

		}

		@Override
		public boolean isEmpty() {
			return messages == null || messages.length == 0;
		}
		
	}
	
	@Override
	public void setMessages(Message[] messages) {
        spinner.setVisibility(View.INVISIBLE);
		this.messages = messages;
		if (messages != null && messages.length == 0) {
		    // Skipped when no bubble was attached or the list is not shown, so nothing pops up off
		    // screen.
		    if (bubbleView != null && isShown()) {
    		    if (Application.isOnline()) {
    		    	bubbleView.setText(R.string.no_messages_drop_us_a_line_by_tapping_the_pen_button_in_the_upper_right);
    		    } else {
    		    	bubbleView.setText(R.string.the_server_cannot_be_reached_please_make_sure_you_are_online_and_try_again);
    		    }
    		    bubbleView.show();
		    }
		} else if (messages != null && messages.length > 0) {
			// Example: three messages with two unread show "2"; if all are read, the text is
			// cleared and the badge is removed from the layout.
			int unreadCount = 0;
			for (Message message : messages) {
				if (!message.getRead()) {
					unreadCount++;
				}
			}
			if (unreadCount > 0) {
			    unreadMessagesBadge.setText("" + unreadCount);
			    unreadMessagesBadge.setVisibility(View.VISIBLE);
			} else {
			    unreadMessagesBadge.setText("");
			    unreadMessagesBadge.setVisibility(View.GONE);
			}
		}
		// Runs for null, empty and filled arrays alike, so the rows always match the new array.
		messageAdapter.notifyDataSetChanged();
	}
	
	public void setBubbleView(BubbleView bubble) {
	    bubbleView = bubble;
	}
	
	public void setUnreadMessagesBadge(TextView tv) {
	    unreadMessagesBadge = tv;
	}

	public Message getMessage(int index) {
		// No bounds check: index must lie within the current array.
		return messages[index];
	}
}
