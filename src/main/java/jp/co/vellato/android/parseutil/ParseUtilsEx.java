/*
 * Wraps the Parse backend calls for a picture-sharing feature: checking that a user has a screen
 * name, loading the current user's favors, adding and removing comments and favors, and decoding
 * the profile image. getMyFavors builds a map from picture objectId to Favor object. addFavor and
 * removeFavor then keep that map in step, and removeFavor needs the entry to be there. The comment
 * and favor methods do their saves on an AsyncTask and hand the ParseException, or null on
 * success, to the SaveCallback on the UI thread. Each of those saves a row first and then moves a
 * counter on the picture.
 */
package jp.co.vellato.android.parseutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.extension.Logger;

public class ParseUtilsEx {
    
    /**
     * Used as the query limit in getMyFavors, so at most 200 favors are loaded into the map.
     */
    public static final int MAX_FAVOR_COUNT = 200;
    public static final int MAX_COMMENT_COUNT = 200;
    /**
     * Keys for Parse class and field names; several hold the same string across classes, such as
     * "author", "createdAt" and "picture".
     */
    public static class Consts {
        public static final String PICTURE_AUTHOR = "author";
        public static final String PICTURE_CREATEDAT = "createdAt";
        public static final String PICTURE_CLASS = "PictureImage";
        public static final String PICTURE_COMMENT = "commentCount";
        public static final String PICTURE_FAVOR = "favor";
        public static final String PICTURE_OBJECT_ID = "objectID";
        public static final String PICTURE_IMAGE = "image";
        public static final String PICTURE_THUMB = "thumbnail";
        
        public static final String COMMENT_AUTHOR = "author";
        public static final String COMMENT_CLASS = "Comment";
        public static final String COMMENT_POST = "picture";
        public static final String COMMENT_DETAIL = "detail";
        
        public static final String FAVOR_USER = "user";
        public static final String FAVOR_PICTURE = "picture";
        public static final String FAVOR_TARGET = "target";
        public static final String FAVOR_CLASS = "Favor";
        public static final String FAVOR_CREATEDAT = "createdAt";
        
        public static final String MATERIAL_CLASS = "Material";
        public static final String MATERIAL_CREATEDAT = "createdAt";
        public static final String MATERIAL_IMAGE = "image";
        public static final String MATERIAL_THUMB = "thumb";
        public static final String MATERIAL_TYPE = "type";
        
        public static final String USER_SCREEN_NAME = "screenName";
        public static final String USER_PROFILE_IMAGE = "profileImage";

    }
    
    /**
     * Gives true only when the user is non-null and has a non-empty screenName, so a signed-in
     * user with no screen name counts as unavailable; getMyFavors uses this as its login check.
     */
    public static boolean isAvailableUser(ParseUser user) {
        boolean result = false;
        if (user != null) {
            if (user.has(Consts.USER_SCREEN_NAME) &&
                    !TextUtils.isEmpty(user.getString(Consts.USER_SCREEN_NAME))) {
                Logger.d("isAvailableUser() screenName is " + user.getString(Consts.USER_SCREEN_NAME));
                result = true;
            } else {
                Logger.d("isAvailableUser() screenName is null or empty");
            }
        }
        return result;
    }

