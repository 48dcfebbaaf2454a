/*
 * Reads and writes picture records in the local SQLite table defined by LocalStorageDBHelper,
 * through a lazily created singleton. Each public method gets a database from the helper, runs one
 * query, insert or delete, and closes it before returning. Rows become PictureImage objects by
 * column name, either all rows newest first or one row by id. Deleting a record first removes the
 * file of the same name from the app's private files directory, then the row.
 */
package jp.co.vellato.android.makankou.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.makankou.model.PictureImage;
import jp.co.vellato.android.makankou.model.PictureImageCollection;

public class LocalStorageConnector {

    private static LocalStorageConnector mInstance = null;
    private Context mContext;
    private LocalStorageDBHelper mDbHelper;

    public static LocalStorageConnector getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocalStorageConnector(context);
        }
        return mInstance;
    }

    /**
     * The context is kept so deletePictureImage can find the app's files directory.
     */
    private LocalStorageConnector(Context context) {
        mContext = context;
        mDbHelper = new LocalStorageDBHelper(context);
    }

    /**
     * Looks up each column index once, then walks the cursor from its current position to the end
     * and builds one PictureImage per row. The collection is sized from the row count, and an
     * empty cursor gives an empty collection.
     */
    private PictureImageCollection readPictureImages(Cursor cursor) {
        final int indexId = cursor.getColumnIndex(LocalStorageDBHelper.C_ID);
        final int indexServerId = cursor.getColumnIndex(LocalStorageDBHelper.SERVER_ID);
        final int indexImageFilePath = cursor.getColumnIndex(LocalStorageDBHelper.IMAGE_FILE_PATH);
        final int indexTitle = cursor.getColumnIndex(LocalStorageDBHelper.TITLE);
        final int indexLocalFilename = cursor.getColumnIndex(LocalStorageDBHelper.LOCAL_FILENAME);

        final PictureImageCollection imageCollection = new PictureImageCollection(cursor.getCount());
        while (cursor.moveToNext()) {
            PictureImage pictureImage = new PictureImage(cursor.getInt(indexId));
            pictureImage.setServerId(cursor.getInt(indexServerId));
            pictureImage.setContentsPath(cursor.getString(indexImageFilePath));
            pictureImage.setTitle(cursor.getString(indexTitle));
            pictureImage.setLocalFilename(cursor.getString(indexLocalFilename));
            imageCollection.add(pictureImage);
        }
        return imageCollection;
    }

    /**
     * Maps only the first row. On a cursor with no rows, moveToFirst returns false and the reads
     * that follow throw, so the id asked for must exist.
     */
    private PictureImage readPictureImage(Cursor cursor) {
        final int indexId = cursor.getColumnIndex(LocalStorageDBHelper.C_ID);
        final int indexServerId = cursor.getColumnIndex(LocalStorageDBHelper.SERVER_ID);
        final int indexImageFilePath = cursor.getColumnIndex(LocalStorageDBHelper.IMAGE_FILE_PATH);
        final int indexTitle = cursor.getColumnIndex(LocalStorageDBHelper.TITLE);
        final int indexLocalFilename = cursor.getColumnIndex(LocalStorageDBHelper.LOCAL_FILENAME);
        cursor.moveToFirst();

        PictureImage pictureImage = new PictureImage(cursor.getInt(indexId));

        pictureImage.setServerId(cursor.getInt(indexServerId));
        pictureImage.setContentsPath(cursor.getString(indexImageFilePath));
        pictureImage.setTitle(cursor.getString(indexTitle));
        pictureImage.setLocalFilename(cursor.getString(indexLocalFilename));
        return pictureImage;
    }

    public PictureImageCollection getPictureImageList() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The order clause is joined onto the table name, so the built query ends in "order by id
        // desc" and the highest, newest ids come first.
        final Cursor cursor = db.query(LocalStorageDBHelper.TABLE_NAME + " order by " + LocalStorageDBHelper.C_ID + " desc", null, null, null, null, null, null);
        if (cursor == null) {
            throw new IllegalStateException("db cursor is null");
        }
        // The cursor and database are closed only after every row has been copied into the
        // collection.
        PictureImageCollection images = readPictureImages(cursor);
        cursor.close();
        if (db != null) {
            db.close();
        }
        return images;
    }

    public PictureImage getPictureImage(int id) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The id goes into the where clause as a number, so id 7 gives "id = 7".
        final String selection = LocalStorageDBHelper.C_ID + " = " +id;
        final Cursor cursor = db.query(LocalStorageDBHelper.TABLE_NAME, null, selection, null, null, null, null);
        if (cursor == null) {
            throw new IllegalStateException("db cursor is null");
        }
        PictureImage image;
        // The finally block closes the cursor and database even when readPictureImage throws for a
        // missing row.
        try {
            image = readPictureImage(cursor);
        } finally {
            cursor.close();
            if (db != null) {
                db.close();
            }
        }
        return image;
    }

    public int createPictureImage(PictureImage pictureImage) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        final ContentValues values = new ContentValues();
        // Joining with "" turns a null title into the text "null", which satisfies the not null
        // title column.
        values.put(LocalStorageDBHelper.TITLE, pictureImage.getTitle() + "");
        values.put(LocalStorageDBHelper.SERVER_ID, pictureImage.getServerId());
        values.put(LocalStorageDBHelper.IMAGE_FILE_PATH, pictureImage.getContentsPath());
        values.put(LocalStorageDBHelper.LOCAL_FILENAME, pictureImage.getLocalFilename());
        // insert returns the new row id, here cast to int, or -1 on failure, and the caller
        // receives that same value.
        int ret = (int)db.insert(LocalStorageDBHelper.TABLE_NAME, null, values);
        if (ret == -1) {
            Logger.d("db insert failed");
        }
        db.close();
        return ret;
    }

    /**
     * Looks the record up first to get its file name, so an unknown id throws before anything is
     * deleted. The result of deleting the file does not affect the row delete, which still runs if
     * the file is already gone.
     */
    public boolean deletePictureImage(int dbId) {
        PictureImage pictureImage = getPictureImage(dbId);

        // delete image file
        final File imageFile = new File(mContext.getFilesDir(), pictureImage.getLocalFilename());
        imageFile.delete();

        // delete DB
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        final String selection = LocalStorageDBHelper.C_ID + " = " + dbId;
        // 削除が成功すれば 1 を返す
        final int ret = database.delete(LocalStorageDBHelper.TABLE_NAME, selection, null);
        database.close();
        // With id as the primary key, at most one row can match, so true means that row was
        // removed.
        return ret == 1;
    }
}
