/*
 * Shows a list of up to 30 push messages fetched from Parse, opens a message in a popup when its
 * row is tapped, and records which messages have been opened. onCreate sets up the action bar and
 * a Volley queue, then starts the background query, whose callback installs MessageListAdapter
 * once results arrive. Row taps build the popup, load any attached image through the same queue
 * and mark the message read in the "asread" preferences. The adapter reads those preferences on
 * every redraw to pick each row's background and read label. onDestroy cancels the queued image
 * requests tagged with this activity and stops the queue.
 */
package jp.co.vellato.android.makankou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.makankou.model.MessageDetail;

public class ActivityPushMessage extends SherlockListActivity {

    /**
     * Read-state store: each key is a message objectId, and only the key's presence counts as
     * read.
     */
    private SharedPreferences mPref;
    public static final int LAUNCH_MODE_NORMAL = 1;
    public static final int LAUNCH_MODE_NOTIFICATION = 2;
    /**
     * Taken from the "mode" extra in onCreate; it decides whether onStart logs a
     * notification-launch event and whether Up opens the title screen.
     */
    private int mLaunchMode;
    /**
     * Created in onCreate and stopped in onDestroy; every image request the activity sends goes
     * through it, tagged with the activity so cancelAll(this) can reach them.
     */
    private RequestQueue mQueue;
    private GuiHelper mGuiHelper = new GuiHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ParseAnalytics.trackAppOpened(getIntent());
        // An intent without a "mode" extra is treated as a notification launch, so only callers
        // that pass LAUNCH_MODE_NORMAL skip the notification behaviour.
        mLaunchMode = getIntent().getIntExtra("mode", ActivityPushMessage.LAUNCH_MODE_NOTIFICATION);
        mPref = getSharedPreferences("asread", MODE_PRIVATE);

        // Has to run before setContentView, because it calls requestWindowFeature, which Android
        // rejects once content has been added.
        initActionBar();
        setContentView(R.layout.activity_pushinfo);

        mQueue = Volley.newRequestQueue(this);

