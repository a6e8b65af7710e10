/*
 * Robolectric tests for the vendor's deals tab, which lists specials and checks a customer's
 * coupon by scanning its QR code. A test may first sign in as Alice to read her current coupon
 * text. It then signs in as the vendor, optionally registers the scanner package, and opens the
 * deals tab. Scan results are fed straight into the deals activity's onActivityResult. Assertions
 * read the latest alert dialog's message and the stub server's JSON state. openVendorDeals must
 * run before scan, because scan reads started activities from the tabs it stores.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponScanTest extends ServerTest {

    /**
     * Package of the scanner app; the scan intent's action and the market search link expected
     * below are both built from it.
     */
    private static final String SCANNER = "com.google.zxing.client.android";

    /**
     * Set by openVendorDeals; the scan and install requests of a tab's child are recorded on this
     * host, so they are read from it rather than from the child.
     */
    private TabActivity tabs;

    /** The text of the QR code Alice's current special shows. */
    private static String alicesCoupon() {
        signIn(ALICE);
        SpecialOfferActivity offer = Robolectric.buildActivity(SpecialOfferActivity.class).setup().get();
        // The redeem button turns on only once the special has loaded, so the QR view is read
        // after that point.
        waitFor(() -> offer.redeemButton.isEnabled());
        return SpecialsTest.qrText(offer.qrView);
    }

    private SpecialOfferQRCodeActivity openVendorDeals(boolean scannerInstalled) {
        // Registering the package with the shadow package manager makes the app find the scanner;
        // without it, clicking scan shows the install dialog instead.
        if (scannerInstalled) {
            PackageInfo scanner = new PackageInfo();
            scanner.packageName = SCANNER;
            scanner.applicationInfo = new ApplicationInfo();
            scanner.applicationInfo.packageName = SCANNER;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(scanner);
        }
        // Signing in the vendor replaces any customer signed in by alicesCoupon, so the coupon
        // must be read before this call.
        signIn(VENDOR);
        tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.DEALS);
        return (SpecialOfferQRCodeActivity) currentTab(tabs);
    }

    /** Taps scan and answers as the scanner app does; the message of the dialog that follows. */
    private String scan(SpecialOfferQRCodeActivity deals, int resultCode, String text) {
        // The framework prepares a managed dialog at every showing, Robolectric only when it
        // creates it: drop the last one so that this result's dialog is prepared.
        Integer shown = shadowOf(deals).getLastShownDialogId();
        // Null before the first scan of a test; after that, the previous result's dialog is
        // removed so the next one is built and prepared again.
        if (shown != null) {
            deals.removeDialog(shown);
        }
        deals.findViewById(R.id.vendorSpecial_scanQrCodeButton).performClick();
        // The request code recorded here is passed back unchanged, so the activity matches the
        // result to its own request.
        ShadowActivity.IntentForResult request = shadowOf((Activity) tabs).getNextStartedActivityForResult();
        assertEquals(SCANNER + ".SCAN", request.intent.getAction());
        assertEquals("QR_CODE_MODE", request.intent.getStringExtra("SCAN_MODE"));
        // The format string comes from another app, so it is not this app's literal. The tabs (an
        // ActivityGroup) hand a child's result to the child's onActivityResult.
        Intent result = new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", new String("QR_CODE"));
        deals.onActivityResult(request.requestCode, resultCode, result);
        return message(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void vendorListsAllSpecialsAndValidatesAScannedCoupon() {
        String coupon = alicesCoupon();
        SpecialOfferQRCodeActivity deals = openVendorDeals(true);
        ListView list = deals.findViewById(R.id.vendorSpecial_specialList);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Spring Cut Special (Active)", ((TextView) list.getChildAt(0)
                .findViewById(R.id.special_qr_item_specialDescription)).getText().toString());
        assertEquals("Winter Warmer", ((TextView) list.getChildAt(2)
                .findViewById(R.id.special_qr_item_specialDescription)).getText().toString());
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertEquals("$10 off colour.", ((TextView) deals.findViewById(R.id.vendorSpecial_specialDescription)).getText().toString());
        tabs.onBackPressed();

        // One scan redeems one coupon: the stub server then holds exactly one redemption, for
        // special 301 and customer 11.
        assertEquals("Deal valid: Spring Cut Special", scan(deals, Activity.RESULT_OK, coupon));
        JsonArray redemptions = JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("redemptions");
        assertEquals(1, redemptions.size());
        JsonObject redemption = redemptions.get(0).getAsJsonObject();
        assertEquals(301, redemption.get("special_id").getAsInt());
        assertEquals(11, redemption.get("customer_id").getAsInt());
    }

    @Test
    public void rejectedCouponsShowTheServersError() {
        String coupon = alicesCoupon();
        SpecialOfferQRCodeActivity deals = openVendorDeals(true);
        // The first scan redeems the coupon, so scanning the same text again hits the server's
        // already-redeemed error.
        scan(deals, Activity.RESULT_OK, coupon);
        assertEquals("Error processing deal [Spring Cut Special]: This coupon was already redeemed",
                scan(deals, Activity.RESULT_OK, coupon));
        assertEquals("Error processing deal [Winter Warmer]: This coupon has expired",
                scan(deals, Activity.RESULT_OK, coupon.replace("301", "303").replace("SPRING20", "WINTER10")));
        // For an id the server does not know, the brackets hold the id 999 instead of a special's
        // name.
        assertEquals("Error processing deal [999]: Unknown coupon",
                scan(deals, Activity.RESULT_OK, coupon.replace("301", "999")));
    }

    @Test
    public void scansThatAreNoCouponSayWhy() {
        SpecialOfferQRCodeActivity deals = openVendorDeals(true);
        // Plain text that is not a URL is refused before any request is made.
        assertEquals("Invalid QR code contents, expected a URL: SPRING20", scan(deals, Activity.RESULT_OK, "SPRING20"));
        // A URL whose path matches no deal gets its own message.
        assertEquals("Requested deal not found",
                scan(deals, Activity.RESULT_OK, "https://localhost:8443/specials/301/nothing"));
        // A failed scan with no text still shows a dialog; note the two spaces before the bracket
        // in the expected message.
        assertEquals("Error scanning deal  [Result failed why]", scan(deals, Activity.RESULT_FIRST_USER, null));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shown.dismiss();
        // A cancelled scan shows nothing: the latest dialog stays the one just dismissed, and it
        // is not showing.
        scan(deals, Activity.RESULT_CANCELED, null);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(shown.isShowing());
    }

    @Test
    public void withoutTheScannerOffersToInstallIt() {
        SpecialOfferQRCodeActivity deals = openVendorDeals(false);
        deals.findViewById(R.id.vendorSpecial_scanQrCodeButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You don't have barcode scanner installed please install it", message(dialog));
        // The dialog delivers its button listener through the main looper, so the looper is idled
        // before the market intent is read from the tabs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf((Activity) tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pname:" + SCANNER, market.getDataString());
    }
}
