package jp.co.vellato.android.makankou.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A CustomView showing one line of text drawn with the given paint. Its edit action opens the
 * text again (customViewCallback.editText).
 */
public class CustomTextView extends CustomView {
	private String mText;
	private Paint mPaint;

	public CustomTextView(Context context, customViewCallback callback) {
		super(context, callback);
		setEditMode(EditMode.TEXT);
	}

	/** Draws the text into a bitmap just its size and shows it. */
	public void setText(String text, Paint paint) {
		mText = text;
		mPaint = paint;
		Paint.FontMetrics metrics = paint.getFontMetrics();
		Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)) + 1,
				(int) Math.ceil(metrics.descent - metrics.ascent) + 1, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
		setImageBitmap(bitmap);
	}

	@Override
	protected void edit() {
		mCallback.editText(mText, mPaint);
	}
}
