/*
 * Holds one parsed feed entry as plain strings, filled in by the SAX handler through
 * package-private setters; the list adapter reads the title, date and description for each row.
 */
package com.zensatro.rss;

import android.util.Log;

public class RSSItem {
	private String _title = null;
	private String _description = null;
	private String _link = null;
	private String _category = null;
	private String _pubdate = null;
	private String _linkHref = null;
	private boolean called = false;
	public String temp;
	RSSItem() {

	}

	void setTitle(String title) {
		_title = title;
	}

	void setDescription(String description) {
		// Only the first description is kept, so an entry that carries both description and
		// content keeps whichever element ended first.
		if(!called) {
			_description = description;
			called = true;
		}
		
	}

	void setLink(String link) {
		_link = link;
	}

	void setLinkHref(String linkHref) {
		_linkHref = linkHref;
	}

	void setCategory(String category) {
		this._category = category;
	}

	void setPubDate(String pubdate) {
		this._pubdate = pubdate;
	}

	String getTitle() {
		return _title;
	}

	String getDescription() {
		Log.d("Getter", _description + "Getter");
		return _description;
	}

	String getLink() {
		return _link;
	}

	String getLinkHref() {
		return _linkHref;
	}

	String getCategory() {
		return _category;
	}

	String getPubDate() {
		return _pubdate;
	}

	@Override
	public String toString() {
		
		// Titles over 42 characters become the first 42 plus "...", so a 50-character title yields
		// 45 characters; _title must be set before this is called.
		if(this._title.length() > 42){
			return this._title.substring(0, 42) + "...";
		}
		
		return this._title;
	}

}
