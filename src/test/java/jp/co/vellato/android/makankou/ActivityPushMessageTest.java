/*
 * Tests the notice list against a local Parse REST server. clearMessages deletes every Message row
 * before each test. seed then adds rows with rest, one at a time, so the last one seeded is the
 * newest. loaded waits until the list has an adapter and a laid-out row. readLabel reads a row's
 * read-mark visibility. pressUp sends the home item to onOptionsItemSelected.
 */
package jp.co.vellato.android.makankou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import jp.co.vellato.android.makankou.model.MessageDetail;

/** Notices from Message rows seeded on the shared parse-server (only these tests use Message). */
@RunWith(RobolectricTestRunner.class)
public class ActivityPushMessageTest {
    /**
     * PNG bytes that the tests upload as a Parse file and attach to notices, so image loading in
     * rows and popups can be checked.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearMessages() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Fetches up to 1000 rows in one GET, then deletes them all with a single batch call.
        var rows = new JSONObject(rest("GET", "classes/Message?limit=1000", null)).getJSONArray("results");
        var ops = new JSONArray();
        // Each row becomes one DELETE operation in Parse's batch format, with its path under
        // /parse.
        for (int i = 0; i < rows.length(); i++) ops.put(new JSONObject().put("method", "DELETE")
                .put("path", "/parse/classes/Message/" + rows.getJSONObject(i).getString("objectId")));
        // An empty table sends no batch request at all.
        if (ops.length() > 0) rest("POST", "batch", new JSONObject().put("requests", ops).toString().getBytes());
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    @Test
    public void titleListsNewestPublishedNoticesAndOpensOne() throws Exception {
        // The upload reply carries the stored file name, and seed writes it into each row's File
        // pointer.
        var image = new JSONObject(rest("POST", "files/notice.png", PNG)).getString("name");
        // 31 published rows and one draft: the list holds 30, so the draft is left out and the
        // oldest row, m1, falls off the end.
        for (int i = 1; i <= 31; i++) seed("m" + i, true, image);
        seed("draft", false, image);
        var title = Robolectric.setupActivity(ActivityTitle.class);
        title.findViewById(R.id.button_notice).performClick();
        var push = Robolectric.buildActivity(ActivityPushMessage.class,
                shadowOf(title).getNextStartedActivity()).setup().get();
        var list = loaded(push);
        assertEquals(30, list.getCount());
        // Newest first: m31 is at position 0 and m2 at 29, which shows both the order and the cap
        // of 30.
        assertEquals("m31", ((MessageDetail) list.getItemAtPosition(0)).getTitle());
        assertEquals("m2", ((MessageDetail) list.getItemAtPosition(29)).getTitle());

        shadowOf(list).performItemClick(0);
        var popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("m31", ((TextView) popup.findViewById(R.id.detail_title)).getText().toString());
        TextView detail = popup.findViewById(R.id.detail_detail);
        assertEquals("about m31", detail.getText().toString());
        // The detail text carries a link span at its start, and the span's URL is the row's link
        // field.
        assertEquals("http://example.com/m31",
                ((Spanned) detail.getText()).getSpans(0, 9, URLSpan.class)[0].getURL());
        ImageView picture = popup.findViewById(R.id.detail_image);
        TestUtil.waitFor(() -> picture.getDrawable() != null);
        assertEquals(1, picture.getDrawable().getIntrinsicWidth());
        // The read mark is awaited because it appears after the click returns, not during it.
        TestUtil.waitFor(() -> readLabel(list, 0) == View.VISIBLE);

        // Opened from the title screen, Up finishes this screen and starts nothing.
        pressUp(push);
        assertTrue(push.isFinishing());
        assertNull(shadowOf(push).getNextStartedActivity());
    }

    @Test
    public void readStateStaysAfterReopening() throws Exception {
        seed("old", true, null);
        seed("new", true, null);
        var list = loaded(Robolectric.buildActivity(ActivityPushMessage.class).setup().get());
        // Only 'old' (row 1, since 'new' was seeded last) is opened. The second screen built below
        // must still show it read and row 0 unread.
        shadowOf(list).performItemClick(1);
        TestUtil.waitFor(() -> readLabel(list, 1) == View.VISIBLE);

        var again = loaded(Robolectric.buildActivity(ActivityPushMessage.class).setup().get());
        assertEquals(View.INVISIBLE, readLabel(again, 0));
        assertEquals(View.VISIBLE, readLabel(again, 1));
    }

    @Test
    public void rowReusedForANoticeWithoutImageDropsTheOldImage() throws Exception {
        seed("plain", true, null);
        seed("pictured", true, new JSONObject(rest("POST", "files/notice.png", PNG)).getString("name"));
        var list = loaded(Robolectric.buildActivity(ActivityPushMessage.class).setup().get());
        // The pictured notice was seeded last, so it is row 0. Its image must load before the view
        // is rebound.
        ImageView picture = list.getChildAt(0).findViewById(R.id.msg_image);
        TestUtil.waitFor(() -> picture.getDrawable() != null);
        // as the list does on scrolling: row 0's view is bound to the notice in row 1
        var reused = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals("plain", ((TextView) reused.findViewById(R.id.msg_title)).getText().toString());
        // Binding a notice without an image must clear the picture left by the previous notice.
        assertNull(((ImageView) reused.findViewById(R.id.msg_image)).getDrawable());
    }

    @Test
    public void noPublishedNoticeShowsEmptyTextAndUpFromNotificationOpensTitle() throws Exception {
        // Only a draft exists, so no adapter is set and the empty text is shown instead.
        seed("draft", false, null);
        var push = Robolectric.buildActivity(ActivityPushMessage.class).setup().get();
        var empty = push.findViewById(R.id.msg_emptyText);
        TestUtil.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertNull(push.getListAdapter());

        // Started directly, not from the title screen, so Up starts ActivityTitle.
        pressUp(push);
        assertEquals(ActivityTitle.class.getName(),
                shadowOf(push).getNextStartedActivity().getComponent().getClassName());
    }

    private static ListView loaded(ActivityPushMessage push) throws Exception {
        var list = push.getListView();
        // Waits for a laid-out child as well as the adapter, because callers call getChildAt right
        // afterwards.
        TestUtil.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private static int readLabel(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.msg_AsRead).getVisibility();
    }

    private static void pressUp(ActivityPushMessage push) {
        // A menu item with android.R.id.home is what the action bar's Up button delivers.
        push.onOptionsItemSelected(new ActionMenuItem(push, 0, android.R.id.home, 0, 0, "up"));
    }

    private static void seed(String title, boolean publish, String image) throws Exception {
        // The detail and link are derived from the title, which lets the first test check the
        // popup by name alone.
        var row = new JSONObject().put("title", title).put("detail", "about " + title)
                .put("link", "http://example.com/" + title).put("publish", publish);
        if (image != null) row.put("image", new JSONObject().put("__type", "File").put("name", image));
        rest("POST", "classes/Message", row.toString().getBytes());
    }

    private static String rest(String method, String path, byte[] body) throws Exception {
        var c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        // Every call sends the application id and master key headers, so rows can be written and
        // deleted directly.
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", "makankou-master-key");
        if (body != null) {
            c.setDoOutput(true);
            // A path ending in .png is a file upload sent as image/png; every other body is JSON.
            c.setRequestProperty("Content-Type", path.endsWith(".png") ? "image/png" : "application/json");
            c.getOutputStream().write(body);
        }
        // Reading the input stream completes the request, and an error status throws here and
        // fails the test.
        try (var in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