    public static Map<String, ParseObject> getMyFavors() throws ParseException {
        Map<String, ParseObject> result = null;
        // With no usable user an empty map is returned, not null, so callers can look up favors
        // without a null check.
        if (!isAvailableUser(ParseUser.getCurrentUser())) {
            Logger.w("Not Logined");
            result = new HashMap<String, ParseObject>();
        } else {
            result = new HashMap<String, ParseObject>();
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Consts.FAVOR_CLASS);
            query.whereEqualTo(Consts.FAVOR_USER, ParseUser.getCurrentUser());
            // include makes the query fetch the linked picture with each favor, so getParseObject
            // below has its data.
            query.include(Consts.FAVOR_PICTURE);
            query.setLimit(MAX_FAVOR_COUNT);
            // find() runs the query synchronously and any ParseException propagates to the caller.
            List<ParseObject> resultList = query.find();
            for (ParseObject obj : resultList) {
                ParseObject pictureImage = obj.getParseObject(Consts.FAVOR_PICTURE);
                // Favors with no picture are skipped; if two favors point at one picture, the
                // later one in the list replaces the earlier in the map.
                if (null != pictureImage) {
                    result.put(pictureImage.getObjectId(), obj);
                }
            }
        }
        return result;
    }
    /**
     * Saves the new Comment, then adds one to the picture's commentCount and saves the picture,
     * then prepends the comment to commentList. If the comment save throws, nothing else runs. If
     * the picture save throws, the comment already exists but the list is not updated. For
     * example, a count of 3 becomes 4 on success.
     */
    public static void addCommnet(final ParseObject pictureImage, final List<ParseObject> commentList, final String commentText, final SaveCallback callback) {
        new AsyncTask<Void, Void, ParseException>() {

                @Override
                protected ParseException doInBackground(Void... params) {
                    ParseException exception = null;
                    try {
                        final ParseObject comment = new ParseObject(Consts.COMMENT_CLASS);
                        comment.put(Consts.COMMENT_AUTHOR, ParseUser.getCurrentUser());
                        comment.put(Consts.COMMENT_POST, pictureImage);
                        comment.put(Consts.COMMENT_DETAIL, commentText);
                        comment.save();
                        pictureImage.increment(Consts.PICTURE_COMMENT);
                        pictureImage.save();
                        // Index 0 puts the newest comment first, and this runs only after both
                        // saves succeed.
                        commentList.add(0, comment);
                    } catch (ParseException e) {
                        exception = e;
                    }
                    return exception;
                }

                protected void onPostExecute(ParseException result) { 
                    if (null != callback) {
                        callback.done(result);
                    }
                }
            }.execute();
    }
    
    /**
     * Deletes the comment, then lowers commentCount by one and saves the picture; no local list is
     * changed here. A failure in delete leaves the count untouched.
     */
    public static void removeComment(final ParseObject pictureimage, final ParseObject deleteComment, final SaveCallback callback) {
        new AsyncTask<Void, Void, ParseException>() {
            @Override
            protected ParseException doInBackground(Void... params) {
                ParseException exception = null;
                try {
                    deleteComment.delete();
                    pictureimage.increment(Consts.PICTURE_COMMENT, -1);
                    pictureimage.save();
                } catch (ParseException e) {
                    exception = e;
                }
                return exception;
            }

            protected void onPostExecute(ParseException result) { 
                if (null != callback) {
                    callback.done(result);
                }
            }
        }.execute();
    }
    
    /**
     * The favor records the current user, the picture and the picture's author. The picture's
     * favor count goes up by one and is saved, and the map entry is added only after both saves
     * succeed.
     */
    public static void addFavor(final ParseObject pictureImage, final ParseUser current, final Map<String, ParseObject> myFavors, final SaveCallback callback) {

        new AsyncTask<Void, Void, ParseException>() {

                @Override
                protected ParseException doInBackground(Void... params) {
                    ParseException exception = null;
                    boolean counted = false;
                    try {
                        ParseObject favor = new ParseObject(Consts.FAVOR_CLASS);
                        favor.put(Consts.FAVOR_USER, ParseUser.getCurrentUser());
                        favor.put(Consts.FAVOR_PICTURE, pictureImage);
                        // target copies the picture's author, so the favor also records whose
                        // picture was favored.
                        favor.put(Consts.FAVOR_TARGET, pictureImage.getParseObject(Consts.PICTURE_AUTHOR));
                        favor.save();
                        pictureImage.increment(Consts.PICTURE_FAVOR);
                        counted = true;
                        pictureImage.save();
                        // Keyed by objectId just as in getMyFavors, so removeFavor can find this
                        // favor later.
                        myFavors.put(pictureImage.getObjectId(), favor);
                    } catch (ParseException e) {
                        // Only an increment that was made is taken back.
                        if (counted) {
                            pictureImage.increment(Consts.PICTURE_FAVOR, -1);
                        }
                        exception = e;
                    }
                    return exception;
                }

                protected void onPostExecute(ParseException result) { 
                    if (null != callback) {
                        callback.done(result);
                    }
                }
            }.execute();
    }
    
    /**
     * Expects myFavors to hold this picture's objectId, as put there by getMyFavors or addFavor.
     * With no entry the callback gets OBJECT_NOT_FOUND and nothing changes.
     */
    public static void removeFavor(final ParseObject pictureImage, final Map<String, ParseObject> myFavors, final SaveCallback callback) {
        new AsyncTask<Void, Void, ParseException>() {
            @Override
            protected ParseException doInBackground(Void... params) {
                ParseException exception = null;
                boolean counted = false;
                try {
                    // The Favor object is found through the shared map, not by querying the
                    // server.
                    ParseObject favor = myFavors.get(pictureImage.getObjectId());
                    if (favor == null) {
                        throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no favor of " + pictureImage.getObjectId());
                    }
                    // If delete throws, counted is still false, so the count is left alone.
                    favor.delete();
                    pictureImage.increment(Consts.PICTURE_FAVOR, -1);
                    counted = true;
                    pictureImage.save();
                    // The entry is dropped only after the delete and picture save succeed; on
                    // failure it stays, so the favor can still be found for another try.
                    myFavors.remove(pictureImage.getObjectId());
                } catch (ParseException e) {
                    // Only a decrement that was made is taken back.
                    if (counted) {
                        pictureImage.increment(Consts.PICTURE_FAVOR);
                    }
                    exception = e;
                }
                return exception;
            }

            protected void onPostExecute(ParseException result) { 
                if (null != callback) {
                    callback.done(result);
                }
            }
        }.execute();
    }
    
    /**
     * getData fetches the file's bytes synchronously. A null result gives a null bitmap, and
     * decodeByteArray also gives null for bytes it cannot decode.
     */
    public static final Bitmap getMyProfileImage(ParseUser current) throws ParseException {
        ParseFile profileFile = current.getParseFile(Consts.USER_PROFILE_IMAGE);
        byte[] data = profileFile.getData();
        Bitmap bm = null;
        if (data != null) {
            bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bm;
    }
    

}
