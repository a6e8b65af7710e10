package com.zensatro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * The {@code InfoPagesWebviewActivity} handles display the web pages when one of the 
 * {@code InfoPages} has been selected.
 */
public class InfoPagesWebviewActivity extends Fragment {
  public static final String CONTENT = "content";

  private String content;

  public InfoPagesWebviewActivity() {
    // A fragment recreated by the system comes back through this constructor; onCreate then
    // takes the content back from its saved state.
    this.content = "";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      this.content = savedInstanceState.getString(CONTENT);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(CONTENT, this.content);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Shares the list layout: the list is hidden and the back button and web view are shown.
    final View view = getLayoutInflater(savedInstanceState).inflate(R.layout.info_pages_layout, container, false);
    final ListView listView = (ListView)view.findViewById(R.id.info_pages_list);
    listView.setVisibility(View.GONE);
    final ImageView backButton = (ImageView)view.findViewById(R.id.back_button);
    backButton.setVisibility(View.VISIBLE);

    final WebView webView = (WebView)view.findViewById(R.id.info_pages_webview);
    webView.setVisibility(View.VISIBLE);
    // With no base URL, the content is rendered as UTF-8 HTML.
    webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    return view;
  }

  /**
   * The host must be InfoPagesActivity, or the cast throws.
   */
  public void goBack(final View view) {
    ((InfoPagesActivity)getActivity()).showInfoPagesList();
  }

  public void setContent(final String content) {
    this.content =  content;
  }
}
