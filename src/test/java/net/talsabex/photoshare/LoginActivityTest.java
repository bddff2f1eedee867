/*
 * Robolectric tests of signing in and of how ShareImageActivity handles the stored login. Sharing
 * while logged out goes through LoginActivity and back to the share dialog, and signing in from
 * the launcher goes to MainActivity. An empty field blocks sign-in. A stored login is dropped on
 * share unless remember-me is on or MainActivity has run in this process. All state lives in the
 * "Login" preferences read through TestGallery.login and in the static MainActivity.initialized.
 */
package net.talsabex.photoshare;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static net.talsabex.photoshare.TestGallery.login;
import static net.talsabex.photoshare.TestGallery.picture;
import static net.talsabex.photoshare.TestGallery.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void appNotOpenedYet() {
        // The flag is static, so an earlier test in the same process could leave it true; reset so
        // each test starts as if the app was never opened.
        MainActivity.initialized = false;
    }

    /**
     * Builds the activity from the given intent, fills all three fields and presses sign in; an
     * empty password lets a test exercise the required-field check.
     */
    private static LoginActivity signIn(Intent intent, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.serverUrlField)).setText("http://localhost:8080");
        ((EditText) activity.findViewById(R.id.usernameField)).setText("ann");
        ((EditText) activity.findViewById(R.id.passwordField)).setText(password);
        activity.findViewById(R.id.signInButton).performClick();
        return activity;
    }

    private static String startedActivity(ActivityController<?> controller) {
        // getNextStartedActivity takes the intent off the queue, so a second call returns the next
        // one or null.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void sharingWhileLoggedOutLogsInAndReturnsToTheShareDialog() {
        ActivityController<ShareImageActivity> share = share(picture(100, 80, 0));
        // The intent ShareImageActivity started is reused to build LoginActivity, as the system
        // would when opening it.
        Intent loginIntent = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // The share screen marks the login as coming from the dialog before sending the user away.
        assertTrue(login().getBoolean("fromSharedDialog", false));

        LoginActivity loginActivity = signIn(loginIntent, "pw");

        assertTrue(login().getBoolean("isLoggedIn", false));
        assertEquals("http://localhost:8080", login().getString("serverUrl", null));
        assertEquals("ann", login().getString("username", null));
        assertEquals("pw", login().getString("password", null));
        assertTrue(loginActivity.isFinishing());
        // Nothing is started: from a share, LoginActivity only finishes.
        assertNull(shadowOf(loginActivity).getNextStartedActivity());

        // Pause and resume stand for returning to the share screen after LoginActivity finishes;
        // the dialog must appear then.
        share.pause().resume();
        assertTrue(share.get().shareDialog.isShowing());
    }

    @Test
    public void signingInFromTheLauncherOpensMainActivity() {
        LoginActivity activity = signIn(new Intent(Intent.ACTION_MAIN), "pw");

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyFieldIsMarkedAndNothingIsStored() {
        LoginActivity activity = signIn(new Intent(Intent.ACTION_MAIN), "");

        assertNotNull(((EditText) activity.findViewById(R.id.passwordField)).getError());
        assertFalse(login().getBoolean("isLoggedIn", false));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theLoginIsDroppedWhenTheAppWasNotOpenedAndRememberMeIsOff() {
        // With remember-me off and initialized false from the setup method, sharing must wipe the
        // credentials and ask to log in.
        TestGallery.logIn("http://localhost:8080", false);
        ActivityController<ShareImageActivity> share = share(picture(100, 80, 0));

        assertFalse(login().getBoolean("isLoggedIn", true));
        assertFalse(login().contains("serverUrl"));
        assertFalse(login().contains("username"));
        assertFalse(login().contains("password"));
        assertEquals(LoginActivity.class.getName(), startedActivity(share));
    }

    @Test
    public void theLoginStaysWithRememberMeOrOnceTheAppWasOpened() {
        TestGallery.logIn("http://localhost:8080", true);
        ActivityController<ShareImageActivity> remembered = share(picture(100, 80, 0));
        assertTrue(remembered.get().shareDialog.isShowing());
        assertNull(startedActivity(remembered));

        TestGallery.logIn("http://localhost:8080", false);
        // Creating MainActivity sets initialized, so the next share keeps a login even with
        // remember-me off.
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ShareImageActivity> opened = share(picture(100, 80, 0));
        assertTrue(opened.get().shareDialog.isShowing());
        assertEquals("http://localhost:8080", login().getString("serverUrl", null));
    }
}