        fetchPushMessage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        if (mLaunchMode == LAUNCH_MODE_NOTIFICATION) {
            EasyTracker.getTracker().sendEvent("notification", "launche", null, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending image requests carrying this activity's tag, so their callbacks do not set
        // bitmaps on views of a destroyed activity.
        mQueue.cancelAll(this);
        mQueue.stop();
    }

    // /////////////////////////////////////////////////////
    // Set Action Bar
    // /////////////////////////////////////////////////////
    private void initActionBar() {

        // Requests the ActionBarSherlock action bar feature so that getSupportActionBar returns a
        // bar to style.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionbar = getSupportActionBar();

        actionbar.setLogo(R.drawable.logo_app);
        actionbar.setTitle("");
        actionbar.setSubtitle(R.string.menu_notice);
        ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.flat_blue_dark));
        actionbar.setBackgroundDrawable(drawable);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case (android.R.id.home):
                // After a notification launch there may be no screen behind this one, so the title
                // screen is started before finishing; after a normal launch, finishing alone
                // returns to the caller.
                if (mLaunchMode == LAUNCH_MODE_NOTIFICATION) {
                    Intent intent = new Intent(this, ActivityTitle.class);
                    startActivity(intent);
                }
                finish();
                break;
            default:
                break;
        }

        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    private void fetchPushMessage() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Message");

        // Unpublished messages are filtered out only when AppConfig.DEBUG is false, so debug
        // builds also list drafts.
        if (AppConfig.DEBUG == false) {
            query.whereEqualTo("publish", true);
        }
        // Tries the network first and falls back to the cached result when the request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.orderByDescending("createdAt");
        query.setLimit(30);

        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> result, ParseException e) {
                if (e == null) {
                    Logger.d("Get Messages:" + result.size());

                    List<MessageDetail> messages = new ArrayList<MessageDetail>();
                    for (ParseObject obj : result) {
                        messages.add(new MessageDetail(obj));
                    }

                    // The query can finish after the user has left the screen; in that case no
                    // adapter or empty view is set up.
                    if (isFinishing()) {
                        Logger.d("Activbity is already finished");
                        finish();
                        return;
                    }

                    // An empty result shows the empty-state text and installs no adapter, so
                    // getListAdapter stays null and onListItemClick does nothing.
                    if (messages.size() == 0) {
                        findViewById(R.id.msg_emptyText).setVisibility(View.VISIBLE);
                        return;
                    }
                    setListAdapter(new MessageListAdapter(ActivityPushMessage.this, messages));

                } else {

                    Logger.d("Faied to get Messages.");
                    Logger.e(e.getMessage(), e);
                    mGuiHelper.raiseToast("Faied to get Notification messages.");
                }
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The cast holds because setListAdapter in fetchPushMessage is the only place that sets an
        // adapter.
        MessageListAdapter adapter = (MessageListAdapter) getListAdapter();

        if (adapter != null) {

            final MessageDetail msg = adapter.getItem(position);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.popup_message_detail, null);

            final TextView textSendingTime = (TextView) popupView.findViewById(R.id.detail_createDateText);

            final TextView textViewTitle = (TextView) popupView.findViewById(R.id.detail_title);
            final TextView textViewDescription = (TextView) popupView.findViewById(R.id.detail_detail);
            final ImageView imageView = (ImageView) popupView.findViewById(R.id.detail_image);
            popupView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textViewTitle.setText(msg.getTitle());
            textViewDescription.setText(msg.getDetail());
            textSendingTime.setText("");

            String url = msg.getLink();
            // A link is only shown when it is non-empty and not the literal text "null"; otherwise
            // the description stays plain text.
            if (!TextUtils.isEmpty(url) && !url.equals("null")) {
                addTextLink(textViewDescription, url, msg.getDetail());
            }

            ParseFile file = msg.getParseFile("image");
            if (file != null) {
                // The tag passed to setTag is the activity, not the listener, so onDestroy's
                // cancelAll(this) also cancels this request.
                mQueue.add(new ImageRequest(file.getUrl(), new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bm) {
                        imageView.setImageBitmap(bm);
                    }
                }, 0, 0, Config.ARGB_8888, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        imageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                        error.printStackTrace();
                    }
                }).setTag(this));
            }

            final PopupWindow popupWindow = new PopupWindow(this);
            popupWindow.setContentView(popupView);
            popupWindow.setWidth(LayoutParams.MATCH_PARENT);
            // The popup takes half the display height in pixels; for a 1920-pixel-tall display
            // that is 960.
            popupWindow.setHeight(mGuiHelper.getDisplaySizeWithPixcel().height() / 2);

            popupWindow.setBackgroundDrawable(getResources().getDrawable(
                    android.R.drawable.picture_frame));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            popupWindow.setFocusable(true);
            // Outside touches arrive as ACTION_OUTSIDE because the window is outside-touchable;
            // the interceptor closes the popup on them and lets every other event pass through.
            popupWindow.setTouchInterceptor(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
                        popupWindow.dismiss();
                        return true;
                    }
                    return false;

                }
            });

            // 既読処理
            if (isRead(msg.getObjectId()) == false) {
                Tracker tracker = EasyTracker.getTracker();
                tracker.sendEvent("info", "read", msg.getObjectId(), null);
            }
            setAsRead(msg.getObjectId());

            popupWindow.showAtLocation(getListView(), Gravity.CENTER, 0, 0);
            // Redraws the rows so the opened message's row switches at once to the read background
            // and shows its read label.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps the whole detail text in an anchor to url and sets LinkMovementMethod so taps on it
     * follow the link; the url and text are inserted into the HTML without escaping.
     */
    private void addTextLink(TextView textLink, final String url, final String text) {

        textLink.setMovementMethod(LinkMovementMethod.getInstance());
        if (!TextUtils.isEmpty(url) && !url.equals("null")) {
            CharSequence cs = Html.fromHtml("<a href=\"" + url + "\">" + text + "</a>");
            textLink.setText(cs);
            textLink.setVisibility(View.VISIBLE);
        } else {
            textLink.setVisibility(View.INVISIBLE);
        }
    }

    private void setAsRead(String objectId) {
        // commit writes synchronously, so the key is already stored when getView calls isRead
        // during the redraw that follows.
        mPref.edit().putBoolean(objectId, true).commit();
    }

    private boolean isRead(String objectId) {
        // Checks only that the key exists, so the stored boolean value never changes the result.
        return mPref.contains(objectId);
    }

    // ///////////////////////////////////////////////////////////
    // Message list adapter
    // ///////////////////////////////////////////////////////////
    private class MessageListAdapter extends ArrayAdapter<MessageDetail> {
        private LayoutInflater mInflater;

        public MessageListAdapter(Activity context, List<MessageDetail> messages) {

            // The resource id 0 is never used, because getView inflates cell_message itself
            // instead of relying on ArrayAdapter's default row.
            super(context, 0, messages);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public boolean isEnabled(int position) {
            // Makes every row clickable, so onListItemClick fires for each position.
            return true;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            MessageViewHolder holder;
            // A new row is inflated and its child views cached in a holder only when there is no
            // recycled row; recycled rows reuse the holder stored in their tag.
            if (v == null) {
                v = mInflater.inflate(R.layout.cell_message, null);

                holder = new MessageViewHolder();
                holder.rootView = v.findViewById(R.id.msg_rootView);
                holder.textViewTitle = (TextView) v.findViewById(R.id.msg_title);
                holder.textViewDescription = (TextView) v.findViewById(R.id.msg_detail);
                holder.textsendingTime = (TextView) v.findViewById(R.id.msg_createDateText);
                holder.imageView = (ImageView) v.findViewById(R.id.msg_image);
                holder.textAsRead = (TextView) v.findViewById(R.id.msg_AsRead);
                holder.imageRequest = null;
                v.setTag(holder);
            } else {
                holder = (MessageViewHolder) v.getTag();
            }

            final MessageDetail msg = getItem(position);
            holder.textViewTitle.setText(msg.getTitle());
            holder.textViewDescription.setText("");

            // Uses the device's date format settings, so the same createdAt appears differently
            // across locales.
            final java.text.DateFormat df = android.text.format.DateFormat
                    .getDateFormat(getApplicationContext());

            String time = df.format(msg.getCreatedAt());
            if (time != null) {
                holder.textsendingTime.setText(time);
            } else {
                holder.textsendingTime.setText("");
            }

            // Unread rows get a white background with the read label hidden; read rows get a light
            // grey background with the label shown.
            if (isRead(msg.getObjectId()) == false) {
                holder.rootView.setBackgroundColor(Color.WHITE);
                holder.textAsRead.setVisibility(View.INVISIBLE);
            } else {
                holder.rootView.setBackgroundColor(Color.parseColor("#f5f5f5"));
                holder.textAsRead.setVisibility(View.VISIBLE);
            }

            ParseFile file = msg.getParseFile("image");

            // A recycled row may still have a request running for the message it showed
            // before, and still show its image. Cancelling and clearing keep both off this row.
            if (holder.imageRequest != null) {
                holder.imageRequest.cancel();
            }
            holder.imageView.setImageDrawable(null);
            if (file != null) {
                // The callbacks capture this holder rather than the position, so a result only
                // ever touches the row view that made the request.
                final MessageViewHolder boundHolder = holder;
                holder.imageRequest = new ImageRequest(file.getUrl(), new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bm) {
                        boundHolder.imageView.setImageBitmap(bm);
                    }
                }, 0, 0, Config.ARGB_8888, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        boundHolder.imageView
                                .setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                        error.printStackTrace();
                    }
                });

                // The activity is used as the tag because inside the adapter this would be the
                // adapter, and onDestroy cancels by the activity's tag.
                holder.imageRequest.setTag(ActivityPushMessage.this);
                mQueue.add(holder.imageRequest);
            }

            return v;

        }

        /**
         * Caches one row's child views plus its in-flight image request, which getView cancels
         * before the row is bound to another message.
         */
        private class MessageViewHolder {
            View rootView;
            TextView textViewTitle;
            TextView textViewDescription;
            TextView textsendingTime;
            ImageView imageView;
            ImageRequest imageRequest;
            TextView textAsRead;
        }

    }
}
