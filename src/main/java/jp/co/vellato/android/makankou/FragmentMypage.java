/*
 * Shows the signed-in user's own pictures in a list: items still held only in the local database,
 * plus items already uploaded to the server with the user's favorites marked. Each onStart calls
 * initViews, which rebuilds mPictureImageList from local storage and starts a GetTask; the task
 * fetches favorites, then the uploaded list, appends those items, and installs a WebImageList
 * adapter. Rows for local items offer upload, while rows for server items offer sharing, a
 * favorite toggle and a GIF that is downloaded into the shared image cache. Delete, upload and
 * favorite calls each run on their own thread behind a blocking dialog, and delete and upload
 * finish by calling initViews again. onActivityCreated must have set mSettingManager, mGuiHelper
 * and mScreenWidth before onStart runs.
 */
package jp.co.vellato.android.makankou;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.makankou.database.LocalStorageConnector;
import jp.co.vellato.android.makankou.model.Favor;
import jp.co.vellato.android.makankou.model.PictureImage;
import jp.co.vellato.android.makankou.model.PictureImageCollection;
import jp.co.vellato.android.makankou.widget.GifView;
import jp.co.vellato.android.utils.SocialIntent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * マイページ
 *
 */
public class FragmentMypage extends SherlockListFragment {
    // 各種アプリのインテントで使う時のid
    private static final int SHARE_FACEBOOK = 0;
    private static final int SHARE_TWITTER = 1;
    private static final int SHARE_LINE = 2;
    private static final int SHARE_GOOGLE = 3;
    private static final int SHARE_MAIL = 4;
    private static final int SHARE_TUMBLR = 5;
    /**
     * Replaced by a new list on every initViews; a GetTask keeps the list that existed when it was
     * built and appends server items to it.
     */
    private List<PictureImage> mPictureImageList = null;
    /**
     * The most recently started fetch, or null after onStop has cancelled it.
     */
    private GetTask mGetTask = null;
    /**
     * Display width in pixels, set in onActivityCreated; getView uses it to size every GIF cell.
     */
    private int mScreenWidth;
    private GuiHelper mGuiHelper;
    private SettingManager mSettingManager;

    /**
     * setGif runs complete on the UI thread once a GIF file has been given to its view, and only
     * if that view still belongs to the same picture.
     */
    public interface GifProcessCallback {
        void complete();
    }

    /* (非 Javadoc)
     * Called when a fragment is first attached to its activity.
     * onCreate(Bundle) will be called after this.
     *
     */
    @Override
    public void onAttach(Activity activity) {
        Logger.d("onAttach");
        super.onAttach(activity);
    }

