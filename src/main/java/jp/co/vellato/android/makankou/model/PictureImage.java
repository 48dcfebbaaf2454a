package jp.co.vellato.android.makankou.model;

import android.net.Uri;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GIF. Either a row of the local DB (id is the DB row id, contentsPath is empty until it is
 * uploaded) or an image of the photo API (id is 0, serverId is the API's id).
 * The API's image JSON is:
 * {"id":12,"title":"test","contents_path":"/uploads/picture_images/12/1700000000000.gif",
 *  "share_key":"9f0c...","favor_count":3,"created_at":"2024-05-01T12:00:00Z",
 *  "user":{"id":1,"username":"alice","profile_icon_path":"http://.../funpicty/users/1/icon.png"}}
 * contents_path is appended to "http://<api host>/funpicty" by the callers.
 */
public class PictureImage {
	private int mId;
	private int mServerId;
	private String mContentsPath;
	private String mTitle;
	private String mLocalFilename;
	private String mCreatedAt;
	private Favor mFavor;
	private int mFavorCount;
	private String mShareKey;
	private User mUser;

	public PictureImage() {
	}

	public PictureImage(int dbId) {
		mId = dbId;
	}

	/** The local DB row id, 0 for an image that only exists on the server. */
	public int getId() {
		return mId;
	}

	public int getServerId() {
		return mServerId;
	}

	public void setServerId(int serverId) {
		mServerId = serverId;
	}

	public String getContentsPath() {
		return mContentsPath;
	}

	public void setContentsPath(String contentsPath) {
		mContentsPath = contentsPath;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getLocalFilename() {
		return mLocalFilename;
	}

	public void setLocalFilename(String localFilename) {
		mLocalFilename = localFilename;
	}

	public void setCreatedAt(String createdAt) {
		mCreatedAt = createdAt;
	}

	/** My favor for this image, or null when I have not liked it. */
	public Favor getFavor() {
		return mFavor;
	}

	public void setFavor(Favor favor) {
		mFavor = favor;
	}

	public int getFavorCount() {
		return mFavorCount;
	}

	public void setFavorCount(int favorCount) {
		mFavorCount = favorCount;
	}

	public String getShareKey() {
		return mShareKey;
	}

	public User getUser() {
		return mUser;
	}

	/**
	 * Builds an image from the API's image JSON. myFavors holds my favors keyed by
	 * picture_image_id; the one for this image (if any) becomes its favor.
	 */
	public static PictureImage createPictureImage(JSONObject json, SparseArray<Favor> myFavors)
			throws JSONException {
		PictureImage pi = new PictureImage();
		pi.mServerId = json.getInt("id");
		pi.mTitle = json.getString("title");
		pi.mContentsPath = json.getString("contents_path");
		pi.mShareKey = json.getString("share_key");
		pi.mFavorCount = json.getInt("favor_count");
		pi.mCreatedAt = json.getString("created_at");
		pi.mUser = User.createUser(json.getJSONObject("user"));
		if (myFavors != null) {
			pi.mFavor = myFavors.get(pi.mServerId);
		}
		return pi;
	}

	/** The API URL that returns one image's JSON by its share key (404 for an unknown key). */
	public static String createFetchShareImage(String key) {
		return "http://api.photoshare.example/funpicty/api/v1/picture_images/share.json?key="
				+ Uri.encode(key);
	}
}
