/*
 * Shows whether the user is logged in to the photo API and logs in or out. A login click checks
 * both fields, then LoginTask posts them on a background thread, and onPostExecute, back on the UI
 * thread, stores the token and user name in SettingManager and refreshes the status. Logging out
 * only clears the two stored values, with no request to the server. The logged-in state is judged
 * only by whether the stored auth token is non-null.
 */
package jp.co.vellato.android.makankou;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;

/**
 * Logs in to the photo API and keeps the auth token and user name in SettingManager; log out
 * clears both.
 */
public class ActivitySetting extends SherlockActivity implements View.OnClickListener {
    private static final String LOGIN_URL = "http://api.photoshare.example/funpicty/api/v1/users/sign_in.json";

    private SettingManager mSettingManager;
    /**
     * Built in a field initializer, before onCreate; GuiHelper only keeps the activity at that
     * point.
     */
    private GuiHelper mGuiHelper = new GuiHelper(this);
    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mSettingManager = SettingManager.getInstance(this);
        mUsername = (EditText) findViewById(R.id.editText_username);
        mPassword = (EditText) findViewById(R.id.editText_password);
        findViewById(R.id.button_login).setOnClickListener(this);
        findViewById(R.id.button_logout).setOnClickListener(this);
        showStatus();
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
        if (v.getId() == R.id.button_logout) {
            mSettingManager.setAuthToken(null);
            mSettingManager.setUsername(null);
            showStatus();
            return;
        }
        final String username = mUsername.getText().toString();
        final String password = mPassword.getText().toString();
        // Empty fields are rejected before any network work starts.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            mGuiHelper.raiseToast(getString(R.string.input_username_password));
            return;
        }
        // The order matters: doInBackground reads params[0] as the user name and params[1] as the
        // password.
        new LoginTask().execute(username, password);
    }

    private void showStatus() {
        final String username = mSettingManager.getUsername();
        // Only the token decides the status; the user name is just shown.
        final boolean loggedIn = mSettingManager.getAuthToken() != null;
        ((TextView) findViewById(R.id.textView_status)).setText(loggedIn
                ? getString(R.string.logged_in_as, username) : getString(R.string.not_logged_in));
        findViewById(R.id.button_logout).setEnabled(loggedIn);
    }

    /** Posts the user name and password; gives the answer's JSON, or null when the login is refused. */
    private class LoginTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(LOGIN_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Both values are form-encoded as UTF-8, so for example "a b&c" is sent as
                // "a+b%26c".
                final String body = "login=" + URLEncoder.encode(params[0], "UTF-8")
                        + "&password=" + URLEncoder.encode(params[1], "UTF-8");
                final OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
                // Any status other than 200 counts as a refusal and gives null, just as the
                // failures below do.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Logger.w("login refused: " + conn.getResponseCode());
                    return null;
                }
                // The whole body is read into a string and then parsed; a body that is not a JSON
                // object throws and is handled below.
                return new JSONObject(MakankouApplication.convertToString(conn.getInputStream()));
            } catch (Exception e) {
                // Network, encoding and JSON errors are all logged and end the same way as a
                // refused login.
                Logger.e(e.getMessage(), e);
                return null;
            } finally {
                // The connection is released on every path, including the early return.
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A single toast covers both a refusal and an error, since neither one is told apart
            // here.
            if (result == null) {
                mGuiHelper.raiseToast(getString(R.string.login_failed));
                return;
            }
            // optString returns an empty string, not null, for a missing key, so any 200 answer
            // stores a non-null token.
            mSettingManager.setAuthToken(result.optString("auth_token"));
            mSettingManager.setUsername(result.optString("username"));
            // Only the password is cleared; the user name stays in its field.
            mPassword.setText("");
            showStatus();
        }
    }
}
