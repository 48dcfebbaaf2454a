package jp.co.vellato.android.makankou.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.makankou.TestUtil;
import jp.co.vellato.android.makankou.model.PictureImage;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageConnectorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    private int insert(LocalStorageConnector db, String filename) throws Exception {
        new File(app.getFilesDir(), filename).createNewFile();
        final PictureImage image = new PictureImage();
        image.setLocalFilename(filename);
        image.setContentsPath("");
        return db.createPictureImage(image);
    }

    @Test
    public void insertListGetAndDelete() throws Exception {
        final LocalStorageConnector db = LocalStorageConnector.getInstance(app);
        final int first = insert(db, "makankou_1.gif");
        final int second = insert(db, "makankou_2.gif");
        assertTrue(second > first);

        final List<String> names = new ArrayList<String>();
        for (PictureImage image : db.getPictureImageList()) {
            names.add(image.getLocalFilename());
        }
        assertEquals("newest first", List.of("makankou_2.gif", "makankou_1.gif"), names);
        assertEquals("makankou_1.gif", db.getPictureImage(first).getLocalFilename());
        // a null title is stored as the text "null"
        assertEquals("null", db.getPictureImage(first).getTitle());

        assertTrue(db.deletePictureImage(first));
        assertFalse("the GIF file goes with the row", new File(app.getFilesDir(), "makankou_1.gif").exists());
        assertTrue(new File(app.getFilesDir(), "makankou_2.gif").exists());
        assertFalse(db.getPictureImageList().iterator().next().getLocalFilename().equals("makankou_1.gif"));
    }

    @Test
    public void insertWithoutFilenameFails() {
        assertEquals(-1, LocalStorageConnector.getInstance(app).createPictureImage(new PictureImage()));
    }
}
