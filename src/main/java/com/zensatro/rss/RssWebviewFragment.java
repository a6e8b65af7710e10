/*
 * Shows one feed article as HTML in a WebView, reusing the list layout with the list hidden and
 * the back button shown. The HTML arrives through setContent before the fragment is added, and it
 * survives recreation through the saved state under CONTENT.
 */
package com.zensatro.rss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zensatro.R;

public class RssWebviewFragment extends Fragment {
	
	public static final String CONTENT = "content";
	private String content = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the article HTML after recreation; on a first start, the content given to
		// setContent stays.
		if (savedInstanceState != null)
			this.content = savedInstanceState.getString(CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(CONTENT, this.content);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
		View view = this.getLayoutInflater(savedInstanceState).inflate(R.layout.rss_layout, container, false);
		ListView list = (ListView) view.findViewById(R.id.rss_list);
		list.setVisibility(View.GONE);
		

		ImageView backButton = (ImageView) view.findViewById(R.id.back_button);
		backButton.setVisibility(View.VISIBLE);

		WebView webView = (WebView) view.findViewById(R.id.rss_webview);

		webView.setVisibility(View.VISIBLE);

		webView.loadDataWithBaseURL(null, this.content, "text/html", "UTF-8", null);		
		
        return view;
    }
	
	/**
	 * Returns to the list through the host activity, which must be an RSSActivity.
	 */
	public void goBack(View button) {
		((RSSActivity) this.getActivity()).showRssList();
	}

	/**
	 * Must be called before the view is created. The content is saved with the fragment's state,
	 * so a recreated fragment shows the same page.
	 */
	public void setContent(String content) { 
		this.content = content;
	}
	
	
}
