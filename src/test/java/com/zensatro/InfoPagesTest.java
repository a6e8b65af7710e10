/*
 * Tests for the info pages tab, which lists pages from the stub server and shows one page's HTML
 * in a WebView. The tests then go back to the list with the on-screen button or the back key,
 * confirm before exiting, and check how failed and late responses are handled. openInfoPages opens
 * the tab and waits until the list is visible, so each test starts from a loaded list. name builds
 * a row straight from the adapter, so it does not depend on layout.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class InfoPagesTest extends ServerTest {

    /**
     * The HTML the stub server serves for the second page; it must reach the WebView unchanged.
     */
    private static final String POLICY =
            "<h2>Cancellation Policy</h2><p>Please cancel at least 24 hours before your appointment.</p>";

    @Test
    public void listsThePagesShowsOneAndGoesBack() {
        InfoPagesActivity pages = openInfoPages();
        ListView list = (ListView) pages.findViewById(R.id.info_pages_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("About Us", name(list, 0));
        assertEquals("Cancellation Policy", name(list, 1));

        // The list handles item clicks by position, so no row view is needed.
        list.performItemClick(null, 1, 1);
        waitFor(() -> pages.findViewById(R.id.info_pages_webview).getVisibility() == View.VISIBLE);
        // The shadow records the arguments of loadDataWithBaseURL, so the loaded HTML and its MIME
        // type can be compared.
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf((WebView) pages.findViewById(R.id.info_pages_webview)).getLastLoadDataWithBaseURL();
        assertEquals(POLICY, page.data);
        assertEquals("text/html", page.mimeType);

        pages.findViewById(R.id.back_button).performClick();
        waitFor(() -> pages.findViewById(R.id.info_pages_list).getVisibility() == View.VISIBLE);
        assertEquals("About Us", name((ListView) pages.findViewById(R.id.info_pages_list), 0));
    }

    @Test
    public void backKeyLeavesAPageForTheListAndAsksBeforeLeavingTheList() {
        InfoPagesActivity pages = openInfoPages();
        // The tab's parent is reachable through the ParentAwareActivity shadow.
        TabActivity tabs = (TabActivity) pages.getParent();
        ((ListView) pages.findViewById(R.id.info_pages_list)).performItemClick(null, 0, 0);
        waitFor(() -> pages.findViewById(R.id.info_pages_webview).getVisibility() == View.VISIBLE);

        // The first back hides the page and shows the list again; only a second back, from the
        // list, asks to exit.
        tabs.onBackPressed();
        waitFor(() -> pages.findViewById(R.id.info_pages_list).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pages.findViewById(R.id.info_pages_webview).getVisibility());

        tabs.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pages.getString(R.string.are_you_sure_you_want_to_exit), shadowOf(exit).getMessage().toString());
        // Declining keeps the tab's activity running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(pages.isFinishing());
    }

    @Test
    public void aFailedPageListShowsAnEmptyList() {
        // With info_pages set to null, the request fails; the list is still shown, with no
        // entries.
        StubServers.state("{\"info_pages\": null}");
        ListView list = (ListView) openInfoPages().findViewById(R.id.info_pages_list);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void pagesThatComeAfterTheTabWasLeftAreDropped() {
        TabActivity tabs = startTabs();
        // Leaving the tab and returning starts a second request; the list ends with exactly two
        // pages, not the pages from both visits.
        tabs.getTabHost().setCurrentTabByTag("info_pages");
        tabs.getTabHost().setCurrentTabByTag(TabActivity.HOME);
        tabs.getTabHost().setCurrentTabByTag("info_pages");
        InfoPagesActivity pages = (InfoPagesActivity) currentTab(tabs);
        waitFor(() -> pages.findViewById(R.id.info_pages_list).getVisibility() == View.VISIBLE);
        assertEquals(2, ((ListView) pages.findViewById(R.id.info_pages_list)).getAdapter().getCount());
    }

    private static InfoPagesActivity openInfoPages() {
        InfoPagesActivity pages = (InfoPagesActivity) openTab("info_pages");
        waitFor(() -> pages.findViewById(R.id.info_pages_list).getVisibility() == View.VISIBLE);
        return pages;
    }

    private static String name(ListView list, int position) {
        // A row built this way needs no layout pass, unlike getChildAt.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.info_page_name)).getText().toString();
    }
}
