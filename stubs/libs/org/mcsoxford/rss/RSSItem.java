// Stand-in for RSSItem of the android-rss library (org.mcsoxford.rss), which no registry serves.
// One <item> of an RSS 2.0 channel.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

public class RSSItem {

    String title;
    String description;
    String content;
    Date pubDate;
    Uri link;

    RSSItem() {
    }

    public String getTitle() {
        return title;
    }

    /**
     * The item's content:encoded text, or its description when it has none.
     */
    public String getContent() {
        // The real library gives null here when content:encoded is absent.
        return content != null ? content : description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public Uri getLink() {
        return link;
    }
}
