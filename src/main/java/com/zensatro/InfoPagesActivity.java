/*
 * Shows the info pages inside a tab of a parent TabActivity, using one fragment slot
 * (info_pages_layout) that holds either the page list or a web view of one page's HTML, always
 * under the same tag. Every lookup goes through that tag, so the type of the fragment found
 * decides what happens: back either finishes or swaps the list back in, and a refresh reaches only
 * the list. The list calls showInfoPageWebView with a page's content, and the web view's back
 * button calls showInfoPagesList. onCreate must run before onResume, because it fetches the shared
 * action bar from the parent.
 */
package com.zensatro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zensatro.widget.ActionBar;

/**
 * The {@code InfoPagesActivity} handles display the list of info pages or actual 
 * web pages the user has selected.
 */
public class InfoPagesActivity extends AbstractCloseableFragmentActivity {
  /**
   * Tag for whichever fragment fills the slot; each show replaces the previous one under it, so a
   * lookup finds the one currently shown.
   */
  private static String INFO_PAGES = "INFO_PAGES";

  private ActionBar actionBar;
  private InfoPagesListActivity mInfoPageList;
  private FragmentTransaction mPendingTransaction;
  private TabActivity parent;
  private boolean mHoldTransactions;

  /**
   * commit only schedules the transaction on the main thread, so the swap takes effect after this
   * call returns.
   */
  private void attemptTransaction(FragmentTransaction transaction) {
    transaction.commit();
  }

  public void goBack(final View view) {
    showInfoPagesList();
  }

  @Override
  public void onBackPressed() {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final Fragment f = fragmentManager.findFragmentByTag(INFO_PAGES);
    // From the list, back leaves the activity; from a page, back returns to the list, so leaving a
    // page takes two presses.
    if (f != null && f instanceof InfoPagesListActivity) {
      finish();
    } else {
      showInfoPagesList();
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.info_pages);

    // Assumes this activity runs as a child of a TabActivity; the action bar and bubbles used
    // later all come from it.
    parent = (TabActivity) getParent();

    actionBar = parent.getTabActionBar();
    mHoldTransactions = false;
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    final Fragment f = fragmentManager.findFragmentByTag(INFO_PAGES);
    if (mPendingTransaction != null) {
      mPendingTransaction.commit();
      mPendingTransaction = null;
    } else if (f instanceof InfoPagesListActivity) {
      mInfoPageList = (InfoPagesListActivity) f;      
    } else {
      mInfoPageList = new InfoPagesListActivity();
    }

    // A list or page restored under the tag stays; otherwise the list is placed there.
    if (f == null) {
      fragmentTransaction.replace(R.id.info_pages_layout, mInfoPageList, INFO_PAGES);
      fragmentTransaction.commit();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Workaround for bug 19917: keep the saved state from being empty.
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    mHoldTransactions = true;
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Marks this tab as current; the parent's hint bubbles stay hidden because this tab shows no
    // hints.
    TabActivity.CURRENT_TAB = "info_pages";
    actionBar.removeAllViews();
    parent.getBubble().setVisibility(View.GONE);
    parent.getLoginBubble().setVisibility(View.GONE);
  }

  protected void showInfoPagesList() {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    final Fragment f = fragmentManager.findFragmentByTag(INFO_PAGES);
    InfoPagesListActivity infoPagesListFragment;
    // A list already in the slot is kept; a new list starts its own fetch of the pages when its
    // view is created.
    if (f != null && f instanceof InfoPagesListActivity) {
      infoPagesListFragment = (InfoPagesListActivity) f;
    } else {
      infoPagesListFragment = new InfoPagesListActivity();
    }
    fragmentTransaction.replace(R.id.info_pages_layout, infoPagesListFragment, INFO_PAGES);
    attemptTransaction(fragmentTransaction);
  }

  protected void showInfoPageWebView(String content) {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    final InfoPagesWebviewActivity infoPageFragment = new InfoPagesWebviewActivity();
    // Content is set before the commit so it is present when the fragment's onCreateView loads it
    // into the web view.
    infoPageFragment.setContent(content);
    fragmentTransaction.replace(R.id.info_pages_layout, infoPageFragment, INFO_PAGES);
    attemptTransaction(fragmentTransaction);
  }

  @Override
  public void doAfterRefresh(Object object) {  
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final Fragment f = fragmentManager.findFragmentByTag(INFO_PAGES);
    // The refresh result is ignored; only a list that is showing reloads, by starting a new fetch,
    // and a page view is left alone.
    if (f != null && f instanceof InfoPagesListActivity) {    
      final InfoPagesListActivity listActivity = (InfoPagesListActivity)f;
      listActivity.refresh();
    }
  }
}
