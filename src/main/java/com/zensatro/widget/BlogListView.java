/*
 * Shows the items of an RSS feed as a list and opens an item's link when it is tapped. setUrl
 * stores the feed address, and refresh loads it with RSSReader on the calling thread, refilling
 * both the adapter and a parallel items list. The nested Adapter fills blog_list_item rows with
 * title, content and a locale-formatted date. Click handling reads from items, so the two lists
 * are kept in step.
 */
package com.zensatro.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;
import org.mcsoxford.rss.RSSReaderException;

public class BlogListView extends ListView implements AdapterView.OnItemClickListener {
	
	private RSSReader reader;
	private Adapter adapter;
	private String url;
	private List<RSSItem> items;
	
	public BlogListView(Context context) {
		super(context);
		init();
	}
	
	public BlogListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
	}
	
	public BlogListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		items = new ArrayList<RSSItem>();
		adapter = new Adapter(getContext());
		this.setAdapter(adapter);
		
		reader = new RSSReader();
		
		this.setOnItemClickListener(this);
	}
	
	public void setUrl(String rssUrl){
		url = rssUrl;
	}
	
	/**
	 * Does nothing until setUrl has been called; a null feed or a reader error leaves the current
	 * list as it was, and an error also shows a toast.
	 */
	public void refresh(){
		if (url != null){
			try{
				final RSSFeed feed = reader.load(url);
				if (feed != null){
					// Both lists are cleared and refilled together so that a row position in the
					// adapter is the same index in items.
					adapter.clear();
					items.clear();
					for(RSSItem item : feed.getItems()){
						adapter.add(item);
						items.add(item);
					}
				} 
			} catch (RSSReaderException rre){
				Toast.makeText(getContext(), R.string.the_blog_items_cannot_be_fetched_right_now, Toast.LENGTH_LONG).show();
				rre.printStackTrace();
			}
		}
	}

	public static class Adapter extends ArrayAdapter<RSSItem>{
		
		private DateFormat dateFormat;

		public Adapter(Context context){
			super(context, R.layout.blog_list_item);
			// The date format follows the device's locale and date settings.
			dateFormat = android.text.format.DateFormat.getDateFormat(context);
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null){
				// The inflater is taken by casting the adapter's context to Activity, so the view
				// must be built with an Activity context.
				rowView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.blog_list_item, parent, false);
				rowView.setTag(this);
			}
			
			TextView blogItemContent = (TextView) rowView.findViewById(R.id.blog_item_content);	
			TextView blogItemTitle = (TextView) rowView.findViewById(R.id.blog_item_headline);
			TextView blogItemDate = (TextView) rowView.findViewById(R.id.blog_item_date);
			
			RSSItem item = getItem(position);
			blogItemTitle.setText(item.getTitle());
			blogItemContent.setText(item.getContent());
			
			Date date = item.getPubDate();
			
			// An item without a publication date shows no date.
			blogItemDate.setText(date == null ? "" : dateFormat.format(date));
			
			return rowView;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> view, View v, int position, long id) {
		// position indexes items, which mirrors the adapter rows; the item's link is handed to an
		// ACTION_VIEW intent.
		RSSItem item = items.get(position);
		if (item != null){
			Uri uri = item.getLink();
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
}
