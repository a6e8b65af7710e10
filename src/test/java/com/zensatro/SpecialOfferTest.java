/*
 * Drives SpecialOfferActivity against the business server. With the seeded special it checks the
 * name, the description and the QR code behind the redeem button. With an emptied specials list it
 * checks the sorry message and the hidden controls.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicBoolean;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialOfferTest extends ServerTest {

    @Test
    public void showsTheCurrentSpecialAndItsQrCode() {
        signIn(ALICE);
        SpecialOfferActivity offer = Robolectric.buildActivity(SpecialOfferActivity.class).setup().get();
        // The redeem button being enabled is taken as the sign that the special's answer has
        // arrived; asserting earlier would read empty fields.
        waitFor(() -> offer.redeemButton.isEnabled());
        assertEquals("Spring Cut Special", offer.nameField.getText().toString());
        assertEquals("20% off any haircut this month.", offer.descriptionField.getText().toString());

        offer.redeemButton.performClick();
        assertEquals(View.VISIBLE, offer.popup.getVisibility());
        assertEquals("https://localhost:8443/specials/301/redeem?customer_id=11&code=SPRING20",
                SpecialsTest.qrText(offer.qrView));
        // Back with the popup open only hides the popup; the activity stays, as the isFinishing
        // check confirms.
        offer.onBackPressed();
        assertEquals(View.INVISIBLE, offer.popup.getVisibility());
        assertFalse(offer.isFinishing());
    }

    @Test
    public void withoutACurrentSpecialSaysSorry() {
        // Replacing the specials key with an empty array before the activity is built makes its
        // request find no current special.
        StubServers.state("{\"specials\":[]}");
        SpecialOfferActivity offer = Robolectric.buildActivity(SpecialOfferActivity.class).setup().get();
        // Tasks run one after another: once a later one has run, the request has answered.
        AtomicBoolean answered = new AtomicBoolean();
        AsyncTask.execute(() -> answered.set(true));
        waitFor(answered::get);
        // Idling the main looper runs the UI update the answered request posted, so the fields
        // hold their final state before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(offer.getString(R.string.sorry_no_deals_available_at_this_time),
                offer.descriptionField.getText().toString());
        assertEquals(View.INVISIBLE, offer.nameField.getVisibility());
        assertEquals(View.INVISIBLE, offer.redeemButton.getVisibility());
    }
}
