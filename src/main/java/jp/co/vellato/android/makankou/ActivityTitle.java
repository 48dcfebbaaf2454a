/*
 * Is the launcher screen. Each of its four buttons opens one screen of the app through a single
 * onClick that sets the target class on a shared intent.
 */
package jp.co.vellato.android.makankou;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * The launcher: the title screen, with a button for each screen of the app.
 */
public class ActivityTitle extends SherlockActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        findViewById(R.id.button_gallery).setOnClickListener(this);
        findViewById(R.id.button_setting).setOnClickListener(this);
        findViewById(R.id.button_notice).setOnClickListener(this);
        findViewById(R.id.button_camera).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onClick(View v) {
        // The intent starts empty and each case sets its class, so only one startActivity call is
        // needed.
        final Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.button_gallery:
            intent.setClass(this, ActivityGallery.class);
            break;
        case R.id.button_setting:
            intent.setClass(this, ActivitySetting.class);
            break;
        case R.id.button_notice:
            intent.setClass(this, ActivityPushMessage.class);
            // The notice screen also gets a "mode" extra, which the other targets do not.
            intent.putExtra("mode", ActivityPushMessage.LAUNCH_MODE_NORMAL);
            break;
        case R.id.button_camera:
            intent.setClass(this, ActivityCamera.class);
            break;
        default:
            // Any other view id returns without starting an activity.
            return;
        }
        startActivity(intent);
    }
}
