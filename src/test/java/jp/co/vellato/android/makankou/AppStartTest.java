/*
 * Launches the app through the package manager's launch intent and draws its window into
 * target/app-start.png. It then clicks each of the four title buttons and checks which screen each
 * one starts.
 */
package jp.co.vellato.android.makankou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher does (the manifest's MAIN/LAUNCHER activity, after the
 * Application) and writes a screenshot of its window to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    @Test
    public void launcherShowsTitleScreenWithItsButtons() throws Exception {
        // The launch intent is looked up by package name, so the test follows whichever activity
        // the manifest marks for launch.
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.co.vellato.android.makankou");
        final Activity title = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        final View window = title.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode renders real
        // pixels into it.
        final Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // Falls back to the working directory when the basedir property is unset.
        final File png = new File(System.getProperty("basedir", "."), "target/app-start.png");
        final FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        assertOpens(title, R.id.button_setting, ActivitySetting.class);
        assertOpens(title, R.id.button_notice, ActivityPushMessage.class);
        assertOpens(title, R.id.button_gallery, ActivityGallery.class);
        assertOpens(title, R.id.button_camera, ActivityCamera.class);
    }

    private static void assertOpens(Activity title, int buttonId, Class<?> screen) {
        title.findViewById(buttonId).performClick();
        // getNextStartedActivity removes the intent from the queue, so each click is checked
        // against only its own start.
        assertEquals(screen.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
    }
}
