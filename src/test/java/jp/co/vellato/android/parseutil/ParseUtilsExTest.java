package jp.co.vellato.android.parseutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import bolts.Task;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.co.vellato.android.makankou.TestUtil;

/** Runs against the parse-server that stubs/with-services.sh starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParseUtilsExTest {
    private ParseException mError;

    @After
    public void tearDown() throws Exception {
        TestUtil.reset();
    }

    private SaveCallback callback(final CountDownLatch done) {
        return new SaveCallback() {
            @Override
            public void done(ParseException e) {
                mError = e;
                done.countDown();
            }
        };
    }

    private ParseUser signUp() throws ParseException {
        final ParseUser user = new ParseUser();
        user.setUsername("user" + System.nanoTime());
        user.setPassword("secret");
        user.signUp();
        return user;
    }

    @Test
    public void userWithoutScreenNameIsNotAvailable() throws Exception {
        assertFalse(ParseUtilsEx.isAvailableUser(null));
        final ParseUser user = signUp();
        assertFalse(ParseUtilsEx.isAvailableUser(user));
        user.put(ParseUtilsEx.Consts.USER_SCREEN_NAME, "");
        assertFalse(ParseUtilsEx.isAvailableUser(user));
        assertTrue(ParseUtilsEx.getMyFavors().isEmpty());
    }

    @Test
    public void favorsCommentsAndProfileImage() throws Exception {
        final ParseUser user = signUp();
        final Bitmap icon = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        final ParseFile file = new ParseFile("icon.png", png.toByteArray());
        file.save();
        user.put(ParseUtilsEx.Consts.USER_PROFILE_IMAGE, file);
        user.put(ParseUtilsEx.Consts.USER_SCREEN_NAME, "Taro");
        user.save();
        assertTrue(ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser()));
        assertEquals(8, ParseUtilsEx.getMyProfileImage(user).getWidth());

        final ParseObject picture = new ParseObject(ParseUtilsEx.Consts.PICTURE_CLASS);
        picture.put(ParseUtilsEx.Consts.PICTURE_AUTHOR, user);
        picture.save();

        final Map<String, ParseObject> favors = new HashMap<String, ParseObject>();
        CountDownLatch done = new CountDownLatch(1);
        ParseUtilsEx.addFavor(picture, user, favors, callback(done));
        TestUtil.await(done);
        assertNull(mError);
        assertTrue(favors.containsKey(picture.getObjectId()));
        final Map<String, ParseObject> mine = ParseUtilsEx.getMyFavors();
        assertEquals(1, mine.size());
        assertEquals(favors.get(picture.getObjectId()).getObjectId(), mine.get(picture.getObjectId()).getObjectId());
        assertEquals(1, fetch(picture).getInt(ParseUtilsEx.Consts.PICTURE_FAVOR));

        done = new CountDownLatch(1);
        ParseUtilsEx.removeFavor(picture, mine, callback(done));
        TestUtil.await(done);
        assertNull(mError);
        assertTrue(ParseUtilsEx.getMyFavors().isEmpty());
        assertEquals(0, fetch(picture).getInt(ParseUtilsEx.Consts.PICTURE_FAVOR));
        // a second tap: the older map still holds the deleted row, the newer one holds none
        done = new CountDownLatch(1);
        ParseUtilsEx.removeFavor(picture, favors, callback(done));
        TestUtil.await(done);
        assertEquals(ParseException.OBJECT_NOT_FOUND, mError.getCode());
        assertEquals(0, picture.getInt(ParseUtilsEx.Consts.PICTURE_FAVOR));
        done = new CountDownLatch(1);
        ParseUtilsEx.removeFavor(picture, mine, callback(done));
        TestUtil.await(done);
        assertEquals(ParseException.OBJECT_NOT_FOUND, mError.getCode());

        final List<ParseObject> comments = new ArrayList<ParseObject>();
        done = new CountDownLatch(1);
        ParseUtilsEx.addCommnet(picture, comments, "nice", callback(done));
        TestUtil.await(done);
        assertEquals(1, comments.size());
        assertEquals(1, fetch(picture).getInt(ParseUtilsEx.Consts.PICTURE_COMMENT));
        assertEquals(1, ParseQuery.getQuery(ParseUtilsEx.Consts.COMMENT_CLASS)
                .whereEqualTo(ParseUtilsEx.Consts.COMMENT_POST, picture).count());

        done = new CountDownLatch(1);
        ParseUtilsEx.removeComment(picture, comments.get(0), callback(done));
        TestUtil.await(done);
        assertNull(mError);
        assertEquals(0, fetch(picture).getInt(ParseUtilsEx.Consts.PICTURE_COMMENT));
        assertEquals(0, ParseQuery.getQuery(ParseUtilsEx.Consts.COMMENT_CLASS)
                .whereEqualTo(ParseUtilsEx.Consts.COMMENT_POST, picture).count());
    }

    @Test
    public void failedFavorSaveTakesBackTheFavorCount() throws Exception {
        final ParseUser author = signUp();
        final ParseObject picture = new ParseObject(ParseUtilsEx.Consts.PICTURE_CLASS);
        picture.put(ParseUtilsEx.Consts.PICTURE_AUTHOR, author);
        final ParseACL acl = new ParseACL(author);
        acl.setPublicReadAccess(true);
        picture.setACL(acl);
        picture.save();

        final ParseUser fan = signUp();
        fan.put(ParseUtilsEx.Consts.USER_SCREEN_NAME, "Fan");
        fan.save();
        final Map<String, ParseObject> favors = new HashMap<String, ParseObject>();
        CountDownLatch done = new CountDownLatch(1);
        // the favor row saves, the picture (writable by its author only) does not
        ParseUtilsEx.addFavor(picture, fan, favors, callback(done));
        TestUtil.await(done);
        assertNotNull(mError);
        assertEquals(0, picture.getInt(ParseUtilsEx.Consts.PICTURE_FAVOR));
        assertEquals(0, picture.getInt(ParseUtilsEx.Consts.PICTURE_COMMENT));
        assertTrue(favors.isEmpty());

        // the session ended elsewhere: now the favor row itself does not save
        final Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        session.getResult().delete();
        done = new CountDownLatch(1);
        ParseUtilsEx.addFavor(picture, fan, favors, callback(done));
        TestUtil.await(done);
        assertEquals(ParseException.INVALID_SESSION_TOKEN, mError.getCode());
        assertEquals(0, picture.getInt(ParseUtilsEx.Consts.PICTURE_FAVOR));
    }

    private static ParseObject fetch(ParseObject object) throws ParseException {
        return ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
    }
}
