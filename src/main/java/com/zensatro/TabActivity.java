package com.zensatro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.ApplicationDescription;
import com.zensatro.data.Message;
import com.zensatro.rss.RSSActivity;
import com.zensatro.util.StringsUtils;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.valvador.ValvadorClient;
import com.valvador.data.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab host with two alternating sets of tab indicators. The first holds up to four tabs plus MORE;
 * the overflow holds BACK plus the remaining tabs. Every tab stays in the TabHost, and only
 * visibility changes.
 */
public final class TabActivity extends android.app.TabActivity implements TabHost.OnTabChangeListener {
	public static final String HOME = "home";
	public static final String APPOINTMENTS = "appointments";
	public static final String INVOICES = "invoices";
	public static final String DEALS = "deals";
	public static final String MESSAGES = "messages";
	public static final String PHOTOS = "photo_gallery";
	public static final String BLOGS = "blogs";
	private static final String INFO_PAGES = "info_pages";
	public static final String CURRENT_TAB_KEY = "current_tab";
	private static final String MORE = "more";
	private static final String BACK = "back";
	private static final String TAG = TabActivity.class.getCanonicalName();
	private static final boolean DEBUG = false;
	
	/**
	 * Written by the tab activities. changeSetOfTabs reselects it after a set switch.
	 */
	public static String CURRENT_TAB = HOME;
	private final List<View> firstSet = new ArrayList<View>();
	private final List<View> allTabs = new ArrayList<View>();
	private final List<View> secondSet = new ArrayList<View>();
	private final List<String> firstSetNames = new ArrayList<String>();
	private final List<String> secondSetNames = new ArrayList<String>();
	private TabHost tabHost;
	private ApplicationDescription applicationDescription;
	private BubbleView bubble;
	private BubbleView loginBubble;
	// widget that displays the shortcuts (not in all views)
	private ActionBar actionBar;
	
	/**
	 * Set from the MESSAGES tab view; stays null if there is no such tab.
	 */
	private static TextView unreadMessagesBadge;

	public static TextView getUnreadMessagesBadge() {
		return unreadMessagesBadge;
	}
	
	public void addFirstSetOfTabs() {
		// We overflow...
		// we need to alternate between two sets of tabs
		// first set has (4 or less + MORE button)
		// second set has (1 or more + BACK button)

		// display all of the tabs in the first set
		for(View t : secondSet){
			// The second set is hidden before the first is shown. A view held in both lists
			// therefore ends up visible.
			t.setVisibility(View.GONE);
		}
		for(View t : firstSet){
			t.setVisibility(View.VISIBLE);
		}
	}

	public void addSecondSetOfTabs() {
		// We overflow...
		// we need to alternate between two sets of tabs
		// first set has (4 or less + MORE button)
		// second set has (1 or more + BACK button)

		// display all of the tabs in the second set
		for(View t : secondSet){
			t.setVisibility(View.VISIBLE);
		}
		for(View t : firstSet){
			t.setVisibility(View.GONE);
		}
	}

	/**
	 * Every tag must have an entry in ZensaTroClient.TAB_LABELS, or this throws. Placement
	 * depends on call order: with tags H,A,I,D,M,P the first set becomes H,A,I,D,MORE and the
	 * second BACK,M,P.
	 */
	private void addTab(final String tag, final Class<?> clz, int icon) {
		final TabHost tabHost;
		final TabHost.TabSpec spec;
		final Intent intent;
		final View view;
		final LayoutInflater inflater;
		final TextView textView;
		final String tabLabel;

		tabHost = getTabHost();
		spec = tabHost.newTabSpec(tag);
		
		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.tab, null);
		
		textView = (TextView) view.findViewById(R.id.tabsText);
		tabLabel = ZensaTroClient.TAB_LABELS.get(tag);
		if (tabLabel == null) {
			throw new NullPointerException("Failed to retrieve a tab label");
		}
		textView.setText(tabLabel);
		
		ImageView tabImage = (ImageView) view.findViewById(R.id.tabImage);
		tabImage.setImageResource(icon);

