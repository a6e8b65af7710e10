/*
 * Checks how TabActivity builds its tabs from the application description on the business server.
 * It covers which indicators show and which activity each tag opens for a customer or a vendor. It
 * also covers how the feature tiers and the scheduling flag change the appointments tab, the
 * more/back pair that swaps tab sets, the offline fallback to home, the seeded home page, and the
 * open sign under a device zone other than the business's. Most tests change the application
 * description first and then call startTabs.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zensatro.rss.RSSActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TabsTest extends ServerTest {

    /** The labels of the tab indicators that show, left to right. */
    private static List<String> shownTabs(TabActivity tabs) {
        // The widget holds every tab, ten with the seed data, whether or not it belongs to the
        // current set, so only visible indicators are collected.
        TabWidget widget = tabs.getTabWidget();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < widget.getTabCount(); i++) {
            View tab = widget.getChildTabViewAt(i);
            if (tab.getVisibility() == View.VISIBLE) {
                // The label comes from the tabsText view inside each indicator, not from the tab's
                // tag.
                out.add(((TextView) tab.findViewById(R.id.tabsText)).getText().toString());
            }
        }
        return out;
    }

    @Test
    public void oneTabPerFeatureWithTheCustomersOrVendorsScreens() {
        signIn(ALICE);
        TabActivity tabs = startTabs();
        assertEquals(List.of("Home", "Appointments", "Invoices", "Deals", "More"), shownTabs(tabs));
        // Ten tabs in all: the five shown here plus the five of the more set, which stay hidden
        // until "more" is chosen.
        assertEquals(10, tabs.getTabWidget().getTabCount());
        tabs.getTabHost().setCurrentTabByTag(TabActivity.APPOINTMENTS);
        assertTrue(currentTab(tabs) instanceof CreateValvadorAppointmentActivity);
        tabs.getTabHost().setCurrentTabByTag(TabActivity.DEALS);
        assertTrue(currentTab(tabs) instanceof SpecialsActivity);

        // Signing in as VENDOR and starting new tabs makes the deals tag open the QR-code screen
        // instead of the specials list.
        signIn(VENDOR);
        tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.DEALS);
        assertTrue(currentTab(tabs) instanceof SpecialOfferQRCodeActivity);
    }

    @Test
    public void appointmentsTabFollowsTheScheduling() {
        // With only the APPOINTMENTS tier, the invoices, deals and more indicators are hidden, and
        // the appointments tag opens AppointmentsActivity rather than the Valvador screen.
        StubServers.application("{\"enabled_feature_tiers\": [\"APPOINTMENTS\"]}");
        TabActivity tabs = startTabs();
        assertEquals(List.of("Home", "Appointments"), shownTabs(tabs));
        tabs.getTabHost().setCurrentTabByTag(TabActivity.APPOINTMENTS);
        assertTrue(currentTab(tabs) instanceof AppointmentsActivity);

        StubServers.application("{\"use_alternate_appointment_scheduling\": true}");
        // Clearing the cached description makes the next startTabs fetch it again; otherwise the
        // scheduling flag merged just above would not be seen.
        ZensaTroClient._applicationDescription = null;
        tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.APPOINTMENTS);
        assertTrue(currentTab(tabs) instanceof RequestAppointmentActivity);
    }

    @Test
    public void refreshWorksWithExactlyFiveTabs() {
        // Four tiers plus Home make exactly five tabs, so Messages sits in the fifth place and no
        // More tab is shown.
        StubServers.application("{\"enabled_feature_tiers\": [\"APPOINTMENTS\", \"INVOICES\", \"SPECIALS\", \"MESSAGES\"]}");
        TabActivity tabs = startTabs();
        List<String> five = List.of("Home", "Appointments", "Invoices", "Deals", "Messages");
        assertEquals(five, shownTabs(tabs));

        ((HomepageActivity) currentTab(tabs)).refresh();
        View spinner = tabs.findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals(five, shownTabs(tabs));
    }

    @Test
    public void moreAndBackSwitchTheSetsAndKeepTheTab() {
        TabActivity tabs = startTabs();
        // Choosing "more" shows the second set but leaves the current tab on HOME, as the next
        // assert checks.
        tabs.getTabHost().setCurrentTabByTag("more");
        assertEquals(List.of("Back", "Messages", "Our Work", "News", "Info"), shownTabs(tabs));
        assertEquals(TabActivity.HOME, tabs.getTabHost().getCurrentTabTag());

        tabs.getTabHost().setCurrentTabByTag(TabActivity.BLOGS);
        assertTrue(currentTab(tabs) instanceof RSSActivity);
        // "back" returns to the first set and keeps BLOGS, which was chosen from the more set, as
        // the current tab.
        tabs.getTabHost().setCurrentTabByTag("back");
        assertEquals(List.of("Home", "Appointments", "Invoices", "Deals", "More"), shownTabs(tabs));
        assertEquals(TabActivity.BLOGS, tabs.getTabHost().getCurrentTabTag());
    }

    @Test
    public void offlineContentTabsSendYouHome() {
        TabActivity tabs = startTabs();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports being offline. Choosing invoices then
        // redirects to HOME and shows a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tabs.getTabHost().setCurrentTabByTag(TabActivity.INVOICES);
        assertEquals(TabActivity.HOME, tabs.getTabHost().getCurrentTabTag());
        assertEquals("Sorry please make sure you are online and try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homePageShowsTheSeedBusiness() {
        HomepageActivity home = (HomepageActivity) currentTab(startTabs());
        assertEquals("Main Street Studio is a friendly neighbourhood salon for cuts, beard trims and colour.",
                home.aboutView.getText().toString());
        assertTrue(home.contactView.getText().toString().contains("Phone: 217-555-0100"));
        assertEquals("12 Main Street\nSpringfield IL 62701", home.addressView.getText().toString());
        assertEquals(3, home.servicesListView.getAdapter().getCount());
        // The adapter builds the first services row without a recycled view; its text is the value
        // the seed gives that service.
        assertEquals("31", ((TextView) home.servicesListView.getAdapter().getView(0, null, home.servicesListView)).getText().toString());
        assertEquals(1, home.locationsLayout.getChildCount());
        assertEquals(View.VISIBLE, home.galleryPager.getVisibility());
        assertEquals(View.VISIBLE, home.signView.getVisibility());
        assertEquals(View.VISIBLE, home.businessImageView.getVisibility());
        assertEquals(View.GONE, home.videoView.getVisibility());
        assertEquals(3, home.blogListView.getAdapter().getCount());
        assertEquals(View.GONE, home.editButton.getVisibility());
    }

    @Test
    public void openSignFollowsTheBusinessZoneOnADeviceInAnotherZone() {
        // Reads the business object out of the whole state and marks every day open from 00:00:00
        // to 23:59:59 UTC. Merging it back keeps the sign open at any hour.
        JsonObject business = JsonParser.parseString(StubServers.state()).getAsJsonObject()
                .getAsJsonObject("application").getAsJsonObject("business");
        for (JsonElement day : business.getAsJsonArray("hours")) {
            day.getAsJsonObject().addProperty("open", true);
            day.getAsJsonObject().addProperty("open_time", "2000-01-01T00:00:00Z");
            day.getAsJsonObject().addProperty("close_time", "2000-01-01T23:59:59Z");
        }
        StubServers.application("{\"business\": " + business + "}");
        // The device zone is then moved to GMT+12, where the local date is ahead of the business's
        // date whenever the UTC hour is 12 or later, and the sign must still read open.
        startTabs(); // the app first runs in the business's zone (UTC)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
        try {
            HomepageActivity home = (HomepageActivity) currentTab(startTabs());
            assertEquals(R.drawable.sign_open, shadowOf(home.signView.getDrawable()).getCreatedFromResId());
        } finally {
            // Restores UTC even if the assert fails, since the default zone is shared by every
            // later test in the JVM.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        }
    }
}
