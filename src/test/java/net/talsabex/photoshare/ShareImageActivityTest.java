/*
 * Robolectric tests of the share dialog: previews turned and scaled by orientation, the layout of
 * several previews, size and receiver choices, and how cancel and back close it. They also cover
 * ShareImageActivity.getDecryptedString. Before each test a remembered login is stored, so sharing
 * opens the dialog directly instead of LoginActivity.
 */
package net.talsabex.photoshare;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import static net.talsabex.photoshare.TestGallery.choose;
import static net.talsabex.photoshare.TestGallery.login;
import static net.talsabex.photoshare.TestGallery.picture;
import static net.talsabex.photoshare.TestGallery.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {
    @Before
    public void logIn() {
        TestGallery.logIn("http://localhost", true);
    }

    private static RelativeLayout previews(ShareImageActivity activity) {
        // Fails early if the dialog is not showing, since the previews only exist inside it.
        assertTrue(activity.shareDialog.isShowing());
        return (RelativeLayout) activity.shareDialog.findViewById(R.id.shareDialogRelativeLayout);
    }

    private static Bitmap preview(RelativeLayout previews, int index) {
        // Each child is expected to be an ImageView holding a BitmapDrawable, one per shared
        // picture.
        return ((BitmapDrawable) ((ImageView) previews.getChildAt(index)).getDrawable()).getBitmap();
    }

    @Test
    public void sharingOnePictureShowsItTurnedAndScaledTo150dpHighInOneDialog() {
        // Orientation 90 turns 200×100 into 100×200; scaling to 150 high gives 75 wide. The
        // assertions treat 1 dp as 1 px.
        ActivityController<ShareImageActivity> controller = share(picture(200, 100, 90));
        Dialog dialog = controller.get().shareDialog;
        RelativeLayout previews = previews(controller.get());

        assertEquals(1, previews.getChildCount());
        assertEquals(75, preview(previews, 0).getWidth());
        assertEquals(150, preview(previews, 0).getHeight());

        // Resuming must reuse the open dialog, not build a second one.
        controller.pause().resume();
        assertSame(dialog, controller.get().shareDialog);
    }

    @Test
    public void aPictureWithoutAnOrientationIsNotTurned() {
        // No orientation segment, so the gallery query has no row; 200×100 scaled to 150 high
        // gives 300×150.
        RelativeLayout previews = previews(share(Uri.parse("content://gallery/200/100")).get());

        assertEquals(300, preview(previews, 0).getWidth());
        assertEquals(150, preview(previews, 0).getHeight());
    }

    @Test
    public void sharingSeveralPicturesStacksOnePreviewEach10dpApart() {
        RelativeLayout previews = previews(share(picture(100, 80, 0), picture(100, 80, 0)).get());

        assertEquals(2, previews.getChildCount());
        // The second preview must be offset 10 from the first both across and down.
        RelativeLayout.LayoutParams second = (RelativeLayout.LayoutParams) previews.getChildAt(1).getLayoutParams();
        assertEquals(10, second.leftMargin);
        assertEquals(10, second.topMargin);
    }

    @Test
    public void chosenSizeAndReceiverShowAndCancelKeepsThemForTheNextShare() {
        ShareImageActivity activity = share(picture(100, 80, 0)).get();
        assertEquals("Recommended", activity.sizeButton.getText().toString());
        assertEquals("Whiteboard", activity.receiverButton.getText().toString());

        choose(activity.sizeButton, R.id.fiftyPercentButton);
        choose(activity.receiverButton, R.id.expenseEntryButton);
        assertEquals("50%", activity.sizeButton.getText().toString());
        assertEquals("Create expense entry", activity.receiverButton.getText().toString());

        // Cancel must save the current labels so a new share starts with them.
        activity.cancelButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals("50%", login().getString("sizeButtonPreference", null));

        ShareImageActivity next = share(picture(100, 80, 0)).get();
        assertEquals("50%", next.sizeButton.getText().toString());
        assertEquals("Create expense entry", next.receiverButton.getText().toString());
    }

    @Test
    public void backClosesTheShare() {
        ShareImageActivity activity = share(picture(100, 80, 0)).get();
        Dialog dialog = activity.shareDialog;

        // Back pressed on the dialog must end the whole activity, not just close the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
    }

    @Test
    public void getDecryptedStringDecryptsWithTheAppsKeyAndReturnsOtherInputAsItIs() throws Exception {
        // Encrypts with DES under the key built from "stringToPass", then Base64-encodes with the
        // DEFAULT flags, as the method's input is expected to be.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("stringToPass".getBytes("UTF8"))));
        String encrypted = Base64.encodeToString(cipher.doFinal("my password".getBytes("UTF8")), Base64.DEFAULT);

        assertEquals("my password", ShareImageActivity.getDecryptedString(encrypted));
        // Input that cannot be decrypted comes back unchanged.
        assertEquals("not encrypted", ShareImageActivity.getDecryptedString("not encrypted"));
        assertEquals("hello", ShareImageActivity.getDecryptedString("hello"));
    }
}
