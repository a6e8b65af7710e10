/*
 * One page's name and HTML content read from JSON; toString gives the name for use as display
 * text.
 */
package com.zensatro.data;

/**
 * One entry of info_pages.json: a page name and its HTML content.
 */
public class InfoPage {

    String name;
    String content;

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return name;
    }
}
