package jp.co.vellato.android.makankou.widget;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;

/**
 * A text and its paint's settings (colour, size, flags), passed between ActivityDecor and
 * ActivityTextInput in an intent. Paint is not Serializable, so getPaint() makes a new one.
 */
public class TextData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mText = "";
	private int mColor = Color.BLACK;
	private float mTextSize;
	private int mFlags = Paint.ANTI_ALIAS_FLAG;

	/** An empty text: a new entry. */
	public TextData() {
	}

	public TextData(String text, Paint paint) {
		mText = text;
		mColor = paint.getColor();
		mTextSize = paint.getTextSize();
		mFlags = paint.getFlags();
	}

	public String getText() {
		return mText;
	}

	public Paint getPaint() {
		Paint paint = new Paint(mFlags);
		paint.setColor(mColor);
		paint.setTextSize(mTextSize);
		return paint;
	}
}