    /**
     * @see Fragment#getLayoutInflater(Bundle)
     */
    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        Logger.d("getLayoutInflater");
        return super.getLayoutInflater(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        Logger.d("onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // The view from super is discarded and replaced by this layout; attachToRoot is false
        // because the fragment framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_mypage, container, false);
        return v;
    }

    /**
     * @see Fragment#onActivityCreated(Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // The lifecycle runs onActivityCreated before onStart, so these fields are ready before
        // initViews reads mSettingManager and before getView reads mScreenWidth or mGuiHelper.
        mSettingManager = SettingManager.getInstance(getActivity());
        mGuiHelper = new GuiHelper(getActivity());
        mScreenWidth = mGuiHelper.getDisplaySizeWithPixcel().width(); //画面の幅
    }

    /**
     * @see Fragment#onStart()
     */
    @Override
    public void onStart() {
        Logger.d("onStart");
        super.onStart();

        // Runs on every start, so returning from the settings screen after logging in fetches
        // again with the new token.
        initViews();
    }

    /**
     * @see Fragment#onStop()
     */
    @Override
    public void onStop() {
        Logger.d("onStop");

        // GetTask中止
        if (mGetTask != null) {
            // cancel(true) may interrupt the worker, and a cancelled AsyncTask does not get
            // onPostExecute, so no adapter is set on a stopped fragment.
            mGetTask.cancel(true);
            mGetTask = null;
        }

        super.onStop();
    }

    /* (非 Javadoc)
     * Called when the fragment is no longer in use.
     *
     */
    @Override
    public void onDestroy() {
        Logger.d("onDestroy");
        super.onDestroy();
    }

    /* (非 Javadoc)
     * Called when the fragment's activity has been detached from this fragment.
     * The next time it is created onAttach(Activity) will be called again.
     *
     */
    @Override
    public void onDetach() {
        Logger.d("onDetach");
        super.onDetach();
    }

    /**
     * FragmentManagerのhiddenメソッドで、showまたはhideした場合に通知される。
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.d("onHiddenChanged hidden:" + hidden);
        super.onHiddenChanged(hidden);
    }

    /**画面を初期化する*/
    private void initViews() {
        // A fresh list keeps a task that is still running from appending into the list used by the
        // next fetch.
        mPictureImageList = new ArrayList<PictureImage>();

        // 自分の投稿したデータをローカルDBから取得
        PictureImageCollection collection = getPictureImageCollection();
        // Local items are added first, so they always appear above the server items that GetTask
        // appends later.
        for (PictureImage pi : collection) {
            mPictureImageList.add(pi);
        }

        String url1; //お気に入りのデータ取得用URL
        String url2; //投稿したもののデータ取得時用のURL
        String authToken = mSettingManager.getAuthToken();
        // Without a token both URLs are null; GetTask then skips both requests and the list shows
        // only local items.
        if (authToken == null) {
            url1 = null;
            url2 = null;
        } else {
            url1 = "http://api.photoshare.example/funpicty/api/v1/me/favors.json?auth_token=" + authToken;
            url2 = "http://api.photoshare.example/funpicty/api/v1/me/uploaded.json?auth_token=" + authToken;
        }

        // サーバーから取得。
        mGetTask = new GetTask();
        // GetTask reads its parameters by position: index 0 is the favorites URL and index 1 is
        // the uploaded-list URL.
        mGetTask.execute(url1, url2);
    }

    /**ローカルに保存されたデータ一覧を返す。*/
    private PictureImageCollection getPictureImageCollection() {
        LocalStorageConnector dbConnector = LocalStorageConnector.getInstance(getActivity());
        return dbConnector.getPictureImageList();
    }

    /**
     * 画像を削除する
     * ローカルとオンライン上の両方を削除する。
     */
    private void deletePictureImage(PictureImage pi) {

        // A non-empty contents path marks a server copy. An item can take both branches; the
        // server delete runs on its own thread and refreshes the list when it finishes.
        if (!TextUtils.isEmpty(pi.getContentsPath())) {
            // サーバー上にある場合
            deleteServerPictureImage(pi);
        }

        int dbId = pi.getId();
        // An id of 0 is treated as having no local row, so only the server branch applies to such
        // an item.
        if (dbId != 0) {
            // ローカルにある場合
            LocalStorageConnector dbConnector = LocalStorageConnector.getInstance(getActivity());
            // After a successful local delete the whole list is rebuilt. A failed delete leaves
            // the list as it is and shows a toast.
            if (dbConnector.deletePictureImage(dbId)) {
                initViews();
            } else {
                mGuiHelper.raiseToast("db delete failed");
            }
        }
    }

    /**指定した画像をサーバーから削除する。*/
    private void deleteServerPictureImage(final PictureImage pictureImage) {
        // The dialog cannot be cancelled, so the user is blocked until the worker thread dismisses
        // it.
        final Dialog dialog = mGuiHelper.createCustomProgressDialog();
        dialog.setCancelable(false);
        dialog.show();

        new Thread(new Runnable() {
            public void run() {
                // The server id goes in the path and the auth token in the query string; the log
                // line below prints only the path.
                String path = "http://api.photoshare.example/funpicty/api/v1/picture_images/"
                        + pictureImage.getServerId() + ".json?auth_token="
                        + mSettingManager.getAuthToken();
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(path);
                    // 認証トークンを含むクエリはログに出さない
                    Logger.d("Request url is" + url.getPath());
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("DELETE");
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    String res = MakankouApplication.convertToString(is);
                    is.close();
                    Logger.d(res);

                    // initViews creates a list and starts an AsyncTask, so it is posted to the UI
                    // thread and not called from this worker.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            initViews();
                        }
                    });
                } catch (Exception e) {
                    mGuiHelper.raiseToast(e.getMessage());
                    Logger.e(e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }

                // Placed after the try block, so the dialog is dismissed whether the request
                // succeeded or threw.
                dialog.dismiss();
            }
        }).start();
    }

    /**マイページ画面でアップロードボタンが押された時の処理*/
    private void pressUploadImage(PictureImage pi) {
        String authToken = mSettingManager.getAuthToken();
        // If not logged in, the user gets a toast and the settings screen; postImage is reached
        // only with a token.
        if (authToken == null) {
            // ログインしていない場合
            mGuiHelper.raiseToast(getString(R.string.please_login));
            showSettingActivity();          //設定画面を開く
        } else {
            // ログインしている場合
            postImage(pi);
        }
    }

    /**マイページ画面で各種アプリにシェア*/
    private void pressShareImage(PictureImage pi, int type) {
        String authToken = mSettingManager.getAuthToken();
        if (authToken == null) {
            // ログインしていない場合
            mGuiHelper.raiseToast(getString(R.string.please_login));
            showSettingActivity();          //設定画面を開く
        } else {
            // ログインしている場合
            Tracker tracker = EasyTracker.getTracker();
            String message;
            // Each handled case records an analytics event with category "-" and action "share".
            // SHARE_FACEBOOK passes only the share link, built from the picture's share key. LINE,
            // Google+ and mail send the message_share text with that link appended. SHARE_TWITTER
            // only records its event here, because the Twitter button in getView shares through
            // SocialIntent directly. SHARE_TUMBLR does nothing, and any other value shows a toast.
            switch (type) {
                case SHARE_FACEBOOK:
                    String contentPath = "http://www.photoshare.example/funpicty/picture_images/share?key=" + pi.getShareKey();
                    mGuiHelper.postTextToFacebook(contentPath);
                    tracker.sendEvent("-", "share", "facebook", null);
                    break;
                case SHARE_TWITTER:
                    tracker.sendEvent("-", "share", "twitter", null);
                    break;
                case SHARE_LINE:
                    message = getString(R.string.message_share)
                            + "http://www.photoshare.example/funpicty/picture_images/share?key=" + pi.getShareKey();
                    mGuiHelper.postTextToLine(message);
                    tracker.sendEvent("-", "share", "line", null);
                    break;
                case SHARE_GOOGLE:
                    message = getString(R.string.message_share)
                    + "http://www.photoshare.example/funpicty/picture_images/share?key=" + pi.getShareKey();
                    mGuiHelper.postTextToGooglePlus(message);
                    tracker.sendEvent("-", "share", "google+", null);
                    break;
                case SHARE_MAIL:
                    message = getString(R.string.message_share)
                    + "http://www.photoshare.example/funpicty/picture_images/share?key=" + pi.getShareKey();
                    mGuiHelper.sendMail(null, getString(R.string.app_name), message, getString(R.string.choose_app));
                    tracker.sendEvent("-", "share", "mail", null);
                    break;
                case SHARE_TUMBLR:
                    break;
                default:
                    mGuiHelper.raiseToast("Failed to share");
                    break;
            }
        }
    }

    /**
     * 画像のポスト。 HttpUrlConnectionを使う。
     */
    private void postImage(final PictureImage pi) {
        // プログレスダイアログ表示。
        final Dialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.uploading);
        dialog.setCancelable(false);
        // The dismiss listener rebuilds the list after every upload, whether it succeeded or
        // failed. A dismiss called from the worker is posted to the dialog's thread, so initViews
        // runs on the UI thread.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // アップロード完了したので画面を再構築する。
                initViews();
            }
        });
        dialog.show();

        new Thread(new Runnable() {
            public void run() {
                // Local pictures are stored under the app's private files directory by their local
                // filename.
                File file = new File(getActivity().getFilesDir(), pi.getLocalFilename());
                // The boolean from doUpload is ignored; the dialog is dismissed in either case,
                // and doUpload has already shown a toast on failure.
                doUpload(pi.getId(), file.getAbsolutePath());
                dialog.dismiss();
            }
        }).start();
    }

    /**gifアップロード実処理*/
    private boolean doUpload(int dbId, String fileName) {
        // Reads the whole file into memory and sends one multipart POST: the part headers from
        // createBodyMessage, then the raw GIF bytes, then the closing boundary. On success it
        // deletes the local database row and returns true; any exception shows a toast and returns
        // false.
        File f = new File(fileName);
        HttpURLConnection conn = null;

        boolean ret = true;

        try {
            byte[] data = FileEx.readByteArray(f);
            Logger.d("File size" + f.length());

            URL url = new URL("http://api.photoshare.example/funpicty/picture_images.json");
            conn = (HttpURLConnection)url.openConnection();

            // This boundary must be the same as the one in createBodyMessage and in endBoundary
            // below, or the server cannot split the parts.
            String boundary = "hogepiyo";
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
            conn.setRequestMethod("POST");
            // setDoOutput(true) is needed before getOutputStream can send a request body.
            conn.setDoOutput(true);
            conn.connect();
            OutputStream os = conn.getOutputStream();
            // The title is always "test". The header ends with a blank line, so the file bytes
            // written next become the content of the picture_image[content] part.
            os.write(createBodyMessage("test").getBytes());
            os.write(data);
            // The closing delimiter is CRLF, "--", the boundary and "--", which ends the multipart
            // body after the last part.
            String endBoundary = "\r\n--hogepiyo--\r\n";
            os.write(endBoundary.getBytes());
            os.close();
            // HttpURLConnection throws an IOException here for an error status, so a rejected
            // upload reaches the catch block and the local row is kept.
            InputStream is = conn.getInputStream();
            String res = MakankouApplication.convertToString(is);
            is.close();
            Logger.d("Response json:" + res);

            //　アップロードしたのでローカルのデータは削除
            LocalStorageConnector dbConnector = LocalStorageConnector.getInstance(getActivity());
            // The local row is deleted only after the server response has been read. The GIF file
            // in the files directory is not removed here.
            dbConnector.deletePictureImage(dbId);

        } catch (Exception e) {
            mGuiHelper.raiseToast(e.getMessage());
            Logger.e(e.getMessage());
            ret = false;
        } finally {
            if (conn != null) conn.disconnect();
        }

        return ret;
    }

    /**(gif)送信時のbodyを作成する。*/
    private String createBodyMessage(String title) {
        // Builds every multipart section before the file data. The title and auth_token parts are
        // complete; the picture_image[content] part is left open after its header for doUpload to
        // fill.
        String authToken = mSettingManager.getAuthToken();

        // バウンダリの定義
        String boundary = "hogepiyo";
        StringBuffer res = new StringBuffer();
        res.append("--").append(boundary).append("\r\n");

        //タイトル
        res.append("Content-Disposition: form-data; name=\"")
        .append("picture_image[title]")
        .append("\"\r\n")
        .append("\r\n")
        .append(title)
        .append("\r\n")
        .append("--").append(boundary).append("\r\n");

        //認証トークン
        res.append("Content-Disposition: form-data; name=\"")
        .append("auth_token")
        .append("\"\r\n")
        .append("\r\n")
        .append(authToken)
        .append("\r\n")
        .append("--").append(boundary).append("\r\n");

        //画像
        String fileType = "image/gif";
        res.append("Content-Disposition: form-data; name=\"")
        .append("picture_image[content]")
        .append("\"; filename=\"")
        //ファイル名はミリ秒をそのまま
        .append(Long.toString(System.currentTimeMillis())+ ".gif")
        .append("\"\r\n")
        //コンテントタイプ
        .append("Content-Type: ").append(fileType)
        //最後に二回改行
        .append("\r\n\r\n");

        return res.toString();
    }

    /**設定画面を開く*/
    private void showSettingActivity() {
        // An explicit intent to ActivitySetting, used by every path that finds no auth token.
        Intent intent = new Intent();
        intent.setClass(getActivity(), ActivitySetting.class);
        startActivity(intent);
    }

    /**
     * Takes the two URLs and returns the combined list; the progress type is never published.
     */
    private class GetTask extends AsyncTask<String, List<PictureImage>, List<PictureImage>> {
        /** The list that initViews made for this fetch; a later initViews makes another. */
        private final List<PictureImage> mList = mPictureImageList;

        @Override
        protected List<PictureImage> doInBackground(String... params) {
            HttpURLConnection conn = null;
            // Maps picture_image_id to the user's Favor. createPictureImage receives it so each
            // uploaded picture can find its own favor. If this request fails the map stays empty
            // or partly filled, and the uploaded list is still fetched.
            SparseArray<Favor> myFavorArray = new SparseArray<Favor>();
            try {
                // A null URL means the user is not logged in, and the request is skipped.
                if (params[0] != null) {
                    String api1 = params[0]; //お気に入りに一覧取得用API
                    URL url = new URL(api1);
                    // 認証トークンを含むクエリはログに出さない
                    Logger.d("Request url is" + url.getPath());
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    String res = MakankouApplication.convertToString(is);
                    is.close();
                    Logger.d(res);

                    JSONArray array = new JSONArray(res);
                    for(int i=0; i<array.length(); i++){
                        JSONObject json = array.getJSONObject(i);
                        Favor favor = Favor.createFavor(json);
                        int pictureImageId = json.getInt("picture_image_id");
                        // SparseArray.append also accepts keys out of order, and a repeated
                        // picture_image_id replaces the earlier entry.
                        myFavorArray.append(pictureImageId, favor);
                    }
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }

            // Reset so the second finally block does not disconnect the first connection again.
            conn = null;
            try {
                if (params[1] != null) {
                    // 自分が今まで投稿した画像を取得
                    String api2 = params[1]; //自分の投稿画像一覧取得用API
                    URL url = new URL(api2);
                    // 認証トークンを含むクエリはログに出さない
                    Logger.d("Request url is" + url.getPath());
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    String res = MakankouApplication.convertToString(is);
                    is.close();
                    Logger.d(res);

                    JSONArray array = new JSONArray(res);
                    for(int i=0; i<array.length(); i++){
                        JSONObject json = array.getJSONObject(i);
                        // Appended to the captured list, which already holds the local items, on
                        // the worker thread before any adapter uses it.
                        mList.add(PictureImage.createPictureImage(json, myFavorArray));
                    }
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }

            // The list is returned even when both requests failed, so the local items are still
            // shown.
            return mList;
        }

        @Override
        protected void onPostExecute(List<PictureImage> result) {
            if (result != null && !isCancelled()) {
                setListAdapter(new WebImageList(getActivity(), result));
            } else {
                mGuiHelper.raiseToast("Failed to get data");
            }
        }

    }

    /**
     * Rows are built by getView from cell_mypage, so the resource id passed to super is 0 and
     * never used by ArrayAdapter.
     */
    private class WebImageList extends ArrayAdapter<PictureImage> {
        private LayoutInflater mInflater;
        public WebImageList(Context context, List<PictureImage> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are neither selectable nor clickable as a whole; only the buttons inside each
            // row respond.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false for every position matches areAllItemsEnabled and disables each row.
            return false;
        }

        @Override
        public View getView(int position, View reusedView, ViewGroup parent) {
            final PictureImage pi = getItem(position);

            final ViewHolder holder;
            // New rows are inflated once and their child views saved in a ViewHolder; recycled
            // rows reuse the holder from the tag.
            if (reusedView == null) {
                reusedView = mInflater.inflate(R.layout.cell_mypage, null);
                holder = new ViewHolder();
                holder.buttonSetting = reusedView.findViewById(R.id.imageView_setting);
                holder.imageViewLike = reusedView.findViewById(R.id.imageView_like);
                holder.textViewLike = (TextView) reusedView.findViewById(R.id.textView_like);
                holder.gifView = (GifView) reusedView.findViewById(R.id.gifView);
                holder.textUpload = reusedView.findViewById(R.id.textView_upload);
                holder.buttonUpload = reusedView.findViewById(R.id.imageView_upload);
                holder.mediaIcon = (ImageView)reusedView.findViewById(R.id.mediaIcon);

                // The cell is screen width minus 100 pixels wide with a 4:3 height. For example, a
                // 720-pixel screen gives 620 × 826, because 2480 / 3 is truncated by integer
                // division.
                int w = mScreenWidth - 100;
                holder.gifView.getLayoutParams().width = w;
                holder.gifView.getLayoutParams().height = w*4/3;

                reusedView.setTag(holder);
            } else {
                holder = (ViewHolder)reusedView.getTag();
            }

            // 共有ボタン
            reusedView.findViewById(R.id.imageView_share).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    String message = "動くマカンコウカメラ\nhttps://play.google.com/store/apps/details?id=jp.co.vellato.android.makankou";
                    intent.putExtra(Intent.EXTRA_TEXT, message);

                    //gifのファイルをコピーして、コピー後のパスを渡してあげる。
                    String path = pi.getLocalFilename() == null ? MakankouApplication.gImageCache.getImagePath(String.valueOf(pi.getServerId()))
                            : new File(getActivity().getFilesDir(), pi.getLocalFilename()).getAbsolutePath();
                    try {
                        String filePath = SocialIntent.copyFile(getActivity(), path, ".gif");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filePath));
                        getActivity().startActivity(intent);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            // メディアアイコンのアルファを0にする
            holder.mediaIcon.setAlpha(0f);
            holder.gifView.setImageDrawable(null);

            // An empty contents path means the picture has not been uploaded yet and exists only
            // locally.
            if (TextUtils.isEmpty(pi.getContentsPath())) {
                //サーバーに投稿した画像でない場合(まだローカルの画像の場合)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(getActivity().getFilesDir(), pi.getLocalFilename());
                        holder.gifView.setFilepath(file.getAbsolutePath());
                    }
                }).start();
                // Local rows hide the favorite controls and every share button, and show the
                // upload controls instead.
                holder.textViewLike.setVisibility(View.GONE);
                holder.imageViewLike.setVisibility(View.GONE);

                // シェアボタン非表示
                reusedView.findViewById(R.id.share_facebook).setVisibility(View.GONE);
                reusedView.findViewById(R.id.share_twitter).setVisibility(View.GONE);
                reusedView.findViewById(R.id.share_line).setVisibility(View.GONE);
                reusedView.findViewById(R.id.share_google).setVisibility(View.GONE);
                reusedView.findViewById(R.id.share_mail).setVisibility(View.GONE);

                holder.textUpload.setVisibility(View.VISIBLE);
                holder.buttonUpload.setVisibility(View.VISIBLE);
                holder.buttonUpload.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pressUploadImage(pi);
                    }
                });
            } else {
                //サーバーに投稿した画像の場合
                holder.textViewLike.setVisibility(View.VISIBLE);
                holder.imageViewLike.setVisibility(View.VISIBLE);

                final View v = reusedView;

                //シェアボタン表示
                if(mGuiHelper.hasApp2("com.facebook.katana")){
                    v.findViewById(R.id.share_facebook).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.padding_fb).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.share_facebook).setVisibility(View.GONE);
                    v.findViewById(R.id.padding_fb).setVisibility(View.GONE);
                }

                if(mGuiHelper.hasApp2("com.google.android.apps.plus")){
                    v.findViewById(R.id.share_google).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.padding_google).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.share_google).setVisibility(View.GONE);
                    v.findViewById(R.id.padding_google).setVisibility(View.GONE);
                }

                // Mail needs no installed app; it stays hidden only until the GIF has loaded.
                v.findViewById(R.id.share_mail).setVisibility(View.INVISIBLE);

                if(mGuiHelper.hasApp2("com.twitter.android")){
                    v.findViewById(R.id.share_twitter).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.padding_twitter).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.share_twitter).setVisibility(View.GONE);
                    v.findViewById(R.id.padding_twitter).setVisibility(View.GONE);
                }
                if(mGuiHelper.hasApp2("jp.naver.line.android")){
                    v.findViewById(R.id.share_line).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.padding_line).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.share_line).setVisibility(View.GONE);
                    v.findViewById(R.id.padding_line).setVisibility(View.GONE);
                }

                v.findViewById(R.id.share_facebook).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pressShareImage(pi, SHARE_FACEBOOK);
                    }
                });
                v.findViewById(R.id.share_twitter).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the cached file for this server id, which exists only after setGif
                        // has saved it; this is why the button stays disabled until complete runs.
                        String path = MakankouApplication.gImageCache.getImagePath(String.valueOf(pi.getServerId()));
                        String message = getString(R.string.message_share) + "http://www.photoshare.example/funpicty/picture_images/share?key=" + pi.getShareKey();
                        try {
                            SocialIntent.share(getActivity(), SocialIntent.ServiceType.TWITTER,
                                    message, path, "gif");
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                v.findViewById(R.id.share_line).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pressShareImage(pi, SHARE_LINE);
                    }
                });

                v.findViewById(R.id.share_google).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pressShareImage(pi, SHARE_GOOGLE);
                    }
                }) ;

                v.findViewById(R.id.share_mail).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pressShareImage(pi, SHARE_MAIL);
                    }
                }) ;

                holder.textUpload.setVisibility(View.GONE);
                holder.buttonUpload.setVisibility(View.GONE);

                // Login is checked when the row is bound, so logging in later takes effect only
                // when the list is rebuilt.
                if (mSettingManager.getAuthToken() == null) {
                    // ログインしていない場合
                    holder.imageViewLike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mGuiHelper.raiseToast(getString(R.string.please_login));
                            showSettingActivity();          //設定画面を開く
                        }
                    });
                } else {
                    //お気に入りの追加/解除
                    holder.imageViewLike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The selected state reflects whether the picture has a Favor. It is
                            // set when the row is bound and updated by addFavor and removeFavor.
                            if (v.isSelected()) {
                                removeFavor(pi, holder);
                            } else {
                                addFavor(pi, holder);
                            }
                        }
                    });
                }
                // 画像の置き換えが発生する可能性があるのでViewHolderのオブジェクトが使いまわしになる可能性がある。
                holder.gifView.setTag(pi.getServerId());

                // gifのロード完了と同時に、他のボタンを表示させている。
                v.findViewById(R.id.share_twitter).setEnabled(false);
                // The server id, as a string, is the cache key, the file name in the cache
                // directory and the tag compared against the view.
                setGif("http://api.photoshare.example/funpicty" + pi.getContentsPath(), String.valueOf(pi.getServerId()), holder.gifView, new GifProcessCallback() {

                    @Override
                    public void complete() {
                        if(mGuiHelper.hasApp2("com.facebook.katana")) v.findViewById(R.id.share_facebook).setVisibility(View.VISIBLE);
                        if(mGuiHelper.hasApp2("com.twitter.android")) v.findViewById(R.id.share_twitter).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.share_twitter).setEnabled(true);
                        v.findViewById(R.id.share_mail).setVisibility(View.VISIBLE);
                        if(mGuiHelper.hasApp2("jp.naver.line.android")) v.findViewById(R.id.share_line).setVisibility(View.VISIBLE);
                        if(mGuiHelper.hasApp2("com.google.android.apps.plus")) {
                            v.findViewById(R.id.share_google).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.padding_google).setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Concatenating with "" passes a String; setText(int) would treat the count as a
                // resource id.
                holder.textViewLike.setText(""+pi.getFavorCount());

                boolean isFavor = pi.getFavor() != null;
                // Set after the listeners so the toggle starts from the current favor state of the
                // picture.
                holder.imageViewLike.setSelected(isFavor);
            }

            // The dialog listener calls deletePictureImage, which removes the server copy, the
            // local row or both.
            holder.buttonSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mGuiHelper.createAlertDialogWithTwoButtons(
                            "",
                            getString(R.string.sure_delete),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deletePictureImage(pi);
                                }
                            },
                            getString(android.R.string.ok)
                    ).show();
                }
            });

            holder.gifView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.play_icon);
                    anim.setFillAfter(true);

                    // changeAnim chooses the icon: true shows the play icon and false the pause
                    // icon. The icon is made opaque and then animated, and setFillAfter keeps the
                    // animation's final state.
                    if (holder.gifView.changeAnim()) {
                        holder.mediaIcon.setImageResource(android.R.drawable.ic_media_play);
                    } else {
                        holder.mediaIcon.setImageResource(android.R.drawable.ic_media_pause);
                    }
                    holder.mediaIcon.setAlpha(1f);
                    holder.mediaIcon.startAnimation(anim);
                }
            });

            return reusedView;
        }

        /**
         *gifとして画像を取得して表示する。
         */
        private void setGif(final String urlStr, final String tag, final GifView gifView, final GifProcessCallback callback) {
            //表示されるAdapter内のgifの取得とキャッシュから再表示を非同期で実行
            new Thread(new Runnable() {
                public void run() {

                    // The cache is keyed by the server id string, so a GIF is downloaded only once
                    // for all rows and for the share buttons.
                    if (MakankouApplication.gImageCache.hasImage(tag)) {
                        // キャッシュが存在したらそこから取得。
                        Logger.d("use cache. tag:" + tag);
                        // The view's tag is stored as a number, so it is compared in string form
                        // with the key; a mismatch means the row now shows another picture.
                        if (gifView.getTag().toString().equals(tag)) {
                            gifView.setFilepath(MakankouApplication.gImageCache.getImagePath(tag));
                            if (callback != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.complete();
                                    }
                                });
                            }
                        }
                    } else {
                        // キャッシュが存在しないのでwebから取得
                        Logger.d("no cache. tag:" + tag);
                        HttpURLConnection conn = null;
                        try {
                            URL url = new URL(urlStr);
                            Logger.d("Request url is" + url.toString());
                            conn = (HttpURLConnection)url.openConnection();
                            conn.setRequestMethod("GET");
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            byte[] res = MakankouApplication.toBytes(is);
                            is.close();

                            // ファイルに保存。
                            File file = new File(MakankouApplication.gImageCache.getCacheDir(), tag);
                            FileEx.writeByteArray(res, file.getAbsolutePath());
                            MakankouApplication.gImageCache.putImagePath(tag, file.getAbsolutePath());

                            // ビューが別の画像に再利用されていない場合のみ表示する。
                            if (gifView.getTag().toString().equals(tag)) {
                                gifView.setFilepath(file.getAbsolutePath());
                                if (callback != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.complete();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            mGuiHelper.raiseToast(e.getMessage());
                            e.printStackTrace();
                        } finally {
                            if (conn != null) conn.disconnect();
                        }
                    }
                }
            }).start();
        }

        /**
         * お気に入りに追加する。
         */
        private void addFavor(final PictureImage pictureImage, final ViewHolder holder) {
            final Dialog dialog = mGuiHelper.createCustomProgressDialog();
            dialog.setCancelable(false);
            dialog.show();

            new Thread(new Runnable() {
                public void run() {
                    // POSTs to this picture's favors collection; the JSON response is parsed into
                    // the new Favor and kept on the picture.
                    String path = "http://api.photoshare.example/funpicty/api/v1/picture_images/" + pictureImage.getServerId()
                    + "/favors.json?auth_token=" + mSettingManager.getAuthToken();
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(path);
                        // 認証トークンを含むクエリはログに出さない
                        Logger.d("Request url is" + url.getPath());
                        conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        String res = MakankouApplication.convertToString(is);
                        is.close();
                        Logger.d(res);
                        JSONObject obj = new JSONObject(res);
                        Favor favor = Favor.createFavor(obj);
                        pictureImage.setFavor(favor);
                        // The count is changed locally by one, not fetched again, so it can differ
                        // from the server until the next refresh.
                        pictureImage.setFavorCount(pictureImage.getFavorCount() + 1);
                        // View changes must run on the UI thread, so they are posted there after
                        // the model has been updated.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                holder.imageViewLike.setSelected(true);
                                holder.textViewLike.setText("" + pictureImage.getFavorCount());
                            }
                        });
                    } catch (Exception e) {
                        mGuiHelper.raiseToast(e.getMessage());
                        Logger.e(e.getMessage());
                    } finally {
                        if (conn != null) conn.disconnect();
                    }

                    // Dismissed after the finally block, so the blocking dialog closes on success
                    // and on failure.
                    dialog.dismiss();
                }
            }).start();
        }

        /**
         * お気に入りを解除する。
         */
        private void removeFavor(final PictureImage pictureImage, final ViewHolder holder) {
            final Dialog dialog = mGuiHelper.createCustomProgressDialog();
            dialog.setCancelable(false);
            dialog.show();

            new Thread(new Runnable() {
                public void run() {
                    // getFavor() must not be null here. removeFavor is called only when the button
                    // is selected, and selection is set from getFavor() != null.
                    String path = "http://api.photoshare.example/funpicty/api/v1/picture_images/" + pictureImage.getServerId()
                    + "/favors/" + pictureImage.getFavor().getId() + ".json?auth_token=" + mSettingManager.getAuthToken();
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(path);
                        // 認証トークンを含むクエリはログに出さない
                        Logger.d("Request url is" + url.getPath());
                        conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("DELETE");
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        String res = MakankouApplication.convertToString(is);
                        is.close();
                        Logger.d(res);

                        // Clearing the favor makes the next bind show the button as unselected.
                        pictureImage.setFavor(null);
                        pictureImage.setFavorCount(pictureImage.getFavorCount() - 1);

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                holder.imageViewLike.setSelected(false);
                                holder.textViewLike.setText("" + pictureImage.getFavorCount());
                            }
                        });

                    } catch (Exception e) {
                        mGuiHelper.raiseToast(e.getMessage());
                        Logger.e(e.getMessage());
                    } finally {
                        if (conn != null) conn.disconnect();
                    }

                    dialog.dismiss();
                }
            }).start();
        }

        /**ViewHolderパターン*/
        private class ViewHolder {
            View buttonSetting;
            View buttonUpload;
            View imageViewLike;
            TextView textViewLike;
            GifView gifView;
            View textUpload;
            ImageView mediaIcon;
        }
    }
}
