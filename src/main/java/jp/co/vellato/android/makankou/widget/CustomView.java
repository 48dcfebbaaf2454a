package jp.co.vellato.android.makankou.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.makankou.R;

/**
 * A stamp placed in the stamp container (a FrameLayout, the view at its top left). One finger
 * drags it, two fingers scale and rotate it, a tap selects it and offers its edit actions. The
 * public fields are what the merge reads: the unscaled top left in container pixels, the size of
 * the drawable, and the scale, mirror (1 or -1) and rotation applied about the view's centre.
 */
public class CustomView extends ImageView {

	/** A touch that moves less than this many pixels is a tap. */
	public static int click_menu_dist;

	/** The third edit action: mirror the stamp, or edit the text. */
	public enum EditMode {
		REVERSE, TEXT
	}

	public interface customViewCallback {
		void selected(View view, boolean selected);

		void changedOrder();

		void deleteView(View view);

		void setMoved(View view, boolean selected);

		void editText(String text, Paint paint);
	}

	public float mCurrentX;
	public float mCurrentY;
	public int mWidth;
	public int mHeight;
	public float mScale = 1F;
	public int mReverse = 1;
	public float mRotation;

	protected final customViewCallback mCallback;
	private EditMode mEditMode = EditMode.REVERSE;
	/* another view is being moved: this one ignores touches */
	private boolean mLocked;
	private boolean mTap;
	private float mDownX, mDownY, mLastX, mLastY, mLastDist, mLastAngle;

	public CustomView(Context context, customViewCallback callback) {
		super(context);
		mCallback = callback;
		// the container adds it without layout params: it keeps its drawable's size
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setEditMode(EditMode mode) {
		mEditMode = mode;
	}

	public void setMove(boolean move) {
		mLocked = move;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mWidth = drawable.getIntrinsicWidth();
		mHeight = drawable.getIntrinsicHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLocked) {
			return false;
		}
		// in the container's coordinates, which do not move with the view
		MotionEvent e = MotionEvent.obtain(event);
		e.transform(getMatrix());
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = e.getX();
			mDownY = e.getY();
			mTap = true;
			mCallback.setMoved(this, true);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mTap = false;
			mLastDist = distance(e);
			mLastAngle = angle(e);
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() > 1) {
				mScale *= distance(e) / mLastDist;
				mRotation += angle(e) - mLastAngle;
				mLastDist = distance(e);
				mLastAngle = angle(e);
			} else {
				mCurrentX += e.getX() - mLastX;
				mCurrentY += e.getY() - mLastY;
			}
			if (Math.hypot(e.getX() - mDownX, e.getY() - mDownY) >= click_menu_dist) {
				mTap = false;
			}
			apply();
			break;
		case MotionEvent.ACTION_UP:
			mCallback.setMoved(this, false);
			if (mTap) {
				showEditMenu();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mCallback.setMoved(this, false);
			break;
		default:
			break;
		}
		// the finger left on the view goes on dragging from where it is
		int last = e.getActionMasked() == MotionEvent.ACTION_POINTER_UP && e.getActionIndex() == 0 ? 1 : 0;
		mLastX = e.getX(last);
		mLastY = e.getY(last);
		e.recycle();
		return true;
	}

	private static float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
	}

	private static float angle(MotionEvent e) {
		return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
	}

	private void apply() {
		setTranslationX(mCurrentX);
		setTranslationY(mCurrentY);
		setScaleX(mScale * mReverse);
		setScaleY(mScale);
		setRotation(mRotation);
	}

	private void showEditMenu() {
		setSelected(true);
		mCallback.selected(this, true);
		Context c = getContext();
		String[] items = { c.getString(R.string.edit_delete), c.getString(R.string.edit_front),
				c.getString(mEditMode == EditMode.TEXT ? R.string.edit_text : R.string.edit_reverse) };
		new GuiHelper((Activity) getContext()).createSelectDialog("", items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							mCallback.deleteView(CustomView.this);
						} else if (which == 1) {
							bringToFront();
							mCallback.changedOrder();
						} else {
							edit();
						}
					}
				}).show();
	}

	/** The third edit action: mirrors the stamp. */
	protected void edit() {
		mReverse = -mReverse;
		apply();
	}
}
