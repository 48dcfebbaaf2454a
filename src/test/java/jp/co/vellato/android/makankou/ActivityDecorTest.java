/*
 * Exercises the decor screen under Robolectric. open() writes fifteen 300x400 grey JPEGs as the
 * camera would and builds the activity. Each test then adds stamps from the grid, drags, taps and
 * pinches them through the stamp container with hand-made MotionEvents, and saves. save() presses
 * the first menu item, waits for the activity to finish, finds the GIF from its database row and
 * reads every frame back with ImageIO. gray() maps a container point onto the GIF through ratio
 * and tells whether only the background shows there, which is how the tests check where stamps
 * were drawn.
 */
package jp.co.vellato.android.makankou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import jp.co.vellato.android.makankou.database.LocalStorageConnector;
import jp.co.vellato.android.makankou.model.PictureImage;
import jp.co.vellato.android.makankou.widget.CustomView;

/** Decorates the 15 frames the camera leaves (frame i is gray 10 * i) and saves the GIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityDecorTest {
    private ActivityDecor decor;
    private ViewGroup stamps;
    /**
     * GIF pixels per container pixel: the 300-pixel frame width over the container's width, so a
     * container 600 wide gives 0.5 and point (20, 76) reads GIF pixel (10, 38).
     */
    private float ratio;

    @Before
    public void open() throws Exception {
        for (int i = 0; i < 15; i++) {
            final Bitmap frame = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            // Frame i is grey 10 * i, from black at frame 0 to 140 at frame 14, so each saved
            // frame can be told apart by its background.
            frame.eraseColor(Color.rgb(10 * i, 10 * i, 10 * i));
            final FileOutputStream out = new FileOutputStream(
                    new File(RuntimeEnvironment.getApplication().getFilesDir(), i + ".jpg"));
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        }
        decor = Robolectric.buildActivity(ActivityDecor.class).setup().windowFocusChanged(true).get();
        stamps = (ViewGroup) decor.findViewById(R.id.stampContainer);
        // Read after setup; a container width of 0 would make ratio infinite.
        ratio = 300F / stamps.getWidth();
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    @Test
    public void decoratesAndSavesTheGif() throws Exception {
        // The preview plays the 15 frames as an AnimationDrawable.
        final AnimationDrawable play = (AnimationDrawable) ((ImageView) decor.findViewById(R.id.imageView)).getDrawable();
        assertEquals(15, play.getNumberOfFrames());
        assertTrue(play.isRunning());

        final CustomView a = addStamp(0);
        // The drag starts on stamp a at the top left (stamps are 96 wide) and moves it by 100 on
        // each axis, so its top left is now (100, 100).
        touch(20, 70, 120, 170);
        assertEquals(100, a.mCurrentX, 0.01);
        // (150, 150) falls inside the moved stamp, and action 2 mirrors it.
        tap(150, 150, 2);
        assertEquals(-1, a.mReverse);
        // A second stamp at the top left, above a in drawing order.
        addStamp(5);

        decor.findViewById(R.id.button_addText).performClick();
        // A new text opens the text screen empty, and 'Hi' becomes a third view at the top left.
        enterText("", "Hi");
        // (5, 5) hits the text, the topmost view there, and action 2 reopens it for editing.
        tap(5, 5, 2);
        // The text screen shows 'Hi' again, and it becomes 'Yo' in the same view.
        enterText("Hi", "Yo");
        decor.findViewById(R.id.button_addText).performClick();
        // An empty text adds no view, so the count stays at three: a, stamp 5 and the text.
        enterText("", "");
        assertEquals(3, stamps.getChildCount());
        // Deletes the view at (60, 80); the later check at (20, 76) shows it was stamp 5, as
        // nothing is left there.
        tap(60, 80, 0);
        assertEquals(2, stamps.getChildCount());

        // Back asks for confirmation instead of leaving; dismissing the question keeps the editor
        // open.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(decor.getString(R.string.sure_back), shadowOf(ask).getMessage().toString());
        ask.dismiss();
        assertFalse(decor.isFinishing());

        final BufferedImage[] gif = save();
        // A successful save opens the gallery on tab index 2 and flags it to refresh.
        assertEquals(ActivityGallery.class.getName(), shadowOf(decor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, SettingManager.getInstance(decor).getGalleryTabIndex());
        assertTrue(ActivityGallery.sRefreshFlag);
        for (int i = 0; i < 15; i++) {
            // The bottom-right corner holds no stamp: its blue byte must be frame i's grey, 10 *
            // i, within 16 to allow for JPEG and GIF colour loss.
            assertEquals(10 * i, gif[i].getRGB(280, 380) & 0xff, 16);
            // Nothing remains where the deleted stamp was.
            assertTrue(gray(gif[i], 20, 76));
            // (148, 190) lies inside mirrored stamp a, which spans 100 to 196, so it must show
            // colour.
            assertFalse(gray(gif[i], 148, 190));
            int blue = 0;
            // Counts the pixels of the top-left 40x40 whose blue byte exceeds 200; the text 'Yo'
            // sits there in the colour picked on the text screen.
            for (int x = 0; x < 40; x++) {
                for (int y = 0; y < 40; y++) {
                    blue += (gif[i].getRGB(x, y) & 0xff) > 200 ? 1 : 0;
                }
            }
            assertTrue(blue > 20);
        }
    }

    @Test
    public void blankFramesDrawNothing() throws Exception {
        addStamp(53);
        addStamp(6);
        // Drags the topmost stamp, 6, 150 pixels right from the top left; stamp 53 stays at the
        // top left.
        touch(20, 76, 170, 76);
        final BufferedImage[] gif = save();
        for (int i = 0; i < 15; i++) {
            // Stamp 53 shows at (20, 76) in every frame but the last, which is left bare there.
            assertEquals("m23 frame " + i, i == 14, gray(gif[i], 20, 76));
            // Stamp 6 leaves its spot bare in frames 0 to 4 and shows from frame 5 on.
            assertEquals("m25 frame " + i, i < 5, gray(gif[i], 170, 76));
        }
    }

    @Test
    public void mirroredStampIsSavedAsItStands() throws Exception {
        addStamp(0);
        touch(20, 70, 120, 170);
        // Stamp 0 now spans (100, 100) to (196, 196), mirrored, with its centre at (148, 148).
        tap(150, 150, 2);
        // two fingers turn it a quarter clockwise and scale it by 1.5 about its centre (148, 148)
        stamps.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 118, 148));
        stamps.dispatchTouchEvent(event(0x105, 118, 148, 178, 148));
        // The fingers go from 60 apart side by side to 90 apart one above the other: scale 90 / 60
        // = 1.5, and the angle goes from 0 to 90 degrees.
        stamps.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 148, 103, 148, 193));
        stamps.dispatchTouchEvent(event(0x106, 148, 103, 148, 193));
        stamps.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 148, 103));
        shadowOf(decor.getMainLooper()).idle();
        // the triangle covers (138, 208) only when mirrored before the turn and scaled; not (158, 108)
        final View screen = decor.findViewById(R.id.container);
        // Renders the container view to a bitmap, so the on-screen look can be checked before
        // saving.
        final Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        assertEquals(Color.RED, shot.getPixel(138, 208));
        // Black is frame 0's background, grey 0, showing through.
        assertEquals(Color.BLACK, shot.getPixel(158, 108));
        final BufferedImage frame = save()[0];
        // The saved first frame must match the screen: colour at (138, 208), background at (158,
        // 108).
        assertFalse(gray(frame, 138, 208));
        assertTrue(gray(frame, 158, 108));
    }

    @Test
    public void gifThatCannotBeWrittenKeepsTheEditorOpen() throws Exception {
        // a folder stands under each name that the next minute can give the GIF
        final SimpleDateFormat name = new SimpleDateFormat("'makankou_'yyyyMMddHHmmss'.gif'", Locale.US);
        // One folder for each second of the coming minute, named the way the activity names the
        // GIF, so whatever second the save lands on, its file path is taken by a folder.
        for (int s = 0; s < 60; s++) {
            new File(decor.getFilesDir(), name.format(new Date(System.currentTimeMillis() + s * 1000L))).mkdir();
        }
        pressSave();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // Saving runs behind a progress dialog, and its closing marks the end of the attempt.
        TestUtil.waitFor(() -> !progress.isShowing());
        // The failure toast names the file.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("makankou_"));
        assertFalse(decor.isFinishing());
        assertNull(shadowOf(decor).getNextStartedActivity());
        // No row was stored for the failed GIF.
        assertFalse(LocalStorageConnector.getInstance(decor).getPictureImageList().iterator().hasNext());
    }

    @Test
    public void everyStampOfTheGridAdds() {
        // Grid positions 0 to 53.
        for (int i = 0; i < 54; i++) {
            final CustomView stamp = addStamp(i);
            assertEquals(15, ((AnimationDrawable) stamp.getDrawable()).getNumberOfFrames());
            // Each stamp's drawable is 96 pixels wide, the width CustomView.setImageDrawable
            // records.
            assertEquals(96, stamp.mWidth);
        }
    }

    private CustomView addStamp(int position) {
        // Opens the stamp grid, picks an entry and idles so the new stamp is added; the newest
        // stamp is the container's last child.
        decor.findViewById(R.id.button_addStamp).performClick();
        shadowOf((GridView) decor.findViewById(R.id.stamplist)).performItemClick(position);
        shadowOf(decor.getMainLooper()).idle();
        return (CustomView) stamps.getChildAt(stamps.getChildCount() - 1);
    }

    /** One finger from (x, y) to (toX, toY) in the stamp container. */
    private void touch(float x, float y, float toX, float toY) {
        // The events go to the container, which routes them to the topmost stamp under the point.
        stamps.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        stamps.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, toX, toY));
        stamps.dispatchTouchEvent(event(MotionEvent.ACTION_UP, toX, toY));
    }

    /** Taps the view at (x, y) and picks an edit action: 0 delete, 1 front, 2 mirror or edit text. */
    private void tap(float x, float y, int action) {
        touch(x, y, x, y);
        // Clicks the item in the edit dialog that CustomView.showEditMenu just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private static MotionEvent event(int action, float... xy) {
        final int n = xy.length / 2;
        final int[] ids = new int[n];
        final PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            // Pointer ids 0 to n-1 match the indices, so CustomView's getX(0) and getX(1) read the
            // fingers in the order given.
            ids[i] = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The remaining arguments are meta state 0, x and y precision 1, device 0, edge flags 0,
        // source 0 and flags 0.
        return MotionEvent.obtain(0, 0, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Does what a user does on the text screen that the decor screen opened. */
    private void enterText(String shown, String typed) {
        // The intent the decor screen used to start the text screen; it also serves as the request
        // for receiveResult.
        final Intent request = shadowOf(decor).getNextStartedActivity();
        final ActivityTextInput input = Robolectric.buildActivity(ActivityTextInput.class, request).setup().get();
        final EditText edit = (EditText) input.findViewById(R.id.text_input);
        assertEquals(shown, edit.getText().toString());
        edit.setText(typed);
        ((ViewGroup) input.findViewById(R.id.text_colors)).getChildAt(5).performClick();
        input.findViewById(R.id.button_ok).performClick();
        // Hands the text screen's result back to the decor screen as if that screen had returned.
        shadowOf(decor).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        shadowOf(decor.getMainLooper()).idle();
    }

    /** Saves from the menu and gives the GIF's frames, after checking its file, delays and DB row. */
    private BufferedImage[] save() throws Exception {
        pressSave();
        // The decor screen finishes once the GIF is written.
        TestUtil.waitFor(decor::isFinishing);
        final PictureImage row = LocalStorageConnector.getInstance(decor).getPictureImageList().iterator().next();
        // The name is makankou_ plus fourteen digits, the timestamp pattern the failure test
        // copies.
        assertTrue(row.getLocalFilename().matches("makankou_\\d{14}\\.gif"));
        final ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(decor.getFilesDir(), row.getLocalFilename())));
        assertEquals(15, reader.getNumImages(true));
        final BufferedImage[] frames = new BufferedImage[15];
        for (int i = 0; i < 15; i++) {
            // Frame i's GIF metadata tree; delayTime is in hundredths of a second, so 10 means 0.1
            // s per frame.
            final IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            assertEquals("10", ((IIOMetadataNode) meta.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
            frames[i] = reader.read(i);
        }
        return frames;
    }

    private void pressSave() {
        // A detached action-bar menu that the activity fills; item 0 is save.
        final MenuBuilder menu = new MenuBuilder(decor);
        decor.onCreateOptionsMenu(menu);
        decor.onOptionsItemSelected(menu.getItem(0));
    }

    /** Whether the GIF shows only the gray frame at (x, y) of the screen's stamp container. */
    private boolean gray(BufferedImage frame, float x, float y) {
        // The container point is scaled into GIF pixels and truncated.
        final int c = frame.getRGB((int) (x * ratio), (int) (y * ratio));
        final int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
        // A pixel counts as grey when its channels spread less than 40: (100, 100, 100) spreads 0
        // and passes, while (255, 0, 0) spreads 255 and fails.
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 40;
    }
}
