package jp.co.vellato.android.makankou.model;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Date;

/**
 * A notice: one Parse object of class "Message" with the fields title, detail, link and an
 * optional file (ActivityPushMessage reads it under "image"). Rows are listed only when
 * "publish" is true (except in debug builds).
 */
public class MessageDetail {
	private ParseObject mObject;

	public MessageDetail(ParseObject object) {
		mObject = object;
	}

	public String getTitle() {
		return mObject.getString("title");
	}

	public String getDetail() {
		return mObject.getString("detail");
	}

	/** The link, or null when the message has none. */
	public String getLink() {
		return mObject.getString("link");
	}

	public String getObjectId() {
		return mObject.getObjectId();
	}

	public Date getCreatedAt() {
		return mObject.getCreatedAt();
	}

	public ParseFile getParseFile(String key) {
		return mObject.getParseFile(key);
	}
}
