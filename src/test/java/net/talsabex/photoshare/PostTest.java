/*
 * End-to-end upload tests. Before each test UploadServer starts on a free local port and stores
 * uploads under a temporary folder, and a remembered login points at it. Each test shares
 * generated pictures and presses post. Uploads run off the main thread, so it then waits with
 * awaitAlert for the result alert. Assertions read back the files the server wrote under
 * folder/<receiver>/ and the preferences the activity saved.
 */
package net.talsabex.photoshare;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.UploadServer;

import static net.talsabex.photoshare.TestGallery.awaitAlert;
import static net.talsabex.photoshare.TestGallery.login;
import static net.talsabex.photoshare.TestGallery.message;
import static net.talsabex.photoshare.TestGallery.ok;
import static net.talsabex.photoshare.TestGallery.picture;
import static net.talsabex.photoshare.TestGallery.share;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    @Before
    public void startServerAndLogIn() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from the server's
        // address.
        server = UploadServer.start(0, folder.getRoot().toPath());
        TestGallery.logIn("http://127.0.0.1:" + server.getAddress().getPort(), true);
    }

    @After
    public void stopServer() {
        // The field may have been replaced by a test's own server, which is then the one stopped
        // here.
        server.stop(0);
    }

    private static void choose(ShareImageActivity activity, int size, int receiver) {
        TestGallery.choose(activity.sizeButton, size);
        TestGallery.choose(activity.receiverButton, receiver);
    }

    /**
     * The file name the upload is expected to carry: the current date formatted as ddMMMyyyy, plus
     * ".png".
     */
    private static final String NAME = new SimpleDateFormat("ddMMMyyyy").format(new Date()) + ".png";

    private File[] stored(String receiver) {
        // listFiles gives null when the receiver's folder was never created, i.e. nothing was
        // uploaded there; that is turned into an empty array.
        File[] files = new File(folder.getRoot(), receiver).listFiles((dir, name) -> name.endsWith(".png"));
        return files == null ? new File[0] : files;
    }

    private File stored(String receiver, String name) {
        return new File(new File(folder.getRoot(), receiver), name);
    }

    private static int[] size(File png) {
        Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    @Test
    public void postingOnePictureUploadsItOnceToTheWhiteboard() throws Exception {
        ShareImageActivity activity = share(picture(400, 200, 0)).get();
        activity.commentTextView.setText("Lunch at Café & Co");

        // A second press while the first upload is running must not start another task, so the
        // task object stays the same and only one file arrives.
        activity.postButton.performClick();
        AsyncTask<Void, Void, String> upload = activity.task;
        activity.postButton.performClick();
        assertSame(upload, activity.task);
        AlertDialog alert = awaitAlert(null);

        assertEquals("Image has been uploaded", message(alert));
        assertEquals(1, stored("whiteboard").length);
        // Recommended size is expected to quarter each side: 400×200 arrives as 100×50.
        assertArrayEquals(new int[]{100, 50}, size(stored("whiteboard", NAME)));
        // The description travels URL-encoded in the query, and the server stores it decoded; the
        // accent and ampersand check that the round trip keeps them.
        assertEquals("Lunch at Café & Co", Files.readString(stored("whiteboard", NAME + ".txt").toPath()));

        ok(alert);
        assertTrue(activity.isFinishing());
        // The chosen button labels are expected to be saved for the next share.
        assertEquals("Recommended", login().getString("sizeButtonPreference", null));
        assertEquals("Whiteboard", login().getString("receiverButtonPreference", null));
    }

    @Test
    public void postingSeveralPicturesUploadsEachAsAnExpenseEntry() throws Exception {
        ShareImageActivity activity = share(picture(400, 200, 0), picture(400, 200, 0)).get();
        // Ten percent of 400×200 gives the 40×20 checked below for both files.
        choose(activity, R.id.tenPercentButton, R.id.expenseEntryButton);

        activity.postButton.performClick();

        assertEquals("Images have been uploaded", message(awaitAlert(null)));
        File[] stored = stored("expenseentry");
        assertEquals(2, stored.length);
        assertArrayEquals(new int[]{40, 20}, size(stored[0]));
        assertArrayEquals(new int[]{40, 20}, size(stored[1]));
    }

    @Test
    public void oneFailedUploadAmongSeveralGivesTheErrorDialog() throws Exception {
        // The default server is replaced by one that answers 204 to the first upload and 500 to
        // every later one. Login is then redone with the new port.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger uploads = new AtomicInteger();
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(uploads.incrementAndGet() == 1 ? 204 : 500, -1);
            exchange.close();
        });
        server.start();
        TestGallery.logIn("http://127.0.0.1:" + server.getAddress().getPort(), true);
        ShareImageActivity activity = share(picture(400, 200, 0), picture(400, 200, 0)).get();

        activity.postButton.performClick();

        assertEquals("Error uploading image. Please try again.", message(awaitAlert(null)));
        // Both pictures are still sent, and the single failure is enough for the error message.
        assertEquals(2, uploads.get());
    }

    @Test
    public void eachSizeScalesThePictureAndArchiveGoesToItsPath() throws Exception {
        ShareImageActivity activity = share(picture(400, 200, 0)).get();

        choose(activity, R.id.fiftyPercentButton, R.id.receiptFileButton);
        activity.postButton.performClick();
        // The second post comes from the same activity; awaitAlert(first) waits for a different
        // alert than the first one.
        AlertDialog first = awaitAlert(null);
        choose(activity, R.id.originalButton, R.id.receiptFileButton);
        activity.postButton.performClick();
        awaitAlert(first);

        assertArrayEquals(new int[]{200, 100}, size(stored("archive", NAME)));
        // The server never overwrites a file, so the second upload of the same name is stored with
        // the "2-" prefix.
        assertArrayEquals(new int[]{400, 200}, size(stored("archive", "2-" + NAME)));
    }

    @Test
    public void aPictureOver25MbIsNotSent() throws Exception {
        // At 4 bytes a pixel, 3000×2500 is 30,000,000 bytes, above the limit the test name gives.
        ShareImageActivity activity = share(picture(3000, 2500, 0)).get();
        choose(activity, R.id.originalButton, R.id.whiteboardButton);

        activity.postButton.performClick();

        assertTrue(message(awaitAlert(null)).startsWith("Image(s) is/are too large!"));
        assertEquals(0, stored("whiteboard").length);
        // The activity must leave its busy state so the user can post again.
        assertEquals(View.GONE, activity.progressView.getVisibility());
        assertFalse(activity.isBusy);
    }

    @Test
    public void anUnreachableServerGivesTheErrorDialog() throws Exception {
        // Binding to port 0 and closing at once yields a port with nothing listening, so the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestGallery.logIn("http://127.0.0.1:" + closedPort, true);
        ShareImageActivity activity = share(picture(400, 200, 0)).get();

        activity.postButton.performClick();

        assertEquals("Error uploading image. Please try again.", message(awaitAlert(null)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loggedOutMeanwhileAsksToLogInAgain() throws Exception {
        ShareImageActivity activity = share(picture(400, 200, 0)).get();
        // Logged out after the dialog is shown, so the check at post time is what is tested.
        login().edit().putBoolean("isLoggedIn", false).commit();

        activity.postButton.performClick();
        AlertDialog alert = awaitAlert(null);
        // Confirming the alert is what sends the user to LoginActivity, marked as coming from the
        // share dialog.
        ok(alert);

        assertEquals("Usercredentials error. You have to log in again.", message(alert));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login().getBoolean("fromSharedDialog", false));
        assertEquals(0, stored("whiteboard").length);
    }
}
