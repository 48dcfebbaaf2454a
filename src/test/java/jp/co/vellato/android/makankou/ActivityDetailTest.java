/*
 * Tests the detail screen opened from an uploaded image's share link. A test logs in through the
 * settings screen, upload posts a two-frame GIF over HTTP and returns its share_key, and open
 * builds the VIEW intent from that key. The order matters: login, then upload, then open, and
 * logout before the second open. tearDown calls TestUtil.reset after every test, whether it passed
 * or failed.
 */
package jp.co.vellato.android.makankou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimatedImageDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Opens the share link of an uploaded GIF, as the browser hands it to the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityDetailTest {
    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    /** The share link resolves to the screen through the manifest, which opens. */
    private static ActivityDetail open(String host, String key) {
        // Both hosts the tests pass in must resolve to ActivityDetail; otherwise the check below
        // fails before any activity is built.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://" + host + "/funpicty/picture_images/share?key=" + key));
        // resolveActivity returns null when no filter matches, so a missing route shows up as a
        // NullPointerException rather than an assertion message.
        assertEquals(ActivityDetail.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(ActivityDetail.class, intent).setup().get();
    }

    /** Uploads a two-frame GIF as My page does (multipart POST); gives its share key. */
    private static String upload(String token) throws Exception {
        // The GIF is built in memory at 1x1 pixels, red then blue, 100 ms apart, so the screen
        // receives an animation and not a still.
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageOptions options = new ImageOptions().setDelay(100, TimeUnit.MILLISECONDS);
        new GifEncoder(gif, 1, 1, 0).addImage(new int[][] {{0xff0000}}, options)
                .addImage(new int[][] {{0x0000ff}}, options).finishEncoding();
        HttpURLConnection conn = (HttpURLConnection) new URL(
                "http://api.photoshare.example/funpicty/picture_images.json").openConnection();
        conn.setDoOutput(true);
        // The boundary XX must match the delimiters written below: each part opens with --XX, and
        // the body closes with --XX--.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
        try (OutputStream out = conn.getOutputStream()) {
            // The parts go in order: the auth_token field, then the raw GIF bytes as
            // picture_image[content], starting right after the part's blank line.
            out.write(("--XX\r\nContent-Disposition: form-data; name=\"auth_token\"\r\n\r\n" + token
                    + "\r\n--XX\r\nContent-Disposition: form-data; name=\"picture_image[content]\"\r\n\r\n")
                    .getBytes());
            out.write(gif.toByteArray());
            out.write("\r\n--XX--\r\n".getBytes());
        }
        // Any status other than 201 fails here, before the reply is parsed.
        assertEquals(201, conn.getResponseCode());
        return new JSONObject(MakankouApplication.convertToString(conn.getInputStream())).getString("share_key");
    }

    @Test
    public void shareLinkShowsTheImageAndLikesIt() throws Exception {
        // nanoTime makes the user name unique, so repeated runs against the same server don't
        // collide with earlier accounts.
        String name = "detail" + System.nanoTime();
        ActivitySetting setting = ActivitySettingTest.logIn(name, "pw");
        // The token stored by the login authorizes the upload, so the image belongs to name.
        String key = upload(SettingManager.getInstance(setting).getAuthToken());

        ActivityDetail activity = open("www.photoshare.example", key);
        TextView likes = (TextView) activity.findViewById(R.id.textView_like);
        ImageView gif = (ImageView) activity.findViewById(R.id.gifView);
        ImageView icon = (ImageView) activity.findViewById(R.id.imageView_userImage);
        // The GIF and the uploader's icon load asynchronously, and both are awaited before any
        // assertion.
        TestUtil.waitFor(() -> gif.getDrawable() instanceof AnimatedImageDrawable && icon.getDrawable() != null);
        assertTrue(((AnimatedImageDrawable) gif.getDrawable()).isRunning());
        assertEquals(name, ((TextView) activity.findViewById(R.id.textView_username)).getText().toString());
        assertEquals("0", likes.getText().toString());

        ImageView like = (ImageView) activity.findViewById(R.id.imageView_like);
        // Each click toggles the like, and the selected state is awaited before the count is read:
        // 0, then 1, then back to 0.
        like.performClick();
        TestUtil.waitFor(like::isSelected);
        assertEquals("1", likes.getText().toString());
        like.performClick();
        TestUtil.waitFor(() -> !like.isSelected());
        assertEquals("0", likes.getText().toString());

        // The first dialog item starts a chooser, and its wrapped EXTRA_INTENT is the mail intent.
        activity.findViewById(R.id.imageView_setting).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());

        // Logging out from the earlier settings screen clears the token, so the second detail
        // screen runs without a login.
        setting.findViewById(R.id.button_logout).performClick();
        ActivityDetail loggedOut = open("www.photo-app.example", key);
        TextView likes2 = (TextView) loggedOut.findViewById(R.id.textView_like);
        TestUtil.waitFor(() -> likes2.length() > 0);
        loggedOut.findViewById(R.id.imageView_like).performClick();
        // Without a token, a like click only prompts: a toast, then a start of the settings
        // screen.
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivitySetting.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownKeyFailsAndNoLinkIsRefused() throws Exception {
        open("www.photoshare.example", "nokey" + System.nanoTime());
        TestUtil.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Failed to get Image", ShadowToast.getTextOfLatestToast());
        // Without an intent there is no link to read, and setting up the screen throws.
        assertThrows(RuntimeException.class, () -> Robolectric.setupActivity(ActivityDetail.class));
    }
}
