package jp.co.vellato.android.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * UI helpers bound to one activity. Activities make it in a field initializer, before onCreate,
 * so the constructor only keeps the activity.
 */
public class GuiHelper {
    private final Activity mActivity;

    public GuiHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * A short toast. Safe from any thread: it is shown on the UI thread.
     */
    public void raiseToast(final String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * A long toast. Safe from any thread: it is shown on the UI thread.
     */
    public void raiseLongToast(final String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    private void showToast(final String message, final int duration) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, message, duration).show();
            }
        });
    }

    /**
     * A dialog with the positive button, which calls listener, and a cancel button, which only
     * closes it. The caller shows it.
     */
    public AlertDialog createAlertDialogWithTwoButtons(String title, String message,
            DialogInterface.OnClickListener listener, String positive) {
        return new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * A dialog listing items; listener gets the index of the tapped one. The caller shows it.
     */
    public AlertDialog createSelectDialog(String title, String[] items,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setItems(items, listener)
                .create();
    }

    /**
     * A title-less dialog holding a spinning ProgressBar. Callers dismiss it from worker threads;
     * Dialog.dismiss() hands that over to the dialog's own (UI) thread.
     */
    public Dialog createCustomProgressDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(mActivity));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * The display size in pixels, as a Rect at (0, 0).
     */
    public Rect getDisplaySizeWithPixcel() {
        final DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * dip converted to pixels for the context's display density.
     */
    public int getPixelFromDip(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Whether the app with this package name is installed.
     */
    public boolean hasApp2(String packageName) {
        try {
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void postTextToFacebook(String text) {
        postText("com.facebook.katana", text);
    }

    public void postTextToTwitter(String text) {
        postText("com.twitter.android", text);
    }

    public void postTextToLine(String text) {
        postText("jp.naver.line.android", text);
    }

    public void postTextToGooglePlus(String text) {
        postText("com.google.android.apps.plus", text);
    }

    private void postText(String packageName, String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(packageName);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(e.getMessage(), e);
            raiseToast(e.getMessage());
        }
    }

    /**
     * Lets the user pick a mail app for a new mail. to may be null (the user fills it in).
     */
    public void sendMail(String to, String subject, String body, String chooserTitle) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", to == null ? "" : to, null));
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            mActivity.startActivity(Intent.createChooser(intent, chooserTitle));
        } catch (ActivityNotFoundException e) {
            Logger.e(e.getMessage(), e);
            raiseToast(e.getMessage());
        }
    }

    /**
     * true keeps the screen on while the activity's window is shown; false lets it sleep again.
     */
    public void setBackLightAlwaysOn(boolean on) {
        if (on) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The view drawn into a new ARGB_8888 bitmap of its size (the view's own translation, scale
     * and rotation are not applied). A view not laid out yet gives a 1x1 blank bitmap.
     */
    public Bitmap saveBitmapFromImageView(View view) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
                Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
