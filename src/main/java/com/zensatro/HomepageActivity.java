/*
 * Fills the home tab from the business data held by ZensaTroClient and passes taps on to the
 * video, map and business editor screens. onCreate only looks up the views and the action bar
 * owned by the parent TabActivity. onResume clears that shared bar, marks this tab as current and
 * calls showBusiness, which doAfterRefresh also calls after a refresh. showBusiness sets every
 * section from scratch, showing or hiding each one from what the client reports, so it can run any
 * number of times without leaving stale content. playVideo, edit and showMap take the tapped View,
 * as layout click handlers do.
 */
package com.zensatro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Business;
import com.zensatro.data.BusinessLocation;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BlogListView;
import com.zensatro.widget.ImagePagerAdapter;

import java.io.IOException;
import java.util.List;

/**
 * Home tab: the business image, open/closed sign, video, gallery, about text and services,
 * contact text with the address (tap to map) and locations, the blog, and for vendors the edit
 * button.
 */
public class HomepageActivity extends AbstractLoginActivity {

    ActionBar actionBar;
    ImageView businessImageView;
    ImageView signView;
    ImageView videoView;
    ViewPager galleryPager;
    TextView aboutView;
    ServicesListView servicesListView;
    TextView contactView;
    TextView addressView;
    BorderedLayoutGroup locationsLayout;
    BlogListView blogListView;
    View editButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage);

        // Assumes this activity is hosted inside a TabActivity; the bar belongs to that parent and
        // all tabs share it.
        actionBar = ((TabActivity) getParent()).getTabActionBar();
        businessImageView = (ImageView) findViewById(R.id.header_image);
        signView = (ImageView) findViewById(R.id.sign);
        videoView = (ImageView) findViewById(R.id.youtube_play);
        galleryPager = (ViewPager) findViewById(R.id.image_gallery);
        aboutView = (TextView) findViewById(R.id.tab2_about);
        servicesListView = (ServicesListView) findViewById(R.id.tab2_serviceListView);
        contactView = (TextView) findViewById(R.id.contact_text);
        addressView = (TextView) findViewById(R.id.contact_address);
        locationsLayout = (BorderedLayoutGroup) findViewById(R.id.layoutLocations);
        blogListView = (BlogListView) findViewById(R.id.blog_list_view);
        editButton = findViewById(R.id.edit_business_button);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Other tabs may have left buttons in the shared bar.
        actionBar.removeAllViews();
        // Keeps the static current-tab marker in TabActivity pointing at home while this tab is
        // shown.
        TabActivity.CURRENT_TAB = TabActivity.HOME;
        // Shown on every return, so edits made in EditBusinessActivity appear.
        showBusiness();
        // The edit button shows only for a signed-in vendor. It is checked again on each resume
        // because the login state can change while another screen is open.
        editButton.setVisibility(ZensaTroClient.isAuthenticated() && ZensaTroClient.isVendor() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back finishes this tab's activity without calling the inherited onBackPressed.
        finish();
    }

    private void showBusiness() {
        // Precondition: the client already holds a business, because every use below dereferences
        // it.
        final Business business = ZensaTroClient.getBusiness();

        final Bitmap businessImage = ZensaTroClient.getBusinessImage();
        businessImageView.setImageBitmap(businessImage);
        // With no image the header is removed from the layout rather than leaving an empty space.
        businessImageView.setVisibility(businessImage != null ? View.VISIBLE : View.GONE);

        // The sign appears only when the business asks for it, and then shows the open or closed
        // picture to match its current state.
        if (business.isSignageToBeDisplayed()) {
            signView.setImageResource(business.isBusinessOpen() ? R.drawable.sign_open : R.drawable.sign_closed);
            signView.setVisibility(View.VISIBLE);
        } else {
            signView.setVisibility(View.GONE);
        }

        if (ZensaTroClient.hasVideo()) {
            videoView.setVisibility(View.VISIBLE);
            // The play view is made visible before the thumbnail arrives. The thumbnail comes
            // later through the callback, and a null one leaves the current background in place.
            ZensaTroClient.requestImage(new ZensaTroClient.BitmapConsumer() {
                public void setBitmap(final Bitmap thumbnail) {
                    if (thumbnail != null) {
                        videoView.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbnail));
                    }
                }
            }, ZensaTroClient.getVideoThumbnailURL());
        } else {
            videoView.setVisibility(View.GONE);
        }

        if (ZensaTroClient.hasGallery()) {
            // A fresh adapter on each call, so gallery changes appear after an edit or a refresh.
            galleryPager.setAdapter(new ImagePagerAdapter(this, ZensaTroClient.getGalleryImages()));
            galleryPager.setVisibility(View.VISIBLE);
        } else {
            galleryPager.setVisibility(View.GONE);
        }

        aboutView.setText(ZensaTroClient.getAboutString());
        servicesListView.setServices(ZensaTroClient.getServices());
        contactView.setText(ZensaTroClient.getContactString());

        // The same client setting also decides whether each location row below shows its address.
        if (ZensaTroClient.showAddress()) {
            addressView.setText(business.getFormattedAddress());
            addressView.setVisibility(View.VISIBLE);
        } else {
            addressView.setVisibility(View.GONE);
        }

        // Cleared first so that repeated calls do not stack duplicate location rows.
        locationsLayout.removeAllViews();
        for (BusinessLocation location : ZensaTroClient.getLocations()) {
            locationsLayout.addView(new BusinessLocationView(this, location, ZensaTroClient.showAddress()));
        }
        // With no locations the whole bordered group is hidden.
        locationsLayout.setVisibility(locationsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        final String blogUrl = business.getBlogUrl();
        // A null or empty URL hides the blog; otherwise the list is pointed at the URL and
        // reloaded on every call.
        if (blogUrl != null && blogUrl.length() > 0) {
            blogListView.setUrl(blogUrl);
            blogListView.refresh();
            blogListView.setVisibility(View.VISIBLE);
        } else {
            blogListView.setVisibility(View.GONE);
        }
    }

    public void playVideo(final View view) {
        // An implicit ACTION_VIEW intent hands the video URL to whatever app can open it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ZensaTroClient.getVideoURL())));
    }

    public void edit(final View view) {
        // When the editor returns, onResume redraws the page so the edits show.
        final Intent intent = new Intent(this, EditBusinessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Geocodes the business address and shows it on the map, with the service area as the circle.
     */
    public void showMap(final View view) {
        final Business business = ZensaTroClient.getBusiness();
        List<Address> addresses = null;
        try {
            // Asks the geocoder for at most one match for the business location text.
            addresses = new Geocoder(this).getFromLocationName(business.getLocation(), 1);
        } catch (IOException e) {
            // no geocoder service or network: handled below
        }
        // Null covers the IOException path above and empty means no match; either way a toast
        // explains and no map opens.
        if (addresses == null || addresses.isEmpty()) {
            Toast.makeText(this, R.string.sorry_unable_to_map_this_address, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, MapViewActivity.class);
        // The first match gives the centre; the radius extra carries the service area distance for
        // the circle.
        intent.putExtra("latitude", addresses.get(0).getLatitude());
        intent.putExtra("longitude", addresses.get(0).getLongitude());
        intent.putExtra("radius", business.getServiceAreaDistance());
        startActivity(intent);
    }

    @Override
    public void doAfterRefresh(final Object object) {
        // The refreshed object is ignored; the page redraws from the client, just as onResume
        // does.
        showBusiness();
    }
}
