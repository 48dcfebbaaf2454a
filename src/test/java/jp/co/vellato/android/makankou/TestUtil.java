package jp.co.vellato.android.makankou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseTestHelper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import jp.co.vellato.android.makankou.database.LocalStorageConnector;

/** Shared test plumbing: waiting on the main looper, and clearing the app's static state. */
public final class TestUtil {
    /** Waits for work that ends on the main looper (AsyncTask, Parse and Volley callbacks). */
    public static void await(CountDownLatch latch) throws InterruptedException {
        waitFor(() -> latch.getCount() == 0);
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each test gets a new application, so the singletons that hold the old one are dropped. */
    public static void reset() throws Exception {
        ParseTestHelper.reset();
        clear(SettingManager.class, "mInstance");
        clear(LocalStorageConnector.class, "mInstance");
        clear(MakankouApplication.LimitedFeatureUtil.class, "sInstance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
