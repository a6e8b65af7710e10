/*
 * Shows the business's specials in a list and, when one is tapped, flips to a detail view for it;
 * back steps out of the popup, then the detail, then the activity. It borrows the action bar and
 * both bubble views from its parent TabActivity, so onCreate must run before onResume and onPause
 * use them. Each resume asks ZensaTroClient for specials with the list view as the consumer, and
 * doAfterRefresh can also feed results into the list. Login state decides whether the login button
 * and login bubble appear and whether redeem opens the popup or shows a toast.
 */
package com.zensatro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zensatro.data.Special;
import com.zensatro.util.AnimatedViewFlipper;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

public class SpecialsActivity extends AbstractLoginActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "ZensaTro.SpecialsActivity";
	private static final boolean DEBUG = false;

	AnimatedViewFlipper viewFlipper;
	SpecialsListView specialListView;
	SpecialView specialDetailView;
	Special special;
	BubbleView bubbleView;
	BubbleView loginBubbleView;
	ActionBar actionBar;

	Button loginButton;

	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.specials);

		// Set up the flipper.
		viewFlipper = (AnimatedViewFlipper)findViewById(R.id.special_flipper);
		
		LinearLayout parentLayout = new LinearLayout(this);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Set up the special listView.
		specialListView = (SpecialsListView)findViewById(R.id.special_list_view);
		// Taps go to onItemClick below, which fills the detail view and flips to it.
		specialListView.setOnItemClickListener(this);
		
		// Set up the special detail view.
		specialDetailView = (SpecialView)findViewById(R.id.special_detail_view);
		
		// The cast requires this activity to be hosted as a tab of TabActivity; it fails
		// otherwise.
		TabActivity parent = (TabActivity) getParent();
		actionBar = parent.getTabActionBar();

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent so it can be attached to and detached from the shared action
		// bar in onResume and onPause.
		loginButton = (Button) inflater.inflate(R.layout.login_button, null);
		
		bubbleView = parent.getBubble();
		loginBubbleView = parent.getLoginBubble();
		// Lets the list show its own message when no specials are available.
		specialListView.setBubbleView(bubbleView);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The adapter's item ids are positions, so position indexes straight into the list's
		// current specials array.
		special = specialListView.getSpecial(position);
		specialDetailView.setSpecial(special);
		// Relies on the detail view being the next child after the list in the flipper.
		viewFlipper.showNext();
	}

	@Override
	public void onBackPressed() {
		// From the detail view, a first press closes an open popup and a second flips back to the
		// list. From the list, the activity finishes.
		if (viewFlipper.getCurrentView() == specialDetailView) {
			if (specialDetailView.popupIsShowing()) {
				specialDetailView.hidePopup();
			} else { 
				viewFlipper.showPrevious();
			}
		} else {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The bubbles and action bar belong to the parent and are shared with other tabs, so they
		// are cleared when this tab leaves.
		bubbleView.hide();
		loginBubbleView.hide();
		actionBar.removeView(loginButton);
	}

	@Override
	public void onResume() {
		super.onResume();
		final TabActivity parent;

		// Clears buttons left by other tabs. It also detaches loginButton, which addView would
		// reject while it still had a parent.
		actionBar.removeAllViews();

		parent = (TabActivity) getParent();
		parent.getBubble().setVisibility(View.GONE);
		parent.getLoginBubble().setVisibility(View.GONE);
		// TabActivity reads this to reselect this tab after switching between its MORE and BACK
		// tab sets.
		TabActivity.CURRENT_TAB = TabActivity.DEALS;
		FlurryAgent.logEvent("Special List");


		if(!ZensaTroClient.isAuthenticated()){
			actionBar.addView(loginButton);
			loginBubbleView.setText(R.string.deals_will_be_listed_here_please_login_to_activate_coupons);
			loginBubbleView.show();
		} else{
			loginBubbleView.hide();
		}
		// Results arrive asynchronously through specialListView.setSpecials.
		ZensaTroClient.requestBusinessSpecials(specialListView);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}
	
    public void redeem(View view){
    	if(ZensaTroClient.isAuthenticated()){
    		specialDetailView.showPopup();
    	} else {
    		Toast.makeText(SpecialsActivity.this, R.string.please_register_or_login_to_enable_coupon, Toast.LENGTH_LONG).show();
    	}
    }
    
	@Override
	public void doAfterRefresh(Object results) {
		if (null == results) {
			return;
		}
		try {
			specialListView.setSpecials((Special[])results);
		} catch (ClassCastException e) {
			// The passed in object must be an array of
			// type Special in order to setSpecials
		}
	}

}
