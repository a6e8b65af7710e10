package com.zensatro;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.InfoPage;

/**
 * The {@code InfoPagesListActivity} lists the info pages.
 */
public class InfoPagesListActivity extends Fragment {
  public static final String CONTENT = "content";


  private InfoPage[] mInfoPages;
  private ListView listView;

  /**
   * Fetches on a background thread. mInfoPages is written on the UI thread with the list it shows
   * and read by the click listener, so positions match the displayed list.
   */
  private class GetInfoPagesTask extends AsyncTask<Void, Void, InfoPage[]> {
    @Override
    protected InfoPage[] doInBackground(Void... params) {
      final ZensaTroClient client  = ZensaTroClient.getClient();
      return client.getInfoPages();
    }

    @Override
    protected void onPostExecute(final InfoPage[] result) {
      // Runs on the UI thread, using the listView captured in onCreateView. A fragment left before
      // the pages came has no screen to fill.
      if (getActivity() != null) {
        displayInfoPagesList(result);
      }
      super.onPostExecute(result);
    }
  }

  private void displayInfoPagesList(InfoPage[] infoPages) {
    // Kept so a clicked position can be mapped back to its page content.
    mInfoPages = infoPages;
    listView.setAdapter(new InfoPagesAdapter(getActivity(), infoPages));

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((InfoPagesActivity)getActivity()).showInfoPageWebView(mInfoPages[position].getContent());
      }
    });

    // The list becomes visible only after the adapter is set.
    listView.setVisibility(View.VISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    // Uses the same layout as the web view fragment. This fragment fills only the list.
    final View view = getLayoutInflater(savedInstanceState).inflate(R.layout.info_pages_layout, container, false);
    listView = (ListView)view.findViewById(R.id.info_pages_list);   
    final GetInfoPagesTask getInfoPagesTask = new GetInfoPagesTask();
    // Every view creation fetches again, including when returning from a page.
    getInfoPagesTask.execute();
    return view;
  }

  public void refresh() {
    final GetInfoPagesTask getInfoPagesTask = new GetInfoPagesTask();
    getInfoPagesTask.execute();
  }

  private class InfoPagesAdapter extends ArrayAdapter<InfoPage> {
    public InfoPagesAdapter(final Context context, final InfoPage[] entries) {
      super(context, R.layout.info_page_list_item, R.id.info_page_name, entries);
    }

    @Override    
    public View getView(final int position, final View convertView, final ViewGroup parent) {

      // super.getView binds toString() to info_page_name. The text is then replaced with
      // getName().
      final View view = super.getView(position, convertView, parent);

      final InfoPage infoPage = getItem(position);
      if (infoPage != null) {
        final TextView pageName = (TextView)view.findViewById(R.id.info_page_name);
        pageName.setText(infoPage.getName());
      }
      return view;
    }
  }
}
