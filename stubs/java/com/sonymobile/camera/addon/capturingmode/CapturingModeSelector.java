// Stand-in for Sony's camera add-on CapturingModeSelector (outside code that can't be had): open
// shows a plain view naming the mode in the container; tapping it selects that mode; close removes
// it and reports the finish.
package com.sonymobile.camera.addon.capturingmode;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CapturingModeSelector {

    public interface OnModeSelectListener {
        void onModeSelect(String modeName);
    }

    public interface OnModeFinishListener {
        void onModeFinish();
    }

    private final Activity mActivity;
    private final ViewGroup mContainer;
    private OnModeSelectListener mSelectListener;
    private OnModeFinishListener mFinishListener;
    private View mView;

    public CapturingModeSelector(Activity activity, ViewGroup container) {
        mActivity = activity;
        mContainer = container;
    }

    public void setOnModeSelectListener(OnModeSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnModeFinishListener(OnModeFinishListener listener) {
        mFinishListener = listener;
    }

    public void open(final String modeName) {
        if (mView != null) {
            return;
        }
        final TextView view = new TextView(mActivity);
        view.setText(modeName);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0x99000000);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectListener != null) {
                    mSelectListener.onModeSelect(modeName);
                }
            }
        });
        mView = view;
        mContainer.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Does nothing when not open, so a finish listener that calls close() again ends there.
     */
    public void close() {
        if (mView == null) {
            return;
        }
        mContainer.removeView(mView);
        mView = null;
        if (mFinishListener != null) {
            mFinishListener.onModeFinish();
        }
    }

    public boolean isOpened() {
        return mView != null;
    }
}
