/*
 * A ListView that is also the consumer ZensaTroClient fills with specials. setSpecials drops
 * expired entries, stores the rest in the specials array, and notifies the inner adapter, which
 * renders rows from that array just as getSpecial reads it for taps. When nothing is left to show,
 * it posts a message to the bubble view, worded by connectivity. The bubble must be set with
 * setBubbleView before data arrives, or those messages are skipped.
 */
package com.zensatro;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensatro.data.Special;
import com.zensatro.widget.BubbleView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of specials fed by ZensaTroClient. It shows only specials that were unexpired when they
 * were loaded.
 */
public class SpecialsListView extends ListView implements ZensaTroClient.SpecialsConsumer {

	private static final String TAG = "ZensaTro.SpecialsListView";
	private static final boolean DEBUG = false;
	
	private SpecialAdapter specialAdapter;
	
	/**
	 * Starts empty so the adapter reports zero rows before any load.
	 */
	Special[] specials = new Special[0];
	LayoutInflater inflater;
	ProgressBar spinner;
	BubbleView bubbleView;
	
	public SpecialsListView(Context context) {
		super(context);
		setupLayout(context);
	}

	public SpecialsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout(context);
	}

	public SpecialsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupLayout(context);
	}

	/**
	 * Shared by all three constructors so every inflation path gets the inflater and the adapter.
	 */
	private void setupLayout(Context context) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		spinner = new ProgressBar(context);
		spinner.setVisibility(ProgressBar.VISIBLE);
		specialAdapter = new SpecialAdapter();
		setAdapter(specialAdapter);
	}

	/**
	 * For example, 3 specials with 1 expired leave an array of 2. If all 3 are expired, the array
	 * becomes empty and the bubble appears. A null or empty input leaves the previous array in
	 * place and only shows the bubble.
	 */
	public void setSpecials(Special[] specials) {
		spinner.setVisibility(ProgressBar.INVISIBLE);
		if (specials != null && specials.length >= 1) {
	        List<Special> activeSpecials = new ArrayList<Special>();
	         
            for (Special s : specials) 
            {
            	if( !s.isExpired() )
            	activeSpecials.add(s);
            }
			this.specials = activeSpecials.toArray(new Special[0]);
			// The message appears only while this list is on screen, so a background tab doesn't
			// raise it.
			if (activeSpecials != null && activeSpecials.size() == 0 && bubbleView != null && this.isShown()) {
            	if (Application.isOnline()) {
            		bubbleView.setText(R.string.sorry_no_deals_today_please_check_back_again_soon);
            	} else {
            		bubbleView.setText(R.string.the_server_cannot_be_reached_please_make_sure_you_are_online_and_try_again);
            	}
				bubbleView.show();
			}
			
			// Makes the ListView call getCount again and redraw from the new array.
			specialAdapter.notifyDataSetChanged();
		} else {
			if (bubbleView != null && this.isShown()) {
            	if (Application.isOnline()) {
            		bubbleView.setText(R.string.sorry_no_deals_today_please_check_back_again_soon);
            	} else {
            		bubbleView.setText(R.string.the_server_cannot_be_reached_please_make_sure_you_are_online_and_try_again);
            	}
				bubbleView.show();
			}
		}
	}
	
	public void setBubbleView(BubbleView bubbleView) {
		this.bubbleView = bubbleView;
	}
	private class SpecialAdapter extends BaseAdapter {

		public int getCount() {
			return specials == null ? 0 : specials.length;
		}

		public Object getItem(int position) {
			return specials[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse the ViewHolder stored as their tag, which avoids finding the child
		 * views again for each row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			Special special;
			
			view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.special_list_item, null);

				viewHolder = new ViewHolder();
				viewHolder.name = (TextView)view.findViewById(R.id.special_name);
				viewHolder.expirationDate = (TextView)view.findViewById(R.id.special_expiration_date);
				
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}
			
			special = specials[position];
			viewHolder.name.setText(special.getName());
			viewHolder.expirationDate.setText(special.getExpirationString());
			// Expiry is checked again at bind time, so a special that expired after loading still
			// shows in red.
			if(special.isExpired())
				viewHolder.expirationDate.setTextColor(Color.RED);
			else
				viewHolder.expirationDate.setTextColor(Color.GREEN);
			return view;
		}

	}
    
    /**
     * No bounds check. Positions must come from the current array, as onItemClick's do.
     */
    public Special getSpecial(int pos){
    	return specials[pos];
    }
	
    static class ViewHolder {
    	TextView name;
    	TextView expirationDate;
    }
}
