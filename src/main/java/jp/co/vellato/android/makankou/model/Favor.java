package jp.co.vellato.android.makankou.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A like ("favor") that the logged-in user gave to one picture image on the photo API.
 * Parsed from the favor JSON of the API: {"id":5,"picture_image_id":12,"user_id":1,"created_at":"..."}.
 * The callers read picture_image_id from the JSON themselves to key their SparseArray.
 */
public class Favor {
	private int mId;

	/** The favor's server id, used in the URL that removes it. */
	public int getId() {
		return mId;
	}

	public static Favor createFavor(JSONObject json) throws JSONException {
		Favor favor = new Favor();
		favor.mId = json.getInt("id");
		return favor;
	}
}
