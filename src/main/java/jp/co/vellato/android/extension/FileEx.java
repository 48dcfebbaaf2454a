package jp.co.vellato.android.extension;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileEx {
    /**
     * The app's own storage folder. external true gives the app's folder on external storage
     * (falling back to internal storage when none is mounted), false the internal files folder.
     * Either one is private to the app and writable without permissions.
     */
    public static File getDefaultStoragePath(Context context, boolean external) {
        File dir = null;
        if (external) {
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Writes data to the file at path, replacing what was there. The data goes to a new file beside
     * it that is then renamed to path, so a reader (the galleries decode a cached GIF while another
     * row may download it again) never sees it half written.
     */
    public static void writeByteArray(byte[] data, String path) throws IOException {
        final File file = new File(path);
        final File tmp = File.createTempFile(file.getName() + "-part", null, file.getParentFile());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(data);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot write " + path);
        }
    }

    /**
     * The whole content of the file.
     */
    public static byte[] readByteArray(File file) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            final byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                final int len = in.read(data, offset, data.length - offset);
                if (len == -1) {
                    throw new IOException("Unexpected end of file: " + file);
                }
                offset += len;
            }
            return data;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG of the given quality (0-100) to the file at path.
     */
    public static void writeBitmapAsJpeg(Bitmap bitmap, String path, int quality)
            throws FileNotFoundException, IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("Failed to write JPEG: " + path);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
