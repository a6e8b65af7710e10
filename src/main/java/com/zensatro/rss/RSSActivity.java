/*
 * Hosts the RSS tab as one fragment container that shows either the feed list or one article.
 * Every fragment goes into R.id.rss_layout under the same tag, so onBackPressed, showRssList and
 * doAfterRefresh work out which view is up by looking that tag up and checking its type.
 * showRssWebView swaps an article in, back or goBack brings the list back, and back from the list
 * finishes the activity.
 */
package com.zensatro.rss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zensatro.AbstractCloseableFragmentActivity;
import com.zensatro.R;
import com.zensatro.TabActivity;
import com.zensatro.widget.ActionBar;

public class RSSActivity extends AbstractCloseableFragmentActivity {

	/**
	 * Shared tag for whatever fragment fills the container; a type check on the fragment found
	 * under it tells the list from an article.
	 */
	private static String RSS = "RSS";

	private ActionBar actionBar;

	private TabActivity parent;

	private boolean mHoldTransactions;
	private FragmentTransaction mPendingTransaction;

	private RssListFragment mRssList;

	private void attemptTransaction(FragmentTransaction transaction) {
        transaction.commit();
    }
	
	public void goBack(View button) {
		this.showRssList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.rss);
		// The activity must run inside a TabActivity, whose action bar and bubbles onResume
		// adjusts.
		this.parent = (TabActivity) this.getParent();
		this.actionBar = this.parent.getTabActionBar();
		this.mHoldTransactions = false;
		
		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		
		Fragment fragment = manager.findFragmentByTag(RSS);
		
		if (mPendingTransaction != null){
            mPendingTransaction.commit();
            mPendingTransaction = null;
        } else {
        	// Keeps mRssList pointing at a list fragment the system restored, rather than a second
        	// copy.
        	if(fragment instanceof RssListFragment)
        		mRssList = (RssListFragment) fragment;

        	else 
        		mRssList = new RssListFragment();
        }
		
		// A list or article restored under the tag stays; otherwise the list is placed there.
		// Replacing under the same tag keeps at most one RSS fragment in the container.
		if (fragment == null) {
			transaction.replace(R.id.rss_layout, mRssList, RSS);
			transaction.commit();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the tab comes forward: it marks the tab as current, empties the shared
		// action bar and hides both bubbles.
		TabActivity.CURRENT_TAB = TabActivity.BLOGS;
		this.actionBar.removeAllViews();
		this.parent.getBubble().setVisibility(View.GONE);
		this.parent.getLoginBubble().setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
	    //bug 19917 workaround
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    mHoldTransactions = true;
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed() {
		FragmentManager manager = this.getSupportFragmentManager();
			
		Fragment fragment = manager.findFragmentByTag(RSS);
		
		// A missing fragment or an article goes back to the list; only back from the list itself
		// closes the activity.
		if(fragment == null || !(fragment instanceof RssListFragment)) {
			this.showRssList();
		} else {
			this.finish();
		}
	}
	
	protected void showRssList() {
		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		
		Fragment fragment = manager.findFragmentByTag(RSS);
		
		RssListFragment rssFragment;
		// Reuses the tagged list when it is already shown; otherwise, such as after an article, a
		// new list is made, and its onCreateView fetches the feed again.
		if(fragment != null && fragment instanceof RssListFragment)
			rssFragment = (RssListFragment) fragment;
		else 
			rssFragment = new RssListFragment();
			
		transaction.replace(R.id.rss_layout, rssFragment, RSS);
		this.attemptTransaction(transaction);
	}
	
	protected void showRssWebView(String content) {
		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		
		// Each article gets a new fragment, and setContent runs before the commit so that
		// onCreateView has the HTML.
		RssWebviewFragment fragment = new RssWebviewFragment();
		fragment.setContent(content);
		transaction.replace(R.id.rss_layout, fragment, RSS);
		
		this.attemptTransaction(transaction);
	}
	
	@Override
	public void doAfterRefresh(Object object) {
		FragmentManager manager = this.getSupportFragmentManager();
		
		Fragment fragment = manager.findFragmentByTag(RSS);
						
		// Refresh only reaches a list that is shown; while an article is up, the call does
		// nothing.
		if(fragment != null && fragment instanceof RssListFragment) {
			RssListFragment rssFragment = (RssListFragment) fragment;
			rssFragment.refresh();
		} 
	}
}
