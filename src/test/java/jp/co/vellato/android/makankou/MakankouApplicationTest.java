package jp.co.vellato.android.makankou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.vellato.android.utils.SocialIntent;

@RunWith(RobolectricTestRunner.class)
public class MakankouApplicationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    @Test
    public void onCreateSetsUpCacheAndParseAgainstTheSetting() throws Exception {
        final File cache = new File(app.getFilesDir(), "cache");
        assertTrue(cache.isDirectory());
        assertEquals(cache.getAbsolutePath(), MakankouApplication.gImageCache.getCacheDir());
        // Parse answers from the server the setting names
        final ParseObject row = new ParseObject("AppStart");
        row.put("n", 1);
        row.save();
        assertEquals(1, ParseQuery.getQuery("AppStart").get(row.getObjectId()).getInt("n"));
    }

    @Test
    public void toBytesAndConvertToString() throws Exception {
        final byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertArrayEquals(data, MakankouApplication.toBytes(new ByteArrayInputStream(data)));
        assertEquals(0, MakankouApplication.toBytes(new ByteArrayInputStream(new byte[0])).length);
        assertEquals("a\nbé\n", MakankouApplication.convertToString(
                new ByteArrayInputStream("a\r\nbé".getBytes("UTF-8"))));
        assertNull(MakankouApplication.convertToString(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        }));
    }

    @Test
    public void limitedModelIsDecidedOncePerInstall() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "V10B");
        assertTrue(MakankouApplication.LimitedFeatureUtil.getInstance(app).isLimitedModel());
        // a new process on another model still reads the stored answer
        TestUtil.reset();
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "v10b");
        assertTrue(MakankouApplication.LimitedFeatureUtil.getInstance(app).isLimitedModel());
        app.getSharedPreferences("limit_feature", 0).edit().clear().commit();
        TestUtil.reset();
        assertFalse(MakankouApplication.LimitedFeatureUtil.getInstance(app).isLimitedModel());
    }

    @Test
    public void galleryTabIndexDefaultsToMyPageAndRejectsOutOfRange() {
        final SettingManager setting = SettingManager.getInstance(app);
        assertEquals(2, setting.getGalleryTabIndex());
        setting.setGalleyTabIndex(0);
        try {
            setting.setGalleyTabIndex(3);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, setting.getGalleryTabIndex());
    }

    @Test
    public void copyFileWritesTmpCopyInExternalCache() throws Exception {
        final File src = new File(app.getFilesDir(), "a.gif");
        final FileOutputStream out = new FileOutputStream(src);
        out.write("GIF89a-data".getBytes("UTF-8"));
        out.close();
        final String copy = SocialIntent.copyFile(app, src.getAbsolutePath(), "gif");
        assertEquals(new File(app.getExternalCacheDir(), "tmp.gif").getAbsolutePath(), copy);
        assertEquals("GIF89a-data", MakankouApplication.convertToString(new java.io.FileInputStream(copy)).trim());
    }
}
