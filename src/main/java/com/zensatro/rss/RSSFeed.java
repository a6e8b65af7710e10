/*
 * Collects a feed's channel title, publication date and items in the order added. The
 * package-private setters let code in the same package fill it. getAllItems returns the live list
 * itself, so changes made through it show up in the feed, and getItem throws for an index outside
 * that list.
 */
package com.zensatro.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed feed: the channel's title and date, and its items in document order.
 */
public class RSSFeed {
    private String _title = null;
    private String _pubdate = null;
    private final List<RSSItem> _itemlist = new ArrayList<RSSItem>();

    RSSFeed() {
    }

    void setTitle(String title) {
        _title = title;
    }

    void setPubDate(String pubdate) {
        _pubdate = pubdate;
    }

    void addItem(RSSItem item) {
        _itemlist.add(item);
    }

    RSSItem getItem(int location) {
        return _itemlist.get(location);
    }

    List<RSSItem> getAllItems() {
        return _itemlist;
    }
}
