package jp.co.vellato.android.extension.graphics;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import com.squareup.gifencoder.ImageOptions;

import jp.co.vellato.android.extension.Logger;

/**
 * Animated GIF writer: set repeat, quality and delay, start(stream), addFrame per frame (all of
 * one size), then finish(). The encoding itself is done by com.squareup.gifencoder. addFrame and
 * finish report failure by returning false, not by throwing.
 */
public class GifEncoder {
    private int mRepeat = 0;
    private int mDelayMs = 0;
    private OutputStream mOut;
    private com.squareup.gifencoder.GifEncoder mEncoder;
    private int mWidth;
    private int mHeight;

    /**
     * The loop count written to the GIF; 0 loops forever.
     */
    public void setRepeat(int repeat) {
        mRepeat = repeat;
    }

    /**
     * Kept for the callers; com.squareup.gifencoder has no quality setting (it always uses its
     * default color quantizer and ditherer), so the value is ignored.
     */
    public void setQuality(int quality) {
    }

    /**
     * Display time of each frame added after this call, in milliseconds (GIF keeps 1/100 s).
     */
    public void setDelay(int ms) {
        mDelayMs = ms;
    }

    /**
     * Starts a GIF on out. The stream is not closed by finish().
     */
    public boolean start(OutputStream out) {
        mOut = out;
        mEncoder = null;
        return true;
    }

    /**
     * Adds a frame. The first frame's size is the GIF's size.
     */
    public boolean addFrame(Bitmap frame) {
        try {
            if (mEncoder == null) {
                mWidth = frame.getWidth();
                mHeight = frame.getHeight();
                mEncoder = new com.squareup.gifencoder.GifEncoder(mOut, mWidth, mHeight, mRepeat);
            }
            final int[] pixels = new int[mWidth * mHeight];
            frame.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
            final ImageOptions options = new ImageOptions();
            options.setDelay(mDelayMs, TimeUnit.MILLISECONDS);
            mEncoder.addImage(pixels, mWidth, options);
            return true;
        } catch (IOException e) {
            Logger.e(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Writes the GIF trailer. False when no frame was added or writing fails.
     */
    public boolean finish() {
        if (mEncoder == null) {
            return false;
        }
        try {
            mEncoder.finishEncoding();
            return true;
        } catch (IOException e) {
            Logger.e(e.getMessage(), e);
            return false;
        } finally {
            mEncoder = null;
            mOut = null;
        }
    }
}
