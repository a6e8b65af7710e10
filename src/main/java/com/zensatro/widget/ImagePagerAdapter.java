/*
 * Supplies a ViewPager with image pages whose bitmaps are fetched by URL through
 * ZensaTroClient.requestImage. The page count is a hundred times the number of URLs, and positions
 * wrap with a modulo, so swiping cycles through the images repeatedly. Each page is a new
 * ImageView, added in instantiateItem and removed in destroyItem, where its bitmap is recycled.
 */
package com.zensatro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.zensatro.ZensaTroClient;

public class ImagePagerAdapter extends PagerAdapter {

	private static final boolean DEBUG = false;
	private static final String TAG = "ZensaTro.ImagePagerAdapter";

	private Context context;
	public String[] images;
	private View progressView;
	
	/**
	 * Static, so one params object is shared by every instance; each constructor sets its gravity
	 * again.
	 */
	private static final ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();

	public ImagePagerAdapter(Context ctx, String[] images){
		
		this.context = ctx;
		this.images = images;
		layoutParams.gravity = Gravity.CENTER;
	}
	
	@Override
	public int getCount() {
		// With 3 URLs this gives 300 pages; an empty array gives 0 pages.
		return images.length*100;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		
		final ImageView imageView = new ImageView(context);		
		// With 3 URLs, position 7 maps to index 7 % 3 = 1.
		int modPos = position % images.length;
		final String url = images[modPos];
		
		ZensaTroClient.requestImage(new ZensaTroClient.BitmapConsumer() {
			@Override
			public void setBitmap(Bitmap bitmap) {
				// Center-crop scaling is set only when a bitmap arrives, so until then the view
				// keeps its default scale type.
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(bitmap);
			}
		}, url);
				
		((ViewPager) collection).addView(imageView, layoutParams); 
		return imageView;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {

		int modPos = position % images.length;
		ImageView imageView = (ImageView) view;
		((ViewPager) collection).removeView(imageView);
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			// Recycling frees the bitmap's pixel memory as soon as its page is dropped.
			bitmap.recycle();
		}
	}

	@Override
	public void finishUpdate(View collection) {
	}

	@Override
	public boolean isViewFromObject(View collectionView, Object object) {
		// The object returned by instantiateItem is the ImageView itself, so an identity
		// comparison matches a page to its view.
		return (collectionView == (ImageView) object);
	}

	@Override
	public void restoreState(Parcelable savedState, ClassLoader classLoader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View view) {
	}
}
