/*
 * Sets up process-wide services when the app starts and offers small shared helpers. onCreate
 * configures logging, analytics, the Parse client and OpenCV. It then makes sure a cache directory
 * exists and builds the static image cache from it, so gImageCache is set only after onCreate has
 * run. The static helpers read a whole stream into bytes or into UTF-8 text. The nested singleton
 * records, once in preferences, whether the device model is on a fixed list of limited models.
 */
package jp.co.vellato.android.makankou;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.parse.Parse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.makankou.util.ImageCache;

public class MakankouApplication extends Application {
	/**
	 * Static and null until onCreate assigns it, so any read before the application is created
	 * sees null.
	 */
	public static ImageCache gImageCache;

	@Override
	public void onCreate() {
		super.onCreate();

        Logger.logDebug = AppConfig.DEBUG;
        Logger.tag = "makankou";
        EasyTracker.getInstance().setContext(this);

        Parse.initialize(new Parse.Configuration.Builder(this).applicationId("YOUR_PARSE_APPLICATION_ID").clientKey("YOUR_PARSE_CLIENT_KEY").server(AppConfig.getParseServerUrl()).build());
        org.opencv.android.OpenCVLoader.initDebug();

        // The folder sits under FileEx's default storage path, and mkdir creates only this last
        // level, so the parent path must already exist.
        final File cache = new File(FileEx.getDefaultStoragePath(this, false), "cache");
        if (!cache.exists()) {
        	cache.mkdir();
        }

        gImageCache = new ImageCache(cache.getAbsolutePath(), 50, true);
	}

	/**
	 * Reads the stream to its end in 2048-byte chunks and returns every byte read, so an empty
	 * stream gives a zero-length array. Only the in-memory output is closed; the input stream
	 * stays open for the caller.
	 */
	public static byte[] toBytes(final InputStream in) throws IOException {
		ByteArrayOutputStream out = null;

		try {
			out = new ByteArrayOutputStream();
			final byte[] buff = new byte[2048];
			int len = in.read(buff);
			// read returns -1 only at end of stream, and a count of 0 writes nothing and keeps
			// looping.
			while(len != -1) {
				out.write(buff, 0, len);
				len = in.read(buff);
			}
			return out.toByteArray();
		} finally {
			if(out != null) {
				out.close();
			}
		}
	}

	/**
	 * Decodes the stream as UTF-8 line by line and adds a newline after every line, so the bytes
	 * of "a\r\nb" come back as "a\nb\n" and an empty stream gives "". On an encoding or read error
	 * it logs and returns null. The stream is closed in every case.
	 */
	public static String convertToString(final InputStream stream) {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			final StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			return builder.toString();
		} catch (final UnsupportedEncodingException e) {
			Logger.e(e.getMessage());
			e.printStackTrace();
		} catch (final IOException e) {
			Logger.e(e.getMessage());
			e.printStackTrace();
		} finally {
			// Closing errors are logged rather than thrown, so they never replace the result
			// already returned.
			try {
				stream.close();
				if (reader != null) reader.close();
			} catch (final IOException e) {
				Logger.e(e.getMessage());
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Singleton that decides once whether Build.MODEL is in the limited set and stores the answer
	 * under is_limit, so later checks only read the stored flag.
	 */
	public static class LimitedFeatureUtil {
		static LimitedFeatureUtil sInstance;

		/**
		 * Matching is exact and case-sensitive against Build.MODEL, and the anonymous subclass
		 * fills the set in its initializer block.
		 */
		private static final Set<String> LimitedModelName = new HashSet<String>() {
			private static final long serialVersionUID = 6482202066752032190L;

			{
				// これ以下の動作しない機種のモデル名を格納
				add("V10B");
				add("PRO5043POJ01");
			}
		};

		private SharedPreferences mPref;

		private LimitedFeatureUtil(Context context) {
			mPref = context.getSharedPreferences("limit_feature", Context.MODE_PRIVATE);
			// The model check runs only when no flag is stored yet, so an answer saved earlier
			// stays even if the model list later changes.
			if (!mPref.contains("is_limit")) {
				final String model = Build.MODEL;
				if (!TextUtils.isEmpty(model) && LimitedModelName.contains(model)) {
					mPref.edit().putBoolean("is_limit", true).commit();
				} else {
					mPref.edit().putBoolean("is_limit", false).commit();
				}
			}
		}

		/**
		 * The false default is used only when the key is missing, and the constructor always
		 * writes the key first.
		 */
		public final boolean isLimitedModel() {
			return mPref.getBoolean("is_limit", false);
		}

		/**
		 * Synchronized so two threads cannot both build the instance, and the preferences come
		 * from the first caller's context.
		 */
		public static synchronized LimitedFeatureUtil getInstance(Context context) {
			if (sInstance == null)
				sInstance = new LimitedFeatureUtil(context);

			return sInstance;
		}
	}

}
