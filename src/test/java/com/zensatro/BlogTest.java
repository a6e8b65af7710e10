/*
 * Tests the blog feed in two places against the stub server from ServerTest: the blog tab's list
 * and web view, and the home page's list. Each test reads or edits server state through
 * StubServers, drives the screens through Robolectric, and uses waitFor to wait out asynchronous
 * loads. setBlogUrl points the business at a feed that cannot be read, and refreshFromMenu reloads
 * a screen so that the assertions right after it see the finished result. Every count assumes the
 * seeded feed holds three posts.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zensatro.rss.RSSActivity;
import com.zensatro.widget.BlogListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.Date;

/** The blog tab (RSSActivity, com.zensatro.rss) and the home page's blog list (BlogListView). */
public class BlogTest extends ServerTest {

    /**
     * A feed path under the asset server that the tests treat as unreadable; it takes effect only
     * after setBlogUrl writes it into the business at the server.
     */
    private static final String UNREADABLE = ZensaTroClient.ASSET_SERVER + "businesses/3/no-such-feed.rss";

    @Test
    public void blogTabListsThePostsOpensOneAndGoesBack() {
        // The cast holds because the BLOGS tab hosts an RSSActivity.
        RSSActivity blog = (RSSActivity) openTab(TabActivity.BLOGS);
        ListView list = (ListView) blog.findViewById(R.id.rss_list);
        // Three rows, one per seeded post, and row 0 is the first post.
        assertEquals(3, list.getAdapter().getCount());
        // Builds row 0 directly from the adapter, so its text can be read without laying out the
        // list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Spring colours are here", text(row, R.id.tvTitle));
        assertEquals("Soft copper and honey blonde lead this spring.", text(row, R.id.tvDescription));

        // Only the position and id matter to the click, so the view can be null; position 1 opens
        // the second post.
        list.performItemClick(null, 1, 1);
        // The post is shown asynchronously, so the test waits for the web view to become visible
        // before reading what it loaded.
        waitFor(() -> blog.findViewById(R.id.rss_webview).getVisibility() == View.VISIBLE);
        WebView page = (WebView) blog.findViewById(R.id.rss_webview);
        // The post body is loaded as data, not fetched from a URL, so the shadow's last
        // data-with-base-URL call holds it.
        assertEquals("Trim often, wash gently and use a little oil.", shadowOf(page).getLastLoadDataWithBaseURL().data.trim());

        // Back swaps the web view out for the list again.
        blog.findViewById(R.id.back_button).performClick();
        waitFor(() -> blog.findViewById(R.id.rss_list).getVisibility() == View.VISIBLE);
        // Still three rows, so showing a post did not clear the list.
        assertEquals(3, ((ListView) blog.findViewById(R.id.rss_list)).getAdapter().getCount());
    }

    @Test
    public void unreadableFeedKeepsTheOpenListThenGivesBlogIsEmpty() {
        // Starts on the home tab and switches to BLOGS before the feed URL changes, so the first
        // blog list comes from the readable feed.
        TabActivity tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.BLOGS);
        setBlogUrl(UNREADABLE);
        // currentTab is looked up on each use rather than cached, because switching tabs later
        // builds a new activity.
        refreshFromMenu(currentTab(tabs));
        // A failed refresh on the blog tab keeps the three rows it already had and shows no toast.
        assertEquals(3, ((ListView) currentTab(tabs).findViewById(R.id.rss_list)).getAdapter().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
        // a post of the list that stayed still opens
        ((ListView) currentTab(tabs).findViewById(R.id.rss_list)).performItemClick(null, 1, 1);
        waitFor(() -> currentTab(tabs).findViewById(R.id.rss_webview).getVisibility() == View.VISIBLE);

        // coming back to the tab builds the blog screen again, from the feed that cannot be read
        tabs.getTabHost().setCurrentTabByTag(TabActivity.HOME);
        // Leaving the tab and coming back creates a fresh RSSActivity, and it loads from the
        // unreadable URL as it starts.
        tabs.getTabHost().setCurrentTabByTag(TabActivity.BLOGS);
        RSSActivity blog = (RSSActivity) currentTab(tabs);
        assertEquals(blog.getString(R.string.blog_is_empty), ShadowToast.getTextOfLatestToast());
        // The fresh screen never received any posts, so its list has no adapter at all.
        assertNull(((ListView) blog.findViewById(R.id.rss_list)).getAdapter());
    }

