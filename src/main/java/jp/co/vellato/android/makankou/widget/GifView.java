package jp.co.vellato.android.makankou.widget;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import jp.co.vellato.android.extension.Logger;

/**
 * An ImageView that plays an animated GIF file.
 */
public class GifView extends ImageView {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decodes the GIF on the calling thread (callers use worker threads) and starts playing it on
     * the UI thread.
     */
    public void setFilepath(String path) {
        final Drawable drawable;
        try {
            drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(path)));
        } catch (IOException e) {
            Logger.e(e.getMessage(), e);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                setImageDrawable(drawable);
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
            }
        });
    }

    /**
     * Pauses a playing GIF, or plays a paused one. Returns true when it is now stopped.
     */
    public boolean changeAnim() {
        if (!(getDrawable() instanceof AnimatedImageDrawable)) {
            return false;
        }
        final AnimatedImageDrawable anim = (AnimatedImageDrawable) getDrawable();
        if (anim.isRunning()) {
            anim.stop();
            return true;
        }
        anim.start();
        return false;
    }
}
