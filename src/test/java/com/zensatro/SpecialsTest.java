/*
 * Tests the deals tab of SpecialsActivity, whose view flipper switches between a list and a detail
 * view. A signed-in customer sees the two seeded specials, opens one and reveals its QR code, and
 * back closes the popup first, then the detail. A logged-out customer sees the specials but is
 * turned away from redeeming, and a state holding only an inactive special shows the no-deals
 * bubble. qrText decodes the QR bitmap with ZXing, so tests compare the encoded URL rather than
 * pixels; SpecialOfferTest reuses it.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialsTest extends ServerTest {

    /** The text of the QR code an image view shows, as a scanner reads it. */
    static String qrText(ImageView view) {
        // Assumes the image view holds a BitmapDrawable; any other drawable fails here with a
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // One int per pixel, row by row; getPixels with a stride equal to the width fills the
        // array without gaps.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            // HybridBinarizer turns the luminance into black and white before QRCodeReader
            // searches it; decode throws if it finds no code.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            // Wrapping any decode failure as AssertionError makes an unreadable code fail the
            // test, and spares callers a checked exception.
            throw new AssertionError(e);
        }
    }

    private static SpecialsActivity openDeals() {
        return (SpecialsActivity) openTab(TabActivity.DEALS);
    }

    private static SpecialsActivity openDealsWithTwoRows() {
        SpecialsActivity deals = openDeals();
        // Both seeded specials must be present as child rows before row() reads them by index.
        waitFor(() -> deals.specialListView.getChildCount() == 2);
        return deals;
    }

    private static String row(SpecialsActivity deals, int row) {
        // getChildAt indexes the row views the list currently holds, so row 1 exists only once
        // both rows are laid out.
        return ((TextView) deals.specialListView.getChildAt(row).findViewById(R.id.special_name)).getText().toString();
    }

    @Test
    public void customerOpensAnUnexpiredSpecialAndShowsItsQrCode() {
        signIn(ALICE);
        SpecialsActivity deals = openDealsWithTwoRows();
        assertEquals("Spring Cut Special", row(deals, 0));
        assertEquals("Beard Trim Bundle", row(deals, 1));

        // Position and id 0 select the first row, the Spring Cut Special checked just above.
        deals.specialListView.performItemClick(deals.specialListView.getChildAt(0), 0, 0);
        assertEquals(deals.specialDetailView, deals.viewFlipper.getCurrentView());
        assertEquals("Spring Cut Special", deals.specialDetailView.nameField.getText().toString());
        // The redeem button is waited on as the sign that the detail has finished loading, so the
        // QR image is set before it is decoded.
        waitFor(() -> deals.specialDetailView.redeemButton.getVisibility() == View.VISIBLE);
        assertEquals("https://localhost:8443/specials/301/redeem?customer_id=11&code=SPRING20",
                qrText(deals.specialDetailView.qrView));

        deals.specialDetailView.redeemButton.performClick();
        assertTrue(deals.specialDetailView.popupIsShowing());
    }

    @Test
    public void backClosesTheQrCodeThenTheDetail() {
        signIn(ALICE);
        SpecialsActivity deals = openDealsWithTwoRows();
        deals.specialListView.performItemClick(deals.specialListView.getChildAt(1), 1, 1);
        waitFor(() -> deals.specialDetailView.redeemButton.getVisibility() == View.VISIBLE);
        deals.specialDetailView.redeemButton.performClick();

        // Back goes through the parent tab activity. The first press closes only the popup, the
        // second flips the view back to the list.
        deals.getParent().onBackPressed();
        assertFalse(deals.specialDetailView.popupIsShowing());
        assertEquals(deals.specialDetailView, deals.viewFlipper.getCurrentView());
        deals.getParent().onBackPressed();
        assertEquals(deals.specialListView, deals.viewFlipper.getCurrentView());
    }

    @Test
    public void loggedOutCustomerSeesDealsButCannotRedeem() {
        SpecialsActivity deals = openDealsWithTwoRows();
        assertEquals(deals.getString(R.string.deals_will_be_listed_here_please_login_to_activate_coupons),
                ((TextView) deals.loginBubbleView.findViewById(R.id.bubble_text)).getText().toString());
        deals.specialListView.performItemClick(deals.specialListView.getChildAt(0), 0, 0);
        // Without a signed-in customer the redeem button never shows, so the end of loading is
        // detected by the spinner going away.
        waitFor(() -> deals.specialDetailView.spinner.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, deals.specialDetailView.redeemButton.getVisibility());

        // Clicking the invisible button still runs its handler, which answers with the
        // register-or-login toast instead of opening the popup.
        deals.specialDetailView.redeemButton.performClick();
        assertFalse(deals.specialDetailView.popupIsShowing());
        assertEquals(deals.getString(R.string.please_register_or_login_to_enable_coupon),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyExpiredSpecialsGiveTheNoDealsMessage() {
        // Merging this specials array replaces the seeded specials with a single one whose
        // is_active is false, so there is nothing current to list.
        StubServers.state("{\"specials\":[{\"id\":303,\"business_id\":3,\"name\":\"Winter Warmer\","
                + "\"description\":\"$10 off colour.\",\"coupon_code\":\"WINTER10\",\"expiration_date\":\"2020-01-31\","
                + "\"is_active\":false}]}");
        signIn(ALICE);
        SpecialsActivity deals = openDeals();
        // The bubble becomes visible once the empty result has been handled; the list then holds
        // no rows.
        waitFor(() -> deals.bubbleView.getVisibility() == View.VISIBLE);
        assertEquals(deals.getString(R.string.sorry_no_deals_today_please_check_back_again_soon),
                ((TextView) deals.bubbleView.findViewById(R.id.bubble_text)).getText().toString());
        assertEquals(0, deals.specialListView.getChildCount());
    }
}
