package jp.co.vellato.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SocialIntent {
    public enum ServiceType {
        TWITTER, FACEBOOK, MAIL,
    }

    /**
     * Used with setPackage, so if this app is not installed startActivity throws
     * ActivityNotFoundException.
     */
    private final static String TWITTER_PACKAGE = "com.twitter.android";

    /**
     * ext names the temp copy, so ext "jpg" gives tmp.jpg in the external cache dir.
     */
    public static void share(Activity activity, ServiceType type, String text, String imagePath, String ext)
            throws ActivityNotFoundException, FileNotFoundException, IOException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (null != imagePath) {
            String filePath = SocialIntent.copyFile(activity, imagePath, ext);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        }
        intent.setPackage(TWITTER_PACKAGE);
        activity.startActivity(intent);
    }

    /**
     * Each call overwrites the previous copy that has the same extension; the lock keeps two
     * copies from writing that file at once.
     */
    public synchronized static String copyFile(Context context, String filePath, String ext)
            throws FileNotFoundException, IOException {
        File dst = new File(context.getExternalCacheDir(), "tmp." + ext);
        FileInputStream fileInputStream = null;
        FileOutputStream fos = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            // The buffer is sized from available() and filled by a single read, and that whole
            // buffer is what gets written.
            byte[] readBytes = new byte[fileInputStream.available()];
            fileInputStream.read(readBytes);
            fos = new FileOutputStream(dst);
            fos.write(readBytes);
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return dst.getAbsolutePath();
    }
}
