/*
 * Shows photos fetched from the client in a grid, and on a tap opens a full-screen dialog whose
 * pager starts at the tapped position. Both adapters read the shared photos array, where a null
 * entry means the bitmap is still loading and its cell or page shows a spinner. A background task
 * fetches the photo list, then decodes the photos one by one. It publishes progress after each, so
 * the UI thread points photos at the task's array and redraws both views. The fetch runs on
 * creation and again after each refresh.
 */
package com.zensatro;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zensatro.data.Photo;
import com.zensatro.widget.ActionBar;

public class PhotoGalleryActivity extends AbstractCloseableActivity {
	private GridView gallery;
	private TabActivity parent;
	private Dialog dialog;
	private ViewPager viewPager;
	private MyPagerAdapter myPagerAdapter;
	private ImageAdapter imageAdapter;
	/**
	 * Starts empty so both adapters report no items before the first fetch publishes; it is only
	 * replaced on the UI thread.
	 */
	private Bitmap[] photos;
	private ActionBar actionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parent = (TabActivity) getParent();
		setContentView(R.layout.photo_gallery_view);

		actionBar = parent.getTabActionBar();
		
		photos = new Bitmap[0];
		
		// The dialog and its pager are built once here and afterwards only shown or dismissed, so
		// the pager keeps one adapter for the activity's life.
		dialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fullscreen_photo);
		viewPager = (ViewPager) dialog.findViewById(R.id.vpPhotos);
		myPagerAdapter = new MyPagerAdapter(this);
		imageAdapter = new ImageAdapter();

		gallery = (GridView) findViewById(R.id.gridView);
		gallery.setAdapter(imageAdapter);
		viewPager.setAdapter(myPagerAdapter);

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Grid and pager index the same photos array, so cell n opens page n.
				viewPager.setCurrentItem(position);
				dialog.show();
			}

		});

		getPhotos();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		actionBar.removeAllViews();
		parent.getBubble().setVisibility(View.GONE);
		parent.getLoginBubble().setVisibility(View.GONE);
		TabActivity.CURRENT_TAB = TabActivity.PHOTOS;
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing first keeps the dialog's window from staying attached after the activity is
		// gone.
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void doAfterRefresh(Object result) {		
		getPhotos();
	}
	
	private void getPhotos() {
		// An AsyncTask can execute only once, so each fetch needs a new task.
		RetrievePhotosTask retrievePhotosTask = new RetrievePhotosTask();
		retrievePhotosTask.execute();		
	}
	
	public class ImageAdapter extends BaseAdapter {

		public int getCount() {
			return photos.length;
		}

		@SuppressWarnings("boxing")
		public Object getItem(int position) {
			return position;
		}

		@SuppressWarnings("boxing")
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh cell is inflated on every call; its layout starts with a spinner, which
			// stays while the bitmap is null.
			View vg = getLayoutInflater().inflate(R.layout.photo_gallery, parent, false);
			ImageView iv = (ImageView) vg.findViewById(R.id.imgPhoto);
			Bitmap bitmap = photos[position];
			if (bitmap != null) {
				iv.setImageBitmap(photos[position]);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				vg.findViewById(R.id.progressBar).setVisibility(View.GONE);
				// A loaded cell also asks the pager to rebuild, so its pages keep up with what the
				// grid shows.
				myPagerAdapter.notifyDataSetChanged();
			}
			return vg;
		}
	}
	
	private class MyPagerAdapter extends PagerAdapter {

		private final Context context;
	
		public MyPagerAdapter(Context context) {
			this.context = context; 
		}

		public void destroyItem(View pager, int position, Object object) {
			((ViewPager) pager).removeView((View) object);
		}

		public void finishUpdate(View pager) {
		}

		public int getCount() {
			return photos.length;
		}

		/**
		 * Each page is added to the pager and returned itself as the page's key, which
		 * isViewFromObject matches by identity.
		 */
		public Object instantiateItem(View pager, int position) {
			Bitmap bitmap = photos[position];	
			View vg;			
			
			if (bitmap != null) {
				ImageView imgView = new ImageView(context);
				imgView.setImageBitmap(bitmap);
				((ViewGroup) pager).addView(imgView);
				vg = imgView;
			} else {
				// A page with no bitmap yet shows a spinner centred in a plain container.
				LinearLayout container = new LinearLayout(context);
				container.setGravity(Gravity.CENTER);
				View view = getLayoutInflater().inflate(R.layout.progress_bar, null);
				container.addView(view);
				((ViewGroup) pager).addView(container);
				vg = container;
			}
			
			return vg;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		/**
		 * Every page is built again on a change, so a spinner page gives way to its loaded photo.
		 */
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		public Parcelable saveState() {
			// Nothing is saved, so pages come only from photos.
			return null;
		}

		public void startUpdate(View pager) {
		}
	}
	
	private class RetrievePhotosTask extends AsyncTask<Void, Bitmap, Void> {
		
		/** Filled here, and shown once a progress call hands it to the UI thread. */
		private Bitmap[] loaded;
		
		@Override
		protected Void doInBackground(Void... ignore) {
			ZensaTroClient instance = ZensaTroClient.getClient();
			Photo[] photoList = instance.getBusinessPhotos2();
			// An empty list gives an empty array, so the grid and pager end up with no items.
			int length = photoList.length;
			
			loaded = new Bitmap[length];
			// A progress call with no bitmap puts the array in place and makes the grid redraw at
			// the new length, with every cell still showing its spinner.
			publishProgress(); // Set up the progress views
			
			for (int i = 0; i < length; i++) {
				Photo photo = photoList[i];
				// Photos are decoded one at a time in list order, and each is published as soon as
				// it is stored, so cells fill in order.
				Bitmap bitmap = instance.extractBitmap(photo);
				loaded[i] = bitmap;
				publishProgress(bitmap);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Bitmap... values) {
			// The published bitmap is not read here. The grid and the pager re-read photos, which
			// is replaced only here, on the UI thread, and already holds it.
			photos = loaded;
			// Both adapters then re-read their count and items from the new array.
			imageAdapter.notifyDataSetChanged();
			myPagerAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}
	}
}
