package com.zensatro.rss;

import android.text.Html;
import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds one RSSFeed from RSS (item) or Atom (entry) markup. Parse state is kept in fields, so
 * each parse needs a new handler.
 */
public class RSSHandler extends DefaultHandler {
	//Used to reference item while parsing

	RSSItem _item;
	RSSFeed _feed;

	String _lastElementName = "";
	String content = "";

	boolean bFoundChannel = false;

	RSSHandler() {
	}

	RSSFeed getFeed() {
		return _feed;
	}

	final int RSS_TITLE = 1;
	final int RSS_LINK = 2;
	final int RSS_DESCRIPTION = 3;
	final int RSS_CATEGORY = 4;
	final int RSS_PUBDATE = 5;

	int depth = 0;
	int currentstate = 0;

	@Override
	public void startDocument() throws SAXException {
		this._feed = new RSSFeed();
		// This placeholder item collects channel-level title and date before the first item
		// appears.
		this._item = new RSSItem();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		depth++;

		if(localName.equals("channel")){
			currentstate = 0;
		}else if(localName.equals("image")){
			// _item holds whichever title and date were read last. Before any item, those are the
			// channel's own values.
			_feed.setTitle(_item.getTitle());
			_feed.setPubDate(_item.getPubDate());
		}

		if (!(localName.equals("item") || localName.equals("entry"))) {
		} else {

			//Create a new Item to populate
			this._item = new RSSItem();

		}

		//Lets check which RSS value we are dealing with
		if (localName.equals("title")) {
			currentstate = RSS_TITLE;
			// Title text, too, can arrive in several characters() calls, e.g. around "&amp;".
			this._item.setTitle("");
		}

		//Is the feed giving us Descriptions?
		else if (localName.equals("description") || localName.equals("content")) {
			currentstate = RSS_DESCRIPTION;
			// Description text can arrive in several characters() calls, so it is gathered in a
			// buffer that starts empty here.
			content = "";
		}

		//for <p></p>
		else if (localName.equals("p")) {
				content += "<br>"; 
		}
		
		//Is the feed giving us Link values?
		else if (localName.equals("link")) {
			currentstate = RSS_LINK; //remember this state for when we get the link

			//Does the link tell us what URI to go to?
			this._item.setLinkHref(atts.getValue("href"));
		} else if (localName.equals("category")) {
			currentstate = RSS_CATEGORY;

		} 
		
		else if(localName.equals("pubDate") || localName.equals("published")) {
			currentstate = RSS_PUBDATE;
		}
	}

	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	throws SAXException {
		//Are we at the end of an <item>?
		depth--;

		if(localName.equals("item") || localName.equals("entry")){
			_feed.addItem(_item);
		}else if(localName.equals("image")){
			_feed.setTitle(_item.getTitle());
			_feed.setPubDate(_item.getPubDate());
		}
		
		if(localName.equals("title")){
			// Clearing the state keeps whitespace between elements from overwriting the values
			// just read.
			currentstate = 0;
		}else if(localName.equals("description") || localName.equals("content")){
			Log.d("roar", "asare " + content);
			// Only the first image or anchor and the first self-closing br are cut. Html.fromHtml
			// then drops the remaining tags, e.g. "<img src=x/>Hi" gives "Hi".
			String con = content.replaceFirst("<img.*?/>|<a.*?>.*?</a>", "");
			con = con.replaceFirst("<br.*?/>", "");
			//for description
			this._item.setDescription(Html.fromHtml(con).toString().replace("[^A-Za-z ]", ""));
			// temp is updated on every description, even when setDescription keeps an earlier one.
			this._item.temp = Html.fromHtml(con).toString().replace("[^A-Za-z ]", "");
			Log.d("squash", "squash " + _item.getDescription());
			currentstate = 0;
		}else if(localName.equals("link")){
			currentstate = 0;
		}else if(localName.equals("category")){
			currentstate = 0;
		}else if(localName.equals("pubDate") || localName.equals("published")){
			currentstate = 0;
		}
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		String theString = new String(ch, start, length);

		//Get our data
		Log.i("RSSReader", "characters[" + theString + "] " + currentstate);

		// Except for title and description, each chunk replaces the field. Text split across calls
		// keeps only its last chunk.
		switch (currentstate) {
		case RSS_TITLE:
			this._item.setTitle(this._item.getTitle() + theString);
			break;
		case RSS_LINK:
			this._item.setLink(theString);
			break;
		case RSS_DESCRIPTION:
			content += theString;
			break;
		case RSS_CATEGORY:
			this._item.setCategory(theString);
			break;
		case RSS_PUBDATE:
			this._item.setPubDate(theString);
			break;
		default:
			break;
		}
	}

}