    @Test
    public void homePageListsTheFeedAndATapOpensThePost() {
        // The home page is the tab that startTabs shows first.
        HomepageActivity home = (HomepageActivity) currentTab(startTabs());
        BlogListView blog = (BlogListView) home.findViewById(R.id.blog_list_view);
        assertEquals(3, blog.getAdapter().getCount());
        View row = blog.getAdapter().getView(0, null, blog);
        assertEquals("Spring colours are here", text(row, R.id.blog_item_headline));
        assertTrue(text(row, R.id.blog_item_content).contains("Soft copper and honey blonde lead this spring."));
        // the post's publication time at the server, sent as an RFC 822 date
        Date published = Date.from(Instant.parse(JsonParser.parseString(StubServers.state()).getAsJsonObject()
                .getAsJsonArray("blog_posts").get(0).getAsJsonObject().get("published_at").getAsString()));
        // The expected text uses the device's own date format for the server's instant, so the
        // assertion does not depend on locale.
        assertEquals(android.text.format.DateFormat.getDateFormat(home).format(published), text(row, R.id.blog_item_date));

        // Tapping a row on the home page does not show the post in the app.
        blog.performItemClick(null, 1, 1);
        // The tap starts an external ACTION_VIEW for the post's page under the asset server, which
        // the test reads back here.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(ZensaTroClient.ASSET_SERVER + "businesses/3/blog/702"), started.getData());
    }

    @Test
    public void homePageKeepsItsPostsAndToastsWhenTheFeedCannotBeRead() {
        HomepageActivity home = (HomepageActivity) currentTab(startTabs());
        setBlogUrl(UNREADABLE);
        refreshFromMenu(home);
        // Unlike the blog tab, the home page reports the failed refresh with a toast.
        assertEquals(home.getString(R.string.the_blog_items_cannot_be_fetched_right_now), ShadowToast.getTextOfLatestToast());
        // The adapter still holds the three earlier posts.
        assertEquals(3, ((BlogListView) home.findViewById(R.id.blog_list_view)).getAdapter().getCount());
    }

    @Test
    public void anUndatedPostWithAnAmpersandAndTwoLinksShowsItsText() {
        // A single post with no published_at, an ampersand in its title and two links in its HTML
        // content.
        StubServers.state("{\"blog_posts\": [{\"id\": 704, \"title\": \"Cuts & colour\", \"category\": \"News\","
                + " \"content\": \"<p>See <a href='/a'>one</a> and <a href='/b'>two</a> today.</p>\"}]}");
        TabActivity tabs = startTabs();
        BlogListView home = (BlogListView) currentTab(tabs).findViewById(R.id.blog_list_view);
        // With no publication date, the date field of the row is empty.
        assertEquals("", text(home.getAdapter().getView(0, null, home), R.id.blog_item_date));

        tabs.getTabHost().setCurrentTabByTag(TabActivity.BLOGS);
        ListView list = (ListView) currentTab(tabs).findViewById(R.id.rss_list);
        View row = list.getAdapter().getView(0, null, list);
        // The ampersand appears as plain text in the title.
        assertEquals("Cuts & colour", text(row, R.id.tvTitle));
        assertEquals("See and two today.", text(row, R.id.tvDescription));
    }

    /** Changes the business's blogUrl at the server (the business sits inside the application). */
    private static void setBlogUrl(String url) {
        // Reads the whole business object, so every other field is sent back unchanged.
        JsonObject business = JsonParser.parseString(StubServers.state()).getAsJsonObject()
                .getAsJsonObject("application").getAsJsonObject("business");
        business.addProperty("blogUrl", url);
        JsonObject change = new JsonObject();
        change.add("business", business);
        // Only the business part of the application is sent in the change.
        StubServers.application(change.toString());
    }

    /** Picks Refresh in the options menu and lets the refresh run to its end. */
    private static void refreshFromMenu(Activity activity) {
        // AsyncTask work now runs inline on the calling thread when executed, and idling the main
        // looper afterwards delivers the queued results, so the refresh has finished when this
        // method returns; the override stays in force for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only the title is set on the item; its id stays at RoboMenuItem's default.
        RoboMenuItem refresh = new RoboMenuItem(activity);
        refresh.setTitle(activity.getString(R.string.refresh));
        activity.onOptionsItemSelected(refresh);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        // Trimmed, so the assertions ignore leading and trailing whitespace in the shown text.
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }
}
