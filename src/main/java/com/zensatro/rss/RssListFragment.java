/*
 * Downloads the blog feed whose address comes from the current business, parses it with RSSHandler
 * and lists its entries, one row per item. onCreateView and refresh both fetch synchronously
 * through getFeed, which returns null on any failure. The feed field and the list adapter are
 * swapped together, so a clicked position indexes the same items the rows show. Clicking a row
 * hands that item's description to RSSActivity, which opens it as an article.
 */
package com.zensatro.rss;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zensatro.ZensaTroClient;
import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.TabActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RssListFragment extends Fragment {

	private ViewFlipper viewFlipper;
	private ListView itemlist;

	public String FEED = "http://rss.cnn.com/rss/cnn_topstories.rss";
	public final String tag = "RSSReader";
	private RSSFeed feed = null;

	private TabActivity parent;

	private RSSFeed getFeed(String urlToRssFeed) {
		// Any exception while connecting or parsing is swallowed and leaves feed null, so callers
		// must treat null as a failed download.
		RSSFeed feed = null;
		InputStream stream = null;
		try {
			// setup the url
			URL url = new URL(urlToRssFeed);

			// create the factory
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// RSSHandler matches local names, which only a namespace-aware parser reports
			factory.setNamespaceAware(true);

			// create a parser
			SAXParser parser = factory.newSAXParser();

			// create the reader (scanner)
			XMLReader xmlreader = parser.getXMLReader();

			// keep the remote feed from pulling in external entities
			try {
				xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception e) {
			}
			try {
				xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}

			// instantiate our handler
			RSSHandler theRssHandler = new RSSHandler();

			// assign our handler
			xmlreader.setContentHandler(theRssHandler);

			// get our data through the url class
			stream = url.openStream();
			InputSource is = new InputSource(stream);

			// perform the synchronous parse
			xmlreader.parse(is);
			// get the results - should be a fully populated RSSFeed instance, or
			// null on error
			feed = theRssHandler.getFeed();

		} catch (Exception ee) {
		} finally {
			// Closes the stream whether the parse succeeded or not; a failure to close is ignored.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		return feed;
	}

	public void goBack(View button) {
		this.viewFlipper.setDisplayedChild(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = this.getLayoutInflater(savedInstanceState).inflate(R.layout.rss_layout, container, false);

		// The field's initial address is overwritten here with the business's blog URL before
		// every fetch.
		FEED = ZensaTroClient.getBusiness().getBlogUrl();
		feed = this.getFeed(FEED); 

		try {
			itemlist = (ListView) view.findViewById(R.id.rss_list);

			// Show the feed items in the list
			BlogArrayAdapter adapter = new BlogArrayAdapter(getActivity(), feed.getAllItems());
			itemlist.setAdapter(adapter);
			itemlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Indexes the fragment's feed field, which refresh replaces together with the
				// adapter, so position i matches the row that was clicked.
				@Override
				public void onItemClick(AdapterView<?> a, View v, int i, long id) {
					((RSSActivity) getActivity()).showRssWebView(feed.getItem(i).getDescription());
				}
			});

			itemlist.setSelection(0);
		} catch (Exception e) {
			if(Application.isOnline())
				Toast.makeText(this.getActivity(), R.string.blog_is_empty, Toast.LENGTH_LONG).show();
		}

		return view;
	}
	
	/**
	 * Fetches again from the current blog URL; the list is only replaced once onCreateView has set
	 * itemlist.
	 */
	public void refresh() {
		FEED = ZensaTroClient.getBusiness().getBlogUrl();
		RSSFeed fetched = this.getFeed(FEED); 

		// If the new fetch fails, the list keeps showing the previous adapter and its feed.
		if(itemlist != null && fetched != null) {
			feed = fetched;
			BlogArrayAdapter adapter = new BlogArrayAdapter(getActivity(), feed.getAllItems());
			itemlist.setAdapter(adapter);
		}
		
	}

	private class BlogArrayAdapter extends ArrayAdapter<RSSItem> {
		private final Context context;
		private final List<RSSItem> values;

		public BlogArrayAdapter(Context context, List<RSSItem> values) {
			// getView inflates the row layout fresh on every call and fills the title, date and
			// description from the item at that position.
			super(context, R.layout.text_view_layout, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.text_view_layout, parent, false);

			RSSItem item = values.get(position);

			TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			TextView tvDate = (TextView) rowView.findViewById(R.id.tvDate);
			TextView tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);

			tvTitle.setText(item.getTitle());
			tvDate.setText(item.getPubDate());
			tvDescription.setText(item.getDescription());

			return rowView;
		}
	}

}
