/*
 * Tests the gallery's tabs against the photo API. The tab index is stored through SettingManager:
 * 1 is the recent list and 2 is My page. saveGif writes local GIFs with their DB rows, and upload
 * logs in and sends them from My page. The list helpers wait on asynchronous loads: list waits for
 * the shown fragment's adapter, reload waits for a new adapter object, and row scrolls a position
 * into view. Other users' uploads share the server lists, so rows are picked out by user name
 * through rowsOf.
 */
package jp.co.vellato.android.makankou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import jp.co.vellato.android.extension.graphics.GifEncoder;
import jp.co.vellato.android.makankou.database.LocalStorageConnector;
import jp.co.vellato.android.makankou.model.PictureImage;

/** The gallery against the photo API stand-in, with GIFs saved as ActivityDecor does and uploaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    /** A 2-frame GIF w x 8 in files/ with its DB row. */
    private File saveGif(int w) throws Exception {
        // nanoTime keeps the names unique, and the DB row records only the file name, not the
        // path.
        File file = new File(app.getFilesDir(), "makankou_" + System.nanoTime() + ".gif");
        FileOutputStream out = new FileOutputStream(file);
        GifEncoder gif = new GifEncoder();
        gif.setDelay(100);
        gif.start(out);
        // Two solid frames, red then blue, each w by 8. The width is what tests read back as
        // intrinsic width to tell images apart.
        for (int color : new int[] { 0xffff0000, 0xff0000ff }) {
            Bitmap frame = Bitmap.createBitmap(w, 8, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            gif.addFrame(frame);
        }
        gif.finish();
        out.close();
        PictureImage pi = new PictureImage();
        pi.setLocalFilename(file.getName());
        pi.setTitle("");
        pi.setContentsPath("");
        LocalStorageConnector.getInstance(app).createPictureImage(pi);
        return file;
    }

    private int localRows() {
        int n = 0;
        for (PictureImage pi : LocalStorageConnector.getInstance(app).getPictureImageList()) n++;
        return n;
    }

    private ActivityGallery open(int tab) {
        // The index is stored before setup, so the new gallery opens on that tab.
        SettingManager.getInstance(app).setGalleyTabIndex(tab);
        return Robolectric.setupActivity(ActivityGallery.class);
    }

    private static ListFragment shown(ActivityGallery g) {
        // Tabs are placed in android.R.id.content, so this returns the current tab, or null before
        // one is attached.
        return (ListFragment) g.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static ListView list(ActivityGallery g) throws Exception {
        TestUtil.waitFor(() -> shown(g) != null && shown(g).getListAdapter() != null);
        return shown(g).getListView();
    }

    /** Clicks id in the row and waits for the list's new data. */
    private static void reload(ListView list, View row, int id) throws Exception {
        // Compares adapter identity: a reload sets a new adapter, so any change means the data has
        // arrived.
        var old = list.getAdapter();
        row.findViewById(id).performClick();
        TestUtil.waitFor(() -> list.getAdapter() != old);
    }

    private static View row(ListView list, int pos) throws Exception {
        list.setSelection(pos);
        // Scrolling settles during layout, so the position is awaited before being mapped to a
        // child; with rows 3 to 7 visible, position 5 is child 2.
        TestUtil.waitFor(() -> pos >= list.getFirstVisiblePosition() && pos <= list.getLastVisiblePosition());
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static PictureImage item(ListView list, int pos) {
        return (PictureImage) list.getAdapter().getItem(pos);
    }

    /** Positions of the user's images, in list order. */
    private static List<Integer> rowsOf(ListView list, String user) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (user.equals(item(list, i).getUser().getUsername())) rows.add(i);
        }
        return rows;
    }

    private static AnimatedImageDrawable gif(View row) throws Exception {
        ImageView view = row.findViewById(R.id.gifView);
        // The cast expects an animated drawable, so a still image fails here with
        // ClassCastException.
        TestUtil.waitFor(() -> view.getDrawable() != null);
        return (AnimatedImageDrawable) view.getDrawable();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Logs in as user and uploads GIFs of these widths from My page, oldest first. */
    private void upload(String user, int... widths) throws Exception {
        ActivitySettingTest.logIn(user, "pw");
        // Widths are saved in reverse, and row 0 is uploaded each time. For widths 10 and 14, 14
        // is saved first, 10 is uploaded first, and 14 ends up as the newest upload.
        for (int i = widths.length - 1; i >= 0; i--) saveGif(widths[i]);
        ListView list = list(open(2));
        for (int left = widths.length - 1; left >= 0; left--) {
            reload(list, row(list, 0), R.id.imageView_upload);
            // Each upload removes one local row, counting down to 0.
            assertEquals(left, localRows());
        }
        // they play on My page, newest first (and are cached before another gallery fetches them)
        for (int i = 0; i < widths.length; i++) assertEquals(widths[i], gif(row(list, widths.length - 1 - i)).getIntrinsicWidth());
    }

    private static void logOut() {
        // Logs out through a fresh settings screen, which clears the stored token shared by every
        // screen.
        Robolectric.setupActivity(ActivitySetting.class).findViewById(R.id.button_logout).performClick();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers an empty package entry so the app can find that package by name.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Clicks id in the row once the row shows it, and gives the intent that it started. */
    private static Intent click(ActivityGallery g, View row, int id) throws Exception {
        TestUtil.waitFor(() -> row.findViewById(id).getVisibility() == View.VISIBLE);
        row.findViewById(id).performClick();
        // The started intent is taken off the queue, so each call returns only what this click
        // started.
        return shadowOf(g).getNextStartedActivity();
    }

    private static View like(ListView list, int pos, String count) throws Exception {
        View row = row(list, pos);
        row.findViewById(R.id.imageView_like).performClick();
        // Waits for the count text and not the selected state, since the count is what each caller
        // checks.
        TestUtil.waitFor(() -> text(row, R.id.textView_like).equals(count));
        return row;
    }

    private static void assertAsksToLogIn(ActivityGallery g) {
        // Runs pending main-looper work so the toast and the settings start have happened before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivitySetting.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryOpensOnTheStoredTabAndMyPageRefreshes() throws Exception {
        saveGif(10);
        var c = Robolectric.buildActivity(ActivityGallery.class).setup();
        // No tab is chosen in this test, yet the gallery opens on My page and lists the one saved
        // GIF.
        assertTrue(shown(c.get()) instanceof FragmentMypage);
        assertEquals(1, list(c.get()).getAdapter().getCount());

        c.get().getSupportActionBar().setSelectedNavigationItem(1);
        TestUtil.waitFor(() -> shown(c.get()) instanceof FragmentPopular);
        assertEquals("recent", shown(c.get()).getArguments().getString("tab_type"));
        // Choosing tab 1 also stores it, so a gallery built afterwards opens on FragmentPopular
        // too.
        assertTrue(shown(Robolectric.setupActivity(ActivityGallery.class)) instanceof FragmentPopular);

        c.get().getSupportActionBar().setSelectedNavigationItem(2);
        TestUtil.waitFor(() -> shown(c.get()) instanceof FragmentMypage);
        list(c.get());
        saveGif(12);
        // With sRefreshFlag set, pause and resume reload My page to two rows and clear the flag.
        ActivityGallery.sRefreshFlag = true;
        c.pause().resume();
        TestUtil.waitFor(() -> shown(c.get()).getListAdapter() != null && shown(c.get()).getListAdapter().getCount() == 2);
        assertFalse(ActivityGallery.sRefreshFlag);
    }

    @Test
    public void popularRanksTheMostLikedFirstAndLikesOnlyLoggedIn() throws Exception {
        String me = "pop" + System.nanoTime();
        upload(me, 10, 14);
        ListView list = list(open(1));
        List<Integer> mine = rowsOf(list, me);
        // Likes the older of the two images; the row then shows it selected with a count of 1.
        View row = like(list, mine.get(1), "1");
        assertTrue(row.findViewById(R.id.imageView_like).isSelected());
        // the row recycled for the newer image shows that one only
        list.getAdapter().getView(mine.get(0), row, list);
        // Rebinding the view to the newer image resets both the selection and the count, so
        // nothing carries over from the liked image.
        assertFalse(row.findViewById(R.id.imageView_like).isSelected());
        assertEquals("0", text(row, R.id.textView_like));
        assertEquals(14, gif(row).getIntrinsicWidth());
        like(list, mine.get(0), "1");

        logOut();
        var c = Robolectric.buildActivity(ActivityGallery.class).setup();
        list = list(c.get());
        View out = row(list, rowsOf(list, me).get(1));
        out.findViewById(R.id.imageView_like).performClick();
        // Logged out, the like is refused and the count stays at 1.
        assertAsksToLogIn(c.get());
        assertEquals("1", text(out, R.id.textView_like));

        // logged in from the prompt, back on the same screen: its list reloads and like works
        c.pause().stop();
        ActivitySettingTest.logIn("other" + System.nanoTime(), "pw");
        // The adapter from before login is kept, so the wait below can see when a new one replaces
        // it.
        var loggedOut = list.getAdapter();
        c.restart().resume();
        ListView back = list;
        TestUtil.waitFor(() -> back.getAdapter() != loggedOut);
        // The second user's like raises the older image to 2.
        like(list, rowsOf(list, me).get(1), "2");
        list = list(open(0));
        List<Integer> ranked = rowsOf(list, me);
        // On tab 0 my first row has the smaller server id, the older upload with 2 likes, ahead of
        // the newer one with 1.
        assertTrue("2 likes first", item(list, ranked.get(0)).getServerId() < item(list, ranked.get(1)).getServerId());
        assertTrue(row(list, ranked.get(0)).findViewById(R.id.imageView_like).isSelected());
        // The current user liked this image, so it shows selected, and clicking again unlikes it
        // back to 1.
        assertFalse(like(list, ranked.get(0), "1").findViewById(R.id.imageView_like).isSelected());
    }

    @Test
    public void recentShowsNewestFirstWithUserPlaysGifReportsAndShares() throws Exception {
        String me = "rec" + System.nanoTime();
        // Both apps this test shares to are installed first.
        install("jp.naver.line.android");
        install("com.twitter.android");
        upload(me, 10, 14);
        ActivityGallery g = open(1);
        ListView list = list(g);
        int pos = rowsOf(list, me).get(0);
        PictureImage pi = item(list, pos);
        View row = row(list, pos);
        AnimatedImageDrawable gif = gif(row);
        assertEquals("newest first", 14, gif.getIntrinsicWidth());
        assertEquals(me, text(row, R.id.textView_username));
        ImageView icon = row.findViewById(R.id.imageView_userImage);
        TestUtil.waitFor(() -> {
            // Each poll advances the main looper by 200 ms, so delayed tasks run before the icon
            // is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return icon.getDrawable() != null && icon.getDrawable().getIntrinsicWidth() == 48;
        });

        assertTrue(gif.isRunning());
        // Clicking the GIF toggles playback: it stops, then starts again.
        row.findViewById(R.id.gifView).performClick();
        assertFalse(gif.isRunning());
        row.findViewById(R.id.gifView).performClick();
        assertTrue(gif.isRunning());

        row.findViewById(R.id.imageView_setting).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent mail = shadowOf(g).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@photoshare.example", mail.getData().getSchemeSpecificPart());
        // The report mail names the image by its server id at the end of its text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" id:" + pi.getServerId()));

        Intent sent = click(g, row, R.id.share_line);
        assertEquals("jp.naver.line.android", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("share?key=" + pi.getShareKey()));
        sent = click(g, row, R.id.share_twitter);
        assertEquals("com.twitter.android", sent.getPackage());
        // The second app gets the image itself as a stream.
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void myPageSharesAndDeletesALocalGifAndUploadsOnlyLoggedIn() throws Exception {
        File file = saveGif(10);
        ActivityGallery g = open(2);
        ListView list = list(g);
        View row = row(list, 0);
        assertEquals(10, gif(row).getIntrinsicWidth());
        row.findViewById(R.id.imageView_upload).performClick();
        // No login in this test, so the upload only prompts.
        assertAsksToLogIn(g);

        Intent sent = click(g, row, R.id.imageView_share);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri copy = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream points to another file whose bytes equal the saved GIF.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(copy.getPath()).toPath()));

        row.findViewById(R.id.imageView_setting).performClick();
        // button1 is the dialog's positive button. Confirming deletes the file and the DB row, and
        // the list reloads empty.
        reload(list, ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.R.id.button1);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(file.exists());
        assertEquals(0, localRows());
    }

    @Test
    public void myPageReloadedTwiceWhileFetchingListsEachImageOnce() throws Exception {
        upload("twice" + System.nanoTime(), 10);
        saveGif(12);
        saveGif(14);
        ListView list = list(open(2));
        // One uploaded image plus two local ones makes three rows.
        assertEquals(3, list.getAdapter().getCount());
        // both local rows are deleted while the fetches wait behind another task
        CountDownLatch release = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocking task holds back every
        // AsyncTask queued after it until release.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            for (int pos = 0; pos < 2; pos++) {
                row(list, pos).findViewById(R.id.imageView_setting).performClick();
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Released in finally, so a failing click can't leave the executor blocked for later
            // tests.
            release.countDown();
        }
        CountDownLatch fetched = new CountDownLatch(1);
        // Queued after both reloads, this runs only once they have finished. The list must then
        // show the uploaded image exactly once.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        TestUtil.await(fetched);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void myPageUploadsSharesAndDeletesOnTheServer() throws Exception {
        String me = "mine" + System.nanoTime();
        install("com.facebook.katana");
        install("com.twitter.android");
        upload(me, 10);
        ActivityGallery g = open(2);
        ListView list = list(g);
        PictureImage pi = item(list, 0);
        assertEquals(me, pi.getUser().getUsername());
        View row = row(list, 0);

        Intent sent = click(g, row, R.id.share_facebook);
        assertEquals("com.facebook.katana", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("share?key=" + pi.getShareKey()));
        sent = click(g, row, R.id.share_twitter);
        assertTrue(row.findViewById(R.id.share_twitter).isEnabled());
        assertEquals("com.twitter.android", sent.getPackage());
        Intent mail = click(g, row, R.id.share_mail).getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail text is a fixed message followed by this image's share link.
        assertEquals("Look at my moving picture! http://www.photoshare.example/funpicty/picture_images/share?key="
                + pi.getShareKey(), mail.getStringExtra(Intent.EXTRA_TEXT));
        // the share icon sends the GIF that the row cached
        sent = click(g, row, R.id.imageView_share);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The cache file is keyed by server id, and the shared stream must hold the same bytes.
        File cached = new File(MakankouApplication.gImageCache.getImagePath(String.valueOf(pi.getServerId())));
        assertArrayEquals(Files.readAllBytes(cached.toPath()),
                Files.readAllBytes(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));

        row.findViewById(R.id.imageView_setting).performClick();
        reload(list, ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.R.id.button1);
        // The deleted upload also disappears from the recent tab, so the deletion reached the
        // server.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(rowsOf(list(open(1)), me).isEmpty());
    }
}
