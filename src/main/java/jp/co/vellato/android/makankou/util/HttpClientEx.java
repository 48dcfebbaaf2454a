package jp.co.vellato.android.makankou.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.vellato.android.makankou.MakankouApplication;

/**
 * Plain HTTP GET. The status code of the last request is kept for getLastStatusCode().
 */
public class HttpClientEx {
    private int mLastStatusCode = -1;

    /**
     * GETs url and returns the response body decoded as UTF-8. An error status (4xx, 5xx) does
     * not throw: its status is recorded and its body (or "") is returned. IOException only when
     * no response was had; the status is then -1.
     */
    public String getRequest(String url) throws IOException {
        mLastStatusCode = -1;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            final int status = conn.getResponseCode();
            mLastStatusCode = status;
            final InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            try {
                return new String(MakankouApplication.toBytes(in), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The HTTP status of the last getRequest, or -1 when it had no response.
     */
    public int getLastStatusCode() {
        return mLastStatusCode;
    }
}
