/*
 * Tests the login screen. logIn types a user name and password, clicks login, and waits until
 * either a token is stored or a toast appears, so it returns on both success and refusal. Other
 * tests reuse logIn to get a logged-in account, and TestUtil.reset runs after each test.
 */
package jp.co.vellato.android.makankou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logs in to the photo API stand-in that stubs/with-services.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingTest {
    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    /** Logs in as the user through the settings screen, as a user would, and gives the screen. */
    public static ActivitySetting logIn(String username, String password) throws Exception {
        final ActivitySetting activity = Robolectric.setupActivity(ActivitySetting.class);
        ((EditText) activity.findViewById(R.id.editText_username)).setText(username);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        final SettingManager setting = SettingManager.getInstance(activity);
        // Waiting for either outcome means callers must check for themselves which one happened.
        TestUtil.waitFor(() -> setting.getAuthToken() != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void emptyPasswordStoresNothing() throws Exception {
        // An empty password is refused with a toast, and a fresh settings screen still finds no
        // token.
        logIn("alice" + System.nanoTime(), "");
        assertEquals("Enter your user name and password", ShadowToast.getTextOfLatestToast());
        assertNull(SettingManager.getInstance(Robolectric.setupActivity(ActivitySetting.class)).getAuthToken());
    }

    @Test
    public void logInShowsTheNameAndLogOutClearsIt() throws Exception {
        final String name = "bob" + System.nanoTime();
        final ActivitySetting activity = logIn(name, "pw");
        final SettingManager setting = SettingManager.getInstance(activity);
        assertNotNull(setting.getAuthToken());
        assertEquals(name, setting.getUsername());
        final TextView status = (TextView) activity.findViewById(R.id.textView_status);
        assertEquals("Logged in as " + name, status.getText().toString());

        // Logout clears the token and the name at once, resets the status text and disables its
        // own button.
        activity.findViewById(R.id.button_logout).performClick();
        assertNull(setting.getAuthToken());
        assertNull(setting.getUsername());
        assertEquals("Not logged in", status.getText().toString());
        assertFalse(activity.findViewById(R.id.button_logout).isEnabled());
    }

    @Test
    public void refusedLoginStoresNothing() throws Exception {
        final String name = "carol" + System.nanoTime();
        // The first login with 'right' succeeds for the new name. After logout, 'wrong' for the
        // same name is refused and nothing is stored.
        logIn(name, "right").findViewById(R.id.button_logout).performClick();
        final ActivitySetting activity = logIn(name, "wrong");
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertNull(SettingManager.getInstance(activity).getAuthToken());
    }
}
