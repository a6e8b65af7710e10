/*
 * Checks the photos tab: the grid fills from the server's gallery, each cell's image replaces its
 * progress bar, and a tap opens a full-screen dialog whose ViewPager starts at the tapped photo.
 * The second test opens a photo whose image is missing and confirms that its page turns into the
 * image once a refresh fetches it. shownPage finds the page in view by scroll position, and photo
 * reads the bitmap from a cell or a page.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PhotoGalleryTest extends ServerTest {

    /** The seed's gallery images in position order (solid colours drawn by the server). */
    private static final int[] PHOTOS = {0xFF8C2E4A, 0xFF2E8C5A, 0xFF8C6A2E};

    @Test
    public void showsTheBusinessPhotosAndATapOpensThatPhotoFullScreen() {
        TabActivity tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.PHOTOS);
        GridView grid = (GridView) currentTab(tabs).findViewById(R.id.gridView);
        // Waiting on the last cell's bitmap as well as the count, because images arrive after the
        // list itself.
        waitFor(() -> grid.getAdapter().getCount() == 3 && photo(grid.getAdapter().getView(2, null, grid)) != null);
        for (int i = 0; i < PHOTOS.length; i++) {
            // Passing no convertView builds a fresh cell, so it shows whatever bitmap the adapter
            // holds at that moment.
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(PHOTOS[i], photo(cell).getPixel(0, 0));
            assertEquals(View.GONE, cell.findViewById(R.id.progressBar).getVisibility());
        }

        // Position 1 is the second photo, so the pager must open at item 1 and show PHOTOS[1].
        grid.performItemClick(null, 1, 1);
        Dialog fullScreen = ShadowDialog.getLatestDialog();
        assertTrue(fullScreen.isShowing());
        ViewPager pager = (ViewPager) fullScreen.findViewById(R.id.vpPhotos);
        waitFor(() -> pager.getChildCount() > 0);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(PHOTOS[1], photo(shownPage(pager)).getPixel(0, 0));
    }

    @Test
    public void aPhotoOpenedBeforeItLoadedShowsWhenItArrives() throws InterruptedException {
        // The server is left with one photo, and its image is not there to fetch, so the gallery
        // lists one item with no bitmap.
        StubServers.state("{\"photos\": [{\"id\": 501, \"position\": 1, \"file\": \"none\"}]}");
        TabActivity tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.PHOTOS);
        PhotoGalleryActivity gallery = (PhotoGalleryActivity) currentTab(tabs);
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // All loads, including the failed image fetch, finish before the tap, so the pager opens
        // on a page that has no image.
        settleBackgroundTasks();
        grid.performItemClick(null, 0, 0);
        ViewPager pager = (ViewPager) ShadowDialog.getLatestDialog().findViewById(R.id.vpPhotos);
        // While there is no bitmap, the page shown is some other view, not an ImageView.
        assertFalse(shownPage(pager) instanceof ImageView);

        // Back to the seed, where the first photo's image is available; refresh reloads it into
        // the same gallery, so the dialog that is already open updates in place.
        StubServers.reset();
        gallery.refresh();
        waitFor(() -> shownPage(pager) instanceof ImageView && photo(shownPage(pager)) != null);
        assertEquals(PHOTOS[0], photo(shownPage(pager)).getPixel(0, 0));
    }

    /** The pager's page in view. */
    private static View shownPage(ViewPager pager) {
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager lays its pages side by side, so the page in view is the one whose left
            // edge equals the current scroll; before layout or mid-scroll none matches and null is
            // returned.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = pager.getChildAt(i);
            }
        }
        return page;
    }

    /** The bitmap an image view inside the view shows, or null while it has none. */
    private static Bitmap photo(View view) {
        // A page may be the ImageView itself, while a grid cell holds one under imgPhoto; a view
        // that is neither leaves image null.
        ImageView image = view instanceof ImageView ? (ImageView) view : (ImageView) view.findViewById(R.id.imgPhoto);
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }
}
