/*
 * Content provider under the "gallery" authority that produces test pictures on demand, plus
 * static helpers shared by the test classes. share registers the provider and opens
 * ShareImageActivity with a send intent for the given URIs. The activity then asks query for each
 * picture's orientation and openFile for its bytes. The other helpers write or read the "Login"
 * preferences, pick choices in dialogs, and wait for or confirm alert dialogs on the main looper.
 */
package net.talsabex.photoshare;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The gallery that shares pictures in the tests: content://gallery/WIDTH/HEIGHT/ORIENTATION is a
 *  PNG of that size, made here, with that MediaStore orientation (none without the last part). */
public class TestGallery extends ContentProvider {
    /**
     * Always gives three path segments, so query returns one orientation row.
     */
    static Uri picture(int width, int height, int orientation) {
        return Uri.parse("content://gallery/" + width + "/" + height + "/" + orientation);
    }

    /** Shares the pictures to ShareImageActivity as a gallery's Share menu does. */
    static ActivityController<ShareImageActivity> share(Uri... pictures) {
        // Registered before the activity is built, so the content URIs resolve when it opens them.
        Robolectric.setupContentProvider(TestGallery.class, "gallery");
        // One picture uses ACTION_SEND with a single stream extra; any other count, zero included,
        // uses ACTION_SEND_MULTIPLE with a list.
        Intent intent = new Intent(pictures.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        if (pictures.length == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, pictures[0]);
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(pictures)));
        }
        // setup runs create, start and resume, so the dialog is already up when this returns.
        return Robolectric.buildActivity(ShareImageActivity.class, intent).setup();
    }

    /** Opens a choice dialog with its button and picks the choice there. */
    static void choose(Button button, int choice) {
        button.performClick();
        // The latest dialog is the one the button's click just opened.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    static SharedPreferences login() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE);
    }

    static void logIn(String serverUrl, boolean remember) {
        // commit writes synchronously, so an activity built right after sees the login.
        login().edit().putBoolean("isLoggedIn", true).putString("serverUrl", serverUrl)
                .putString("username", "ann").putString("password", "pw").putBoolean("isRememberChecked", remember).commit();
    }

    /** Runs the main looper until an alert newer than the given one shows (uploads run on a thread). */
    static AlertDialog awaitAlert(AlertDialog previous) throws InterruptedException {
        // At most 1000 rounds of about 10 ms each, so roughly ten seconds before giving up.
        for (int i = 0; i < 1000; i++) {
            // Runs work posted to the main thread, such as the upload result callback that shows
            // the alert.
            shadowOf(getMainLooper()).idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // Skipping previous lets a test wait for a second alert while the first is still the
            // latest.
            if (alert != null && alert != previous && alert.isShowing()) {
                return alert;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no alert");
    }

    static void ok(AlertDialog alert) {
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button's handler posted, such as starting LoginActivity.
        shadowOf(getMainLooper()).idle();
    }

    static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // One orientation column; without a third segment the cursor stays empty, meaning no
        // orientation.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
        if (uri.getPathSegments().size() > 2) {
            cursor.addRow(new Object[]{Integer.valueOf(uri.getPathSegments().get(2))});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Width and height come from the first two segments; a non-number there throws
        // NumberFormatException.
        Bitmap bitmap = Bitmap.createBitmap(Integer.parseInt(segments.get(0)), Integer.parseInt(segments.get(1)), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try {
            // A fresh temp file per open, removed when the JVM exits.
            File file = File.createTempFile("picture", ".png");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Opened read-only whatever mode was asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // openFile may only throw FileNotFoundException, so write errors are wrapped in one.
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true reports the provider as loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The gallery is read-only: insert, delete and update change nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