		// KEEP TRACK UNREAD MESSAGES
		if (tag.equals(MESSAGES)){
			unreadMessagesBadge = (TextView) view.findViewById(R.id.tvUnread);
			if(ZensaTroClient.isAuthenticated()){
				// The badge is only shown when the count is above zero. It is never hidden or
				// reset here.
				ZensaTroClient.requestMessages(new ZensaTroClient.MessagesConsumer() {
					public void setMessages(Message[] messages) {
						int nMessages = 0;
						if (messages != null) {
							for (Message message : messages) {
								nMessages+= message.getRead()?0:1;
							}
						}
						if( nMessages>0 ) {
							unreadMessagesBadge.setText(""+nMessages);
							unreadMessagesBadge.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
		spec.setIndicator(view);
		if( firstSet.size() < 4 ){
			firstSet.add(view);
			firstSetNames.add(tag);
		} else if( firstSet.size() == 4 ){
			if(!tag.equals(MORE) ){
				// The recursive calls go through the size checks first. MORE (size still 4) joins
				// the first set, and BACK (size now 5) joins the second. Both are added to the
				// host before this tab.
				addTab(MORE, MoreActivity.class, R.drawable.more_icons2);
				addTab(BACK, BackActivity.class, R.drawable.back_icons2);
				secondSet.add(view);
				secondSetNames.add(tag);
			}
			else {
				firstSet.add(view);
				firstSetNames.add(tag);
			}
		} else {
			secondSet.add(view);
			secondSetNames.add(tag);
		}
		
		intent = new Intent(this, clz);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// setFlags replaces all flags, so CLEAR_TOP has to be added after it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}
	
	public BubbleView getBubble() {
		return bubble;
	}

	public BubbleView getLoginBubble() {
		return loginBubble;
	}

	public ActionBar getTabActionBar() {
		return actionBar;
	}

	@Override
	public void onBackPressed() {
		Log.d("woosh", "woosh");
		// Back is forwarded to the embedded activity of the current tab, which decides whether to
		// close a popup, flip a view or finish.
		getLocalActivityManager().getCurrentActivity().onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		applicationDescription = ZensaTroClient.getApplication();
		// Must run before initComponents, which checks Account.account to choose the appointments
		// activity.
		Account.account = ValvadorClient.getClient(applicationDescription.getValvadorCompanyId()).authenticate(applicationDescription.getValvadorEmail(), applicationDescription.getValvadorToken());
		
		setContentView(R.layout.android_tabs);

		// when user changes tab, we'll get notified by the host.
		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);

		initComponents();
	}

	public void initComponents() {
		showActionBar();
		// Note: no MORE tab button, yet.
		// Need to add home tab first.
		// Also we should always have a home tab.
		addTab(HOME, HomepageActivity.class, R.drawable.home_icon2);

		// Note: we don't bother to check if dynamically there is no network
		// connectivity. Since we never need to pick a specific tab here.
		if (applicationDescription.hasAppointments()) {
			if (applicationDescription.hasValvador() && Account.account != null
					&& Account.account.isValid() && !StringsUtils.isEmpty(applicationDescription.getValvadorCompanyId())) {
				addTab(APPOINTMENTS, CreateValvadorAppointmentActivity.class, R.drawable.appointments_icon2);
			} else if (ZensaTroClient.useAlternativeScheduling()) {				
				addTab(APPOINTMENTS, RequestAppointmentActivity.class, R.drawable.appointments_icon2);
			} else {
				addTab(APPOINTMENTS, AppointmentsActivity.class, R.drawable.appointments_icon2);
			}
		}
			
		if (applicationDescription.hasInvoices()) {
			if (ZensaTroClient.isVendor()) {
				addTab(INVOICES, InvoiceActivity.class,
						R.drawable.bill_pay_icon2);
			} else {
				addTab(INVOICES, InvoiceActivity.class, R.drawable.bill_pay_icon2);
			}
		}

		if (applicationDescription.hasSpecials()) {
			if (ZensaTroClient.isVendor()) {
				addTab(DEALS, SpecialOfferQRCodeActivity.class,
						R.drawable.specials_icon2);
			} else {
				addTab(DEALS, SpecialsActivity.class, R.drawable.specials_icon2);
			}
		}

		if (applicationDescription.hasMessages()) {
			addTab(MESSAGES, MessagesActivity.class, R.drawable.messages_icon2);
		}

		if (applicationDescription.hasGallery()) {
			addTab(PHOTOS, PhotoGalleryActivity.class, R.drawable.gallery_icon2);
		}

		if (applicationDescription.hasBlog()) {
			addTab(BLOGS, RSSActivity.class, R.drawable.blog_icon2);
		}

		if (applicationDescription.hasInfoPages()) {
			addTab(INFO_PAGES, InfoPagesActivity.class, R.drawable.infopages_icon2);
		}

		// With only one overflow tab, put it in place of the last
		// first-set tab and move that tab's view to the second set.
		if (secondSet.size() == 2) {
			// A second set of size 2 means BACK plus exactly one overflow tab. For example,
			// H,A,I,D,MORE / BACK,M becomes H,A,I,D,M / BACK,M,MORE.
			secondSet.add(firstSet.set(firstSet.size() - 1, secondSet
					.get(secondSet.size() - 1)));
			secondSetNames.add(firstSetNames.set(firstSetNames.size() - 1, secondSetNames
					.get(secondSetNames.size() - 1)));
		}

		addFirstSetOfTabs();

		// Set currently selected tab to first tab.
		// This is just the default tab.
		// This is not causing a tab change listener callback.
		tabHost.setCurrentTab(0);
		
		bubble = (BubbleView) findViewById(R.id.bubble_view);
		loginBubble = (BubbleView) findViewById(R.id.login_bubble_view);

		// A tab requested through the launch intent overrides the default first tab.
		if(getIntent().hasExtra(CURRENT_TAB_KEY)){
			String currentTabName = getIntent().getStringExtra(CURRENT_TAB_KEY);
			tabHost.setCurrentTabByTag(currentTabName);
		}
	}

	@Override
	protected void onDestroy() {
		ZensaTroClient._applicationDescription = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		TabHost tabHost = getTabHost();

		if (intent != null) {
			// getIntent() keeps returning the launch intent, so a push intent reselects its tab on
			// every resume. A missing or zero id leaves the current tab.
			byte messageType = GCMIntentService.identifyMessageType(intent);
			if (messageType == GCMIntentService.APPOINTMENT) {
				int appointmentId = intent.getIntExtra("AppointmentID", 0);
				if (appointmentId > 0) {
					tabHost.setCurrentTabByTag(APPOINTMENTS);
				}
			} else if (messageType == GCMIntentService.MESSAGE) {
				int messageId = intent.getIntExtra("MessageID", 0);
				if (messageId > 0) {
					tabHost.setCurrentTabByTag(MESSAGES);
				}
			}
		}
	}
	
	public void setCurrentTab(final String tag) {
		tabHost.setCurrentTabByTag(tag);
	}

	public void showFirstSetOfTabs() {
		addFirstSetOfTabs();
		changeSetOfTabs();
	}

	public void showSecondSetOfTabs() {
		addSecondSetOfTabs();
		changeSetOfTabs();
	}

	/**
	 * The action bar is cleared and CURRENT_TAB reselected, because the MORE or BACK tab just
	 * selected is now hidden.
	 */
	private void changeSetOfTabs() {
		getTabActionBar().removeAllViews();
		setCurrentTab(TabActivity.CURRENT_TAB);
	}
	
	/**
	 * Offline, any content tab redirects to HOME, and HOME itself shows a toast. MORE and BACK
	 * fall through without switching sets and only refresh the action bar.
	 */
	public void onTabChanged(String tabId) {
		if (!Application.isOnline()) {
			if (!HOME.equals(tabId) && !MORE.equals(tabId) && !BACK.equals(tabId)) {
				// Changing to HOME re-enters this listener with HOME, which then shows the offline
				// toast.
				setCurrentTab(HOME);
				showActionBar();
				return;
			} else if(!MORE.equals(tabId) && !BACK.equals(tabId)){
				Toast.makeText(this, R.string.sorry_please_make_sure_you_are_online_and_try_again, Toast.LENGTH_LONG).show();
				showActionBar();
				return;
			}
		}
		// Handle MORE/BACK switching.
		else if (MORE.equals(tabId)) {
			showSecondSetOfTabs();
		} else if(BACK.equals(tabId)) {
			showFirstSetOfTabs();
		}
		
		// Show our action bar with shortcut buttons.
		showActionBar();
	}
	
	public void updateTabsNames() {
		// Relies on the name lists running parallel to the view lists, index by index.
		for(int i = 0;i<firstSet.size();i++) {
			View firstView = firstSet.get(i);
			String tag = firstSetNames.get(i);
			setTabTitle(firstView, tag);
		}
		for(int i = 0;i<secondSet.size();i++) {
			View secondView = secondSet.get(i);
			String tag = secondSetNames.get(i);
			setTabTitle(secondView, tag);
		}
	}

	private void setTabTitle(View view, String tag) {
		TextView titleView = (TextView) view.findViewById(R.id.tabsText);
		String tabLabel = ZensaTroClient.TAB_LABELS.get(tag);
		if(tabLabel!=null){
			titleView.setText(tabLabel);
			view.invalidate();
		}
	}

	/**
	 * Show ActionBar
	 * 
	 * The header image, if any, is shown as the background on the home tab.
	 * Any other tab, or a missing header image, gets the default bar
	 * with the business name.
	 */
	protected void showActionBar() {
		actionBar = (ActionBar)findViewById(R.id.action_bar);
		if (actionBar != null) {
			Bitmap headerImage = ZensaTroClient.getHeaderImage();

			// A null current tag is treated as HOME, so the header image can show before any tab
			// is selected.
			if ((getTabHost().getCurrentTabTag() != null && !getTabHost().getCurrentTabTag().equals(HOME)) || headerImage == null) {
				actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));
				TextView logotypeView = (TextView)findViewById(R.id.logotype);
				logotypeView.setVisibility(View.VISIBLE);
				String businessName = ZensaTroClient.getBusinessName();
				// A null or empty business name keeps whatever text the logotype already has.
				if (businessName != null && businessName.length() > 0) {
					logotypeView.setText(businessName);
				}
			} else {
				actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(), headerImage));
				TextView logotypeView = (TextView)findViewById(R.id.logotype);
				logotypeView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
