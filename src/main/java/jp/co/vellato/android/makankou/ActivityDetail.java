/*
 * Shows one shared picture opened from a link. onCreate reads the "key" query parameter of the
 * launching URI and, when it is present, starts GetTask. GetTask first downloads the user's favors
 * into a SparseArray keyed by picture_image_id, then fetches the shared picture and builds a
 * PictureImage from both. onPostExecute fills in the user header, the like state and the share
 * buttons, and wires their listeners. It then starts the animated image load, while the profile
 * icon loads on its own thread. Liking, unliking and sharing need an auth token from
 * SettingManager; without one they toast and open the settings screen.
 */
package jp.co.vellato.android.makankou;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.makankou.model.Favor;
import jp.co.vellato.android.makankou.model.PictureImage;
import jp.co.vellato.android.makankou.model.User;
import jp.co.vellato.android.makankou.util.HttpClientEx;
import jp.co.vellato.android.makankou.widget.GifView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetail extends SherlockActivity {
	/* Constance */
	private final static int SHARE_FACEBOOK = 0;
	/**
	 * Share targets passed to pressShareImage by the button listeners; the SHARE_TUMBLR case only
	 * breaks, with no toast and no analytics event.
	 */
	private final static int SHARE_TWITTER = 1;
	private final static int SHARE_LINE = 2;
	private final static int SHARE_GOOGLE = 3;
	private final static int SHARE_MAIL = 4;
	private final static int SHARE_TUMBLR = 5;

	/**
	 * Created with this activity at field initialization, before onCreate runs, and used from both
	 * the UI thread and worker threads.
	 */
	private GuiHelper mGuiHelper = new GuiHelper(this);
	/**
	 * Set in onCreate; its auth token goes into every favor request URL and decides whether likes
	 * and shares are allowed.
	 */
	private SettingManager mSettingManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before GetTask starts, because the favors URL is built from its token.
		mSettingManager = SettingManager.getInstance(this);

		/* ActionBarの設定 */
		initActionBar();

		// Comes after initActionBar, since window features requested there must be set before any
		// content is added.
		setContentView(R.layout.activity_detail);

		// The activity expects a data URI such as a share link; a launch without one fails
		// immediately.
		Uri u = getIntent().getData();
		if (u == null)
			throw new RuntimeException("Illegal launch Activity");

		// Only a non-empty key starts the load; with a missing or empty key no request is made and
		// the views stay unfilled.
		String key = u.getQueryParameter("key");
		if (!TextUtils.isEmpty(key)) {
			// params[0] lists the user's favors and params[1] is the picture fetch URL built from
			// the key; the task runs them in that order, so favor data is ready when the picture
			// is parsed.
			new GetTask().execute("http://api2.photo-app.example/funpicty/api/v1/me/favors.json?auth_token=" + mSettingManager.getAuthToken(),
					PictureImage.createFetchShareImage(key));
		}

		initViews();
		// Counted as a browser launch whether or not a key was present.
		EasyTracker.getTracker().sendEvent("-", "launch_via_browser", "-", null);
	}

	private void initViews() {
		GifView gifView = (GifView) findViewById(R.id.gifView);
		// Width is the display width less 100 pixels, and height is width times 4/3 with integer
		// division; e.g. a 1080-pixel display gives 980 by 1306.
		int w = mGuiHelper.getDisplaySizeWithPixcel().width() - 100;
		gifView.getLayoutParams().width = w;
		gifView.getLayoutParams().height = w * 4 / 3;
	}

	private void initActionBar() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.logo_app);
		actionbar.setTitle("");
		ColorDrawable colorDrawable = new ColorDrawable(
				getResources().getColor(R.color.flat_blue_dark));
		actionbar.setBackgroundDrawable(colorDrawable);
	}

	/**
	 * Runs both requests on a worker thread and returns the built PictureImage, or null when the
	 * picture request throws or does not answer HTTP 200.
	 */
	private class GetTask extends AsyncTask<String, PictureImage, PictureImage> {
		/**
		 * Status of the picture request, written in doInBackground and read in onPostExecute; it
		 * stays 0 if that request throws before a status is read.
		 */
		private int mStatusCode = 0;

		@Override
		protected PictureImage doInBackground(String... params) {
			/* 送信 */
			HttpURLConnection conn = null;
			// Filled by the first request; if that request or its parsing fails partway, the
			// entries added so far are kept and the picture is still fetched.
			SparseArray<Favor> myFavorArray = new SparseArray<Favor>();
			try {
				URL url = new URL(params[0]);
				Logger.d("Request url is" + url.getProtocol() + "://" + url.getHost() + url.getPath());
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();

				InputStream in = conn.getInputStream();
				String res = MakankouApplication.convertToString(in);
				in.close();
				Logger.d(res);
				/* 解析 */
				JSONArray jsonArray = new JSONArray(res);
				// Expects a JSON array of favor objects, each with an integer picture_image_id;
				// entries are keyed by that id, and with a duplicate id the later favor replaces
				// the earlier one.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jObj = jsonArray.getJSONObject(i);
					Favor favor = Favor.createFavor(jObj);
					int imageId = jObj.getInt("picture_image_id");
					myFavorArray.append(imageId, favor);
				}
			} catch (Exception e) {
				// Failures in the favor phase are only logged, so the picture request below still
				// runs.
				Logger.e(e.getMessage());
				e.printStackTrace();
			} finally {
				if (conn != null)
					conn.disconnect();
			}
			// Second phase: the picture itself is fetched through HttpClientEx, separately from
			// the connection above.
			PictureImage retVal = null;
			HttpClientEx http = new HttpClientEx();
			String requestUrl = params[1];
			Logger.d("Get share:Request url is" + requestUrl);
			try {
				String res = http.getRequest(requestUrl);
				int statusCode = http.getLastStatusCode();
				Logger.d("Response code is " + statusCode);
				mStatusCode = statusCode;
				// Only HTTP 200 builds a result; any other status leaves retVal null, which
				// onPostExecute reports with a failure toast.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					Logger.d("response is" + res);
					JSONObject jObj = new JSONObject(res);
					retVal = PictureImage.createPictureImage(jObj, myFavorArray);
				}
			} catch (IOException e) {
				Logger.e(e.getMessage());
				e.printStackTrace();
			} catch (JSONException e) {
				Logger.e(e.getMessage());
				e.printStackTrace();
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(final PictureImage pi) {
			// A null result covers network errors, JSON errors and non-200 statuses alike.
			if (pi == null) {
				mGuiHelper.raiseToast("Failed to get Image");
			} else {
				if (mStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					mGuiHelper.raiseToast("404 not found");
					return;
				}

				ImageView imageViewUserIcon = (ImageView) findViewById(R.id.imageView_userImage);
				TextView textViewUsername = (TextView) findViewById(R.id.textView_username);
				View buttonSetting = findViewById(R.id.imageView_setting);
				final View imageViewLike = findViewById(R.id.imageView_like);
				final TextView textViewLike = (TextView) findViewById(R.id.textView_like);
				// setProfileIcon downloads on its own thread, so the icon can appear after the
				// name and count.
				User u = pi.getUser();
				textViewUsername.setText(u.getUsername());
				setProfileIcon(u.getProfileIconPath(), imageViewUserIcon);
				textViewLike.setText("" + pi.getFavorCount());

				// UI制御
				boolean hasFavored = pi.getFavor() != null;
				// The selected state mirrors whether the picture carries the user's favor; the
				// like listener reads this state to choose between adding and removing.
				imageViewLike.setSelected(hasFavored);
				// Each share button and its padding view are shown only when the matching app
				// package is installed; GONE hides them without leaving space.
				if (mGuiHelper.hasApp2("com.facebook.katana")) {
					findViewById(R.id.share_facebook).setVisibility(View.VISIBLE);
					findViewById(R.id.padding_fb).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.share_facebook).setVisibility(View.GONE);
					findViewById(R.id.padding_fb).setVisibility(View.GONE);
				}
				if (mGuiHelper.hasApp2("com.twitter.android")) {
					findViewById(R.id.share_twitter).setVisibility(View.VISIBLE);
					findViewById(R.id.padding_twitter).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.share_twitter).setVisibility(View.GONE);
					findViewById(R.id.padding_twitter).setVisibility(View.GONE);
				}
				if (mGuiHelper.hasApp2("jp.naver.line.android")) {
					findViewById(R.id.share_line).setVisibility(View.VISIBLE);
					findViewById(R.id.padding_line).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.share_line).setVisibility(View.GONE);
					findViewById(R.id.padding_line).setVisibility(View.GONE);
				}
				if (mGuiHelper.hasApp2("com.google.android.apps.plus")) {
					findViewById(R.id.share_google).setVisibility(View.VISIBLE);
					findViewById(R.id.padding_google).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.share_google).setVisibility(View.GONE);
					findViewById(R.id.padding_google).setVisibility(View.GONE);
				}

				// OnClickListenr setは一番最後
				if (mSettingManager.getAuthToken() == null) {
					// The token is checked once, when the result arrives; without one, a tap on
					// like only prompts for login and opens settings.
					imageViewLike.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mGuiHelper.raiseToast(getString(R.string.please_login));
							showSettingActivity();
						}
					});
				} else {
					imageViewLike.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Selected means the user already favors the picture, so a tap removes
							// the favor, otherwise it adds one; both change the same pi that the
							// other listeners hold.
							if (v.isSelected()) {
								removeFavor(pi, imageViewLike, textViewLike);
							} else {
								addFavor(pi, imageViewLike, textViewLike);
							}
						}
					});
				}
				// The menu button opens a dialog whose single entry starts a report mail to
				// support.
				buttonSetting.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						/* 不適切報告 */
						String values[] = { getString(R.string.report_inappropriate) };
						mGuiHelper.createSelectDialog("", values, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// which is not checked because the dialog lists only one entry;
								// appending the server id (e.g. " id:42") identifies the reported
								// picture.
								String body = getString(R.string.message_inappropriate) + " id:"
										+ pi.getServerId();
								mGuiHelper.sendMail("support@photo-app.example",
										getString(R.string.app_name), body,
										getString(R.string.choose_app));
							}
						}).show();
					}
				});
				// Each share button passes its constant to pressShareImage, which checks the token
				// at tap time.
				findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pressShareImage(pi, SHARE_FACEBOOK);
					}
				});
				findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pressShareImage(pi, SHARE_TWITTER);
					}
				});
				findViewById(R.id.share_line).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pressShareImage(pi, SHARE_LINE);
					}
				});
				findViewById(R.id.share_google).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pressShareImage(pi, SHARE_GOOGLE);
					}
				});
				findViewById(R.id.share_mail).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pressShareImage(pi, SHARE_MAIL);
					}
				});

				// Started after all listeners are set; it loads the animated image from the cache
				// or the network.
				setGifImage(pi);
			}
		}
	}

	/**
	 * Builds the share text from the picture's share key, hands it to the matching helper and logs
	 * one analytics event per target. Facebook gets only the link; the other targets get
	 * R.string.message_share in front of it.
	 */
	private void pressShareImage(PictureImage pi, int shareId) {
		// The token is read on every tap here, so signing in while this screen is open enables
		// sharing.
		if (mSettingManager.getAuthToken() != null) {
			Tracker t = EasyTracker.getTracker();
			String text;
			switch (shareId) {
			case SHARE_FACEBOOK:
				text = "http://www.photo-app.example/funpicty/picture_images/share?key="
						+ pi.getShareKey();
				mGuiHelper.postTextToFacebook(text);
				t.sendEvent("-", "share", "facebook", null);
				break;
			case SHARE_TWITTER:
				text = getString(R.string.message_share)
						+ "http://www.photo-app.example/funpicty/picture_images/share?key="
						+ pi.getShareKey();
				mGuiHelper.postTextToTwitter(text);
				t.sendEvent("-", "share", "twitter", null);
				break;
			case SHARE_LINE:
				text = getString(R.string.message_share)
						+ "http://www.photo-app.example/funpicty/picture_images/share?key="
						+ pi.getShareKey();
				mGuiHelper.postTextToLine(text);
				t.sendEvent("-", "share", "line", null);
				break;
			case SHARE_GOOGLE:
				text = getString(R.string.message_share)
						+ "http://www.photo-app.example/funpicty/picture_images/share?key="
						+ pi.getShareKey();
				mGuiHelper.postTextToGooglePlus(text);
				t.sendEvent("-", "share", "google+", null);
				break;
			// SHARE_TUMBLR does nothing, while an unknown id toasts a failure; neither sends an
			// event.
			case SHARE_TUMBLR:
				break;
			case SHARE_MAIL:
				text = getString(R.string.message_share)
						+ "http://www.photo-app.example/funpicty/picture_images/share?key="
						+ pi.getShareKey();
				mGuiHelper.sendMail(null, getString(R.string.app_name), text,
						getString(R.string.choose_app));
				t.sendEvent("-", "share", "mail", null);
				break;
			default:
				mGuiHelper.raiseToast("Failed to share");
				break;
			}
		} else {
			// raise toast
			mGuiHelper.raiseToast(getString(R.string.please_login));
			showSettingActivity();
		}
	}

	/**
	 * Opens the settings screen, which serves as the login path when no auth token is stored.
	 */
	private void showSettingActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ActivitySetting.class);
		startActivity(intent);
	}

	/**
	 * POSTs a new favor on a worker thread while a progress dialog is shown. On success it stores
	 * the returned Favor on pictureImage, which removeFavor later needs for its id, raises the
	 * count by one and updates the views on the UI thread.
	 */
	private void addFavor(final PictureImage pictureImage, final View imageViewLike,
			final TextView textViewLike) {
		final Dialog dialog = mGuiHelper.createCustomProgressDialog();
		// Non-cancelable, so the dialog stays up until the request finishes.
		dialog.setCancelable(false);
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String requestUrl = "http://api2.photo-app.example/funpicty/api/v1/picture_images/"
						+ pictureImage.getServerId() + "/favors.json?auth_token="
						+ mSettingManager.getAuthToken();
				HttpURLConnection conn = null;
				try {
					URL url = new URL(requestUrl);
					Logger.d("Request url is" + url.getProtocol() + "://" + url.getHost() + url.getPath());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.connect();

					InputStream in = conn.getInputStream();
					String res = MakankouApplication.convertToString(in);
					in.close();
					Logger.d(res);
					JSONObject jObj = new JSONObject(res);
					Favor f = Favor.createFavor(jObj);
					pictureImage.setFavor(f);
					// The count changes locally instead of being re-read from the server; e.g. 7
					// becomes 8.
					pictureImage.setFavorCount(pictureImage.getFavorCount() + 1);

					// View changes must run on the UI thread; the model was already updated on
					// this worker thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imageViewLike.setSelected(true);
							textViewLike.setText("" + pictureImage.getFavorCount());
						}
					});
				} catch (Exception e) {
					mGuiHelper.raiseToast(e.getMessage());
					Logger.e(e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// Runs after both success and a caught exception, so the dialog does not stay up
				// after a failed request.
				dialog.dismiss();
			}
		}).start();
	}

	/**
	 * DELETEs the stored favor by its id, then clears it and lowers the count by one, e.g. 8
	 * becomes 7. Precondition: pictureImage.getFavor() is non-null, since the URL is built before
	 * the try block.
	 */
	private void removeFavor(final PictureImage pictureImage, final View imageViewLike,
			final TextView textViewLike) {
		final Dialog dialog = mGuiHelper.createCustomProgressDialog();
		dialog.setCancelable(false);
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String requestUrl = "http://api2.photo-app.example/funpicty/api/v1/picture_images/"
						+ pictureImage.getServerId() + "/favors/"
						+ pictureImage.getFavor().getId() + ".json?auth_token="
						+ mSettingManager.getAuthToken();
				HttpURLConnection conn = null;
				try {
					URL url = new URL(requestUrl);
					Logger.d("Request url is" + url.getProtocol() + "://" + url.getHost() + url.getPath());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("DELETE");
					conn.connect();

					// The body is only read and logged; HttpURLConnection.getInputStream throws
					// for error statuses, so reaching here means the delete was accepted.
					InputStream in = conn.getInputStream();
					String res = MakankouApplication.convertToString(in);
					in.close();
					Logger.d(res);
					pictureImage.setFavor(null);
					pictureImage.setFavorCount(pictureImage.getFavorCount() - 1);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imageViewLike.setSelected(false);
							textViewLike.setText("" + pictureImage.getFavorCount());
						}
					});
				} catch (Exception e) {
					mGuiHelper.raiseToast(e.getMessage());
					Logger.e(e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				dialog.dismiss();
			}
		}).start();
	}

	/**
	 * Downloads the user's icon on its own thread, decodes the bytes into a Bitmap and sets it on
	 * the UI thread; a failure toasts the exception message.
	 */
	private void setProfileIcon(final String urlStr, final ImageView imageView) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(urlStr);
					Logger.d("Request url is" + url.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.connect();

					InputStream in = conn.getInputStream();
					byte[] buff = MakankouApplication.toBytes(in);
					in.close();
					final Bitmap icon = BitmapFactory
							.decodeByteArray(buff, 0, buff.length);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(icon);
						}
					});
				} catch (Exception e) {
					mGuiHelper.raiseToast(e.getMessage());
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Shows the picture's animated image from the shared image cache. On a hit it uses the stored
	 * file path. On a miss it downloads the contents path, writes the bytes to a file in the cache
	 * directory, registers that path and points the view at it.
	 */
	private void setGifImage(final PictureImage pi) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				GifView gifView = (GifView) findViewById(R.id.gifView);
				// The server id as a string is both the cache key and the file name, e.g. id 42 is
				// cached as file "42".
				String key = String.valueOf(pi.getServerId());
				if (MakankouApplication.gImageCache.hasImage(key)) {
					Logger.d("use cache. tag:" + key);
					gifView.setFilepath(MakankouApplication.gImageCache.getImagePath(key));
					return;
				}
				Logger.d("no cache. tag:" + key);
				HttpURLConnection conn = null;
				try {
					URL url = new URL("http://api2.photo-app.example/funpicty" + pi.getContentsPath());
					Logger.d("Request url is" + url.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.connect();

					InputStream in = conn.getInputStream();
					byte[] buff = MakankouApplication.toBytes(in);
					in.close();
					// The file is written before its path is registered, so if the write throws,
					// putImagePath is skipped and the next visit downloads again.
					File path = new File(MakankouApplication.gImageCache.getCacheDir(), key);
					FileEx.writeByteArray(buff, path.getAbsolutePath());
					MakankouApplication.gImageCache.putImagePath(key, path.getAbsolutePath());
					gifView.setFilepath(path.getAbsolutePath());
				} catch (Exception e) {
					mGuiHelper.raiseToast(e.getMessage());
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics records this screen's start and stop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
