package jp.co.vellato.android.makankou.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The uploader of a picture image, from the "user" object of the image JSON:
 * {"id":1,"username":"alice","profile_icon_path":"http://api.photoshare.example/funpicty/users/1/icon.png"}.
 */
public class User {
	private String mUsername;
	private String mProfileIconPath;

	public String getUsername() {
		return mUsername;
	}

	/** The full URL of the user's profile icon (a PNG). */
	public String getProfileIconPath() {
		return mProfileIconPath;
	}

	public static User createUser(JSONObject json) throws JSONException {
		User user = new User();
		user.mUsername = json.getString("username");
		user.mProfileIconPath = json.getString("profile_icon_path");
		return user;
	}
}
