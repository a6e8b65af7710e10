// Stand-in for RSSFeed of the android-rss library (org.mcsoxford.rss), which no registry serves.
// The items of one RSS 2.0 channel, in document order.
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

    private final List<RSSItem> items = new ArrayList<RSSItem>();

    RSSFeed() {
    }

    void addItem(RSSItem item) {
        items.add(item);
    }

    public List<RSSItem> getItems() {
        return items;
    }
}
