/*
 * Creates and versions the SQLite database that holds the picture table, and names its columns for
 * LocalStorageConnector. The table is built on first open. An upgrade drops the table and builds
 * it again, so stored rows are lost whenever DB_VERSION rises.
 */
package jp.co.vellato.android.makankou.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalStorageDBHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes onUpgrade run on the next open.
     */
    private static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "tablename";
    public static final String C_ID = "id";
    public static final String SERVER_ID = "server_id";
    public static final String IMAGE_FILE_PATH = "image_filepath";
    public static final String LOCAL_FILENAME = "local_filename";
    public static final String TITLE = "title";
    private static final String DATABASE_NAME = "test.db";
    /**
     * id is an autoincrement primary key, and title, local_filename and image_filepath are
     * required text, while server_id may be null.
     */
    private final String CREATE_TABLE = "create table " + TABLE_NAME
            + "( " + C_ID + " integer primary key autoincrement,"
            + SERVER_ID + " integer,"
            + TITLE + " text not null,"
            + LOCAL_FILENAME + " text not null,"
            + IMAGE_FILE_PATH + " text not null" + ")";

    public LocalStorageDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // テーブル削除
        db.execSQL("drop table if exists " + TABLE_NAME);
        // 再度作成
        onCreate(db);
    }
}
