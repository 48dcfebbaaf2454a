/*
 * Shows a list of picture images fetched from a web API, using the "popular" or the "recent"
 * endpoint as the "tab_type" argument selects. onActivityCreated builds the helpers and a Volley
 * image queue, and onStart runs GetTask. GetTask first loads the signed-in user's favors (only
 * when an auth token exists) into a SparseArray keyed by picture id, then loads the image list,
 * and onPostExecute installs a WebImageList adapter. Each row downloads its GIF on its own thread
 * into the application image cache and shows its share buttons once that is done. Rows also let
 * the user like, unlike, report or share the image.
 */
package jp.co.vellato.android.makankou;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.makankou.model.Favor;
import jp.co.vellato.android.makankou.model.PictureImage;
import jp.co.vellato.android.makankou.model.User;
import jp.co.vellato.android.makankou.util.BitmapCache;
import jp.co.vellato.android.makankou.widget.GifView;
import jp.co.vellato.android.utils.SocialIntent;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPopular extends SherlockListFragment {
	private SettingManager mSettingManager;
	private GuiHelper mGuiHelper;
	/**
	 * Pixel width of the display, read once in onActivityCreated; getView derives each GIF view's
	 * size from it.
	 */
	private int mScreenWidth;
	/**
	 * A new queue is made on each onActivityCreated; it serves only mImageLoader, which loads the
	 * profile icons.
	 */
	private RequestQueue mQueue;
	private ImageLoader mImageLoader;
	/**
	 * Non-null from initViews until onStop, so onStop can cancel a fetch that is still running.
	 */
	private GetTask mGetTask = null;

	@Override
	public void onAttach(Activity activity) {
		Logger.d("onAttach");
		super.onAttach(activity);
	}

	@Override
	public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
		Logger.d("getLayoutInflater");
		return super.getLayoutInflater(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d("onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_gallery, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.d("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// All of these must be set before onStart, because initViews and the adapter's getView
		// read mSettingManager, mGuiHelper, mScreenWidth and mImageLoader.
		mSettingManager = SettingManager.getInstance(getActivity());
		mGuiHelper = new GuiHelper(getActivity());
		mScreenWidth = mGuiHelper.getDisplaySizeWithPixcel().width();
		mQueue = Volley.newRequestQueue(getActivity());
		mImageLoader = new ImageLoader(mQueue, BitmapCache.getInstance());
	}

	@Override
	public void onStart() {
		Logger.d("onStart");
		super.onStart();
		// Runs on every start, so coming back to the fragment fetches the list again and replaces
		// the adapter.
		initViews();
	}
	
	@Override
	public void onStop() {
		Logger.d("onStop");
		if (mGetTask != null) {
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a fetch that
			// was stopped never installs an adapter.
			mGetTask.cancel(true);
			mGetTask = null;
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Each attach makes a new queue in onActivityCreated; this one's threads end here.
		mQueue.stop();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Logger.d("onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Logger.d("onDetach");
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Logger.d("onHiddenChanged hidden:" + hidden);
		super.onHiddenChanged(hidden);
	}

	/**
	 * Builds two URLs for GetTask: url1 is the user's favors, or null when there is no auth token,
	 * and url2 is the image list. The "tab_type" argument must be present; a null value throws
	 * NullPointerException at equals, and any value other than "popular" or "recent" throws
	 * IllegalStateException.
	 */
	private void initViews() {
		String url1;
		if (mSettingManager.getAuthToken() == null) {
			url1 = null;
		} else {
			url1 = "http://api.photoshare.example/funpicty/api/v1/me/favors.json" + "?auth_token="
					+ mSettingManager.getAuthToken();
		}

		String url2;
		String tabType = getArguments().getString("tab_type");
		Logger.d("fragmentpopular initViews called tabType is " + tabType);
		if (tabType.equals("popular")) {
			url2 = "http://api.photoshare.example/funpicty/api/v1/picture_images/popular.json?days_ago=7&limit=20";
		} else if (tabType.equals("recent")) {
			url2 = "http://api.photoshare.example/funpicty/api/v1/picture_images/recent.json?limit=20";
		} else {
			throw new IllegalStateException("tabType is " + tabType);
		}
		// A fresh task each time, because an AsyncTask instance can be executed only once.
		mGetTask = new GetTask();
		mGetTask.execute(url1, url2);
	}

	/**
	 * Reports whether an application package is installed, not whether an intent resolves.
	 * getApplicationInfo throws NameNotFoundException for a missing package, which gives false.
	 */
	public static boolean isIntentAvailable(Context context, String packageName) {
		boolean isExist = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getApplicationInfo(packageName, 0);
			Log.i("PackageManagerTest", packageName + " is found");
			isExist = true;

		} catch (PackageManager.NameNotFoundException e) {

			Log.i("PackageManagerTest", packageName + " is not found");
			isExist = false;
		}
		return isExist;

	}

	
	private void showSettingActivity() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ActivitySetting.class);
		startActivity(intent);
	}

	/**
	 * The listener shows the sync icon as the default image while loading and the delete icon if
	 * the request fails.
	 */
	private void setProfileIcon(String profileUrl, ImageView iconImageView) {
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(iconImageView,
				android.R.drawable.stat_notify_sync,
				android.R.drawable.ic_delete);
		mImageLoader.get(profileUrl, listener);
	}

	private class WebImageList extends ArrayAdapter<PictureImage> {
		private LayoutInflater mInflater;
		
		public WebImageList(Context context, List<PictureImage> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		
		/**
		 * Ids passed to pressShareImage. The button for id 1 calls SocialIntent directly instead,
		 * and id 5 has no action there.
		 */
		private static final int SHARE_FACEBOOK = 0;
		private static final int SHARE_TWITTER = 1;
		private static final int SHARE_LINE = 2;
		private static final int SHARE_GOOGLE = 3;
		private static final int SHARE_MAIL = 4;
		private static final int SHARE_TUMBLR = 5;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PictureImage pi = getItem(position);
			View view;
			final ViewHolder holder;
			// Views are found once per inflated row and kept in the ViewHolder. The GIF box is 100
			// px narrower than the screen, at a 3:4 ratio; for a 1080 px screen, width is 980 and
			// height is 980*4/3 = 1306 after integer division.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.cell_gallery, null);
				holder = new ViewHolder();
				holder.imageViewUserIcon = (ImageView) view
						.findViewById(R.id.imageView_userImage);
				holder.textViewUsername = (TextView) view
						.findViewById(R.id.textView_username);
				holder.buttonSetting = view.findViewById(R.id.imageView_setting);
				holder.imageViewLike = view.findViewById(R.id.imageView_like);
				holder.textViewLike = (TextView) view
						.findViewById(R.id.textView_like);
				holder.gifView = (GifView) view.findViewById(R.id.gifView);
				holder.mediaIcon = (ImageView) view.findViewById(R.id.mediaIcon);
				int width = mScreenWidth - 100;
				holder.gifView.getLayoutParams().width = width;
				holder.gifView.getLayoutParams().height = width * 4 / 3;
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// Share buttons of installed apps stay invisible until the GIF is loaded
			if (mGuiHelper.hasApp2("com.facebook.katana")) {
				view.findViewById(R.id.share_facebook).setVisibility(
						View.INVISIBLE);
				view.findViewById(R.id.padding_fb).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.share_facebook).setVisibility(View.GONE);
				view.findViewById(R.id.padding_fb).setVisibility(View.GONE);
			}
			if (mGuiHelper.hasApp2("com.twitter.android")) {
				view.findViewById(R.id.share_twitter).setVisibility(
						View.INVISIBLE);
				view.findViewById(R.id.padding_twitter).setVisibility(
						View.VISIBLE);
			} else {
				view.findViewById(R.id.share_twitter).setVisibility(View.GONE);
				view.findViewById(R.id.padding_twitter).setVisibility(View.GONE);
			}
			if (mGuiHelper.hasApp2("jp.naver.line.android")) {
				view.findViewById(R.id.share_line).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.padding_line)
						.setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.share_line).setVisibility(View.GONE);
				view.findViewById(R.id.padding_line).setVisibility(View.GONE);
			}
			if (mGuiHelper.hasApp2("com.google.android.apps.plus")) {
				view.findViewById(R.id.share_google).setVisibility(
						View.INVISIBLE);
				view.findViewById(R.id.padding_google).setVisibility(
						View.VISIBLE);
			} else {
				view.findViewById(R.id.share_google).setVisibility(View.GONE);
				view.findViewById(R.id.padding_google).setVisibility(View.GONE);
			}

			// Clears what a recycled row showed for its previous image: the play or pause icon and
			// the old GIF.
			holder.mediaIcon.setAlpha(0.0f);
			holder.gifView.setImageDrawable(null);

			// The like handler is chosen at bind time. Without a token, a tap only prompts a
			// login; with one, the selected state (set from pi.getFavor() below) decides between
			// unliking and liking.
			if (mSettingManager.getAuthToken() == null) {
				holder.imageViewLike.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mGuiHelper.raiseToast(getString(R.string.please_login));
						showSettingActivity();
					}
				});
			} else {
				holder.imageViewLike.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.isSelected()) {
							removeFavor(pi, holder);
						} else {
							addFavor(pi, holder);
						}
					}
				});
			}

			final View v = view;
			// The server id becomes the view's tag before the download starts. setGif compares the
			// tag again before applying its file, so a view recycled for another image never gets
			// the old GIF; for id 42 the tag and cache key are both "42".
			holder.gifView.setTag(pi.getServerId());
			
			setGif("http://api.photoshare.example/funpicty" + pi.getContentsPath(),
					String.valueOf(pi.getServerId()), holder.gifView,
					new GifProcessCallback() {

						@Override
						public void complete() {
							if (mGuiHelper.hasApp2("com.facebook.katana")) {
								v.findViewById(R.id.share_facebook)
										.setVisibility(View.VISIBLE);
							}
							if (mGuiHelper.hasApp2("com.twitter.android")) {
								v.findViewById(R.id.share_twitter)
										.setVisibility(View.VISIBLE);
							}
							if (mGuiHelper.hasApp2("jp.naver.line.android")) {
								v.findViewById(R.id.share_line).setVisibility(
										View.VISIBLE);
							}
							if (mGuiHelper.hasApp2("com.google.android.apps.plus")) {
								v.findViewById(R.id.share_google)
										.setVisibility(View.VISIBLE);
							}
						}
					});

			User user = pi.getUser();
			holder.textViewUsername.setText(user.getUsername());

			holder.imageViewUserIcon.setImageDrawable(null);
			setProfileIcon(user.getProfileIconPath(), holder.imageViewUserIcon);

			// Concatenated into a String, because setText(int) would treat the count as a resource
			// id.
			holder.textViewLike.setText("" + pi.getFavorCount());
			// A Favor is attached only when GetTask found this picture's id among the user's
			// favors.
			boolean isFavored = pi.getFavor() != null;

			holder.imageViewLike.setSelected(isFavored);
			holder.buttonSetting.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog has a single option, so case 0 and default share one path: a mail
					// whose body ends with the image's server id.
					mGuiHelper.createSelectDialog(
							"",
							new String[] { getString(R.string.report_inappropriate) },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
									default:
										// メール起動
										String message = getString(R.string.message_inappropriate);
										message += " id:" + pi.getServerId();
										mGuiHelper.sendMail("support@photoshare.example",
												getString(R.string.app_name), message, getString(R.string.choose_app));
										break;
									}
								}
							}).show();
				}
			});
			
			view.findViewById(R.id.share_facebook).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pressShareImage(pi, SHARE_FACEBOOK);
						}
					});
			view.findViewById(R.id.share_twitter).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Shares the cached GIF file, found by the same server-id key setGif
							// used, together with the share link. Exceptions are only printed, so
							// a failure leaves no message for the user.
							String filepath = MakankouApplication.gImageCache
									.getImagePath(String.valueOf(pi
											.getServerId()));
							String message = getString(R.string.message_share);
							message += "http://www.photoshare.example/funpicty/picture_images/share?key="
									+ pi.getShareKey();
							try {
								SocialIntent.share(getActivity(),
										SocialIntent.ServiceType.TWITTER, message,
										filepath, "gif");
							} catch (final ActivityNotFoundException e) {
								e.printStackTrace();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
			view.findViewById(R.id.share_line).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pressShareImage(pi, SHARE_LINE);
						}
					});
			view.findViewById(R.id.share_google).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pressShareImage(pi, SHARE_GOOGLE);
						}
					});
			view.findViewById(R.id.share_mail).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pressShareImage(pi, SHARE_MAIL);
						}
					});

			// setFillAfter keeps the icon in the end state of the animation. The alpha is raised
			// to 1 here because each bind resets it to 0.
			holder.gifView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Animation animation = AnimationUtils.loadAnimation(
							getActivity(), R.anim.play_icon);
					animation.setFillAfter(true);
					if (holder.gifView.changeAnim()) {
						// 停止
						holder.mediaIcon
								.setImageResource(android.R.drawable.ic_media_play);
					} else {
						// 開始
						holder.mediaIcon
								.setImageResource(android.R.drawable.ic_media_pause);
					}
					holder.mediaIcon.setAlpha(1.0f);
					holder.mediaIcon.startAnimation(animation);
				}
			});

			return view;
		}

		private class ViewHolder {
			ImageView imageViewUserIcon;
			TextView textViewUsername;
			View buttonSetting;
			GifView gifView;
			TextView textViewLike;
			View imageViewLike;
			ImageView mediaIcon;
		}

		/**
		 * Each call starts a new thread. On a cache hit it uses the stored path. On a miss it GETs
		 * the bytes, writes them to a file named by the tag in the cache dir and records that
		 * path. In both cases it applies the file only if the view still carries this tag, then
		 * posts callback.complete to the UI thread. On an exception nothing is applied, so that
		 * row's share buttons stay invisible.
		 */
		private void setGif(final String url, final String tag,
				final GifView gifView, final GifProcessCallback callback) {

			new Thread(new Runnable() {
				@Override
				public void run() {
					if (MakankouApplication.gImageCache.hasImage(tag)) {
						Logger.d("use cache. tag:" + tag);
						if (gifView.getTag().toString().equals(tag)) {
							gifView.setFilepath(MakankouApplication.gImageCache
									.getImagePath(tag));
							// The fragment may be detached by the time the thread runs, and then
							// getActivity returns null.
							if (getActivity() != null && callback != null) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										callback.complete();
									}
								});
							}
						}
					} else {
						Logger.d("no cache. tag:" + tag);
						HttpURLConnection conn = null;
						try {
							URL url2 = new URL(url);
							Logger.d("Request url is" + url2.toString());
							conn = (HttpURLConnection) url2.openConnection();
							conn.setRequestMethod("GET");
							conn.connect();
							InputStream is = conn.getInputStream();
							byte[] res = MakankouApplication.toBytes(is);
							is.close();

							// Naming the file by the tag keeps the key for hasImage, getImagePath
							// and putImagePath the same as the server id.
							File file = new File(
									MakankouApplication.gImageCache
											.getCacheDir(), tag);
							FileEx.writeByteArray(res, file.getAbsolutePath());
							MakankouApplication.gImageCache.putImagePath(tag,
									file.getAbsolutePath());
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
							e.printStackTrace();
						} finally {
							if (conn != null) {
								conn.disconnect();
							}
						}
					}
				}
			}).start();
		}

		/**
		 * A modal progress dialog blocks input while a background thread POSTs the favor. The
		 * Favor parsed from the response is stored on the model, so later binds show the like. The
		 * dialog is dismissed after the finally block whether or not the request succeeded. On
		 * failure the exception message is shown and the model is left unchanged.
		 */
		private void addFavor(final PictureImage pictureImage,
				final ViewHolder holder) {
			final Dialog dialog = mGuiHelper.createCustomProgressDialog();
			dialog.setCancelable(false);
			dialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					String url = "http://api.photoshare.example/funpicty/api/v1"
							+ "/picture_images/" + pictureImage.getServerId()
							+ "/favors.json" + "?auth_token="
							+ mSettingManager.getAuthToken();
					HttpURLConnection conn = null;
					try {
						URL url2 = new URL(url);
						Logger.d("Request url is" + url2.getPath());
						conn = (HttpURLConnection) url2.openConnection();
						conn.setRequestMethod("POST");
						conn.connect();
						InputStream is = conn.getInputStream();
						String res = MakankouApplication.convertToString(is);
						is.close();
						Logger.d(res);
						JSONObject favorJson = new JSONObject(res);
						Favor favor = Favor.createFavor(favorJson);
						pictureImage.setFavor(favor);
						// The count is updated on the model instead of being fetched again, for
						// example 5 becomes 6, and the UI thread then shows it.
						pictureImage.setFavorCount(pictureImage.getFavorCount() + 1);
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								holder.imageViewLike.setSelected(true);
								holder.textViewLike
										.setText(""
												+ pictureImage
														.getFavorCount());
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
		 * Needs pictureImage.getFavor() to be non-null because its id is part of the DELETE URL.
		 * The click handler calls this only for a selected like button, and the selected state
		 * comes from a present Favor or from a successful addFavor.
		 */
		private void removeFavor(final PictureImage pictureImage,
				final ViewHolder holder) {
			final Dialog dialog = mGuiHelper.createCustomProgressDialog();
			dialog.setCancelable(false);
			dialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					String url = "http://api.photoshare.example/funpicty/api/v1"
							+ "/picture_images/" + pictureImage.getServerId()
							+ "/favors/" + pictureImage.getFavor().getId()
							+ ".json" + "?auth_token="
							+ mSettingManager.getAuthToken();
					HttpURLConnection conn = null;
					try {
						URL url2 = new URL(url);
						Logger.d("Request url is" + url2.getPath());
						conn = (HttpURLConnection) url2.openConnection();
						conn.setRequestMethod("DELETE");
						conn.connect();
						InputStream is = conn.getInputStream();
						String res = MakankouApplication.convertToString(is);
						is.close();
						Logger.d(res);
						// The response body is only logged. Clearing the Favor is what makes the
						// next bind show this image as not liked.
						pictureImage.setFavor(null);
						pictureImage.setFavorCount(pictureImage.getFavorCount() - 1);
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								holder.imageViewLike.setSelected(false);
								holder.textViewLike
										.setText(""
												+ pictureImage
														.getFavorCount());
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
		 * Each case builds the link from the image's share key, hands it to the GuiHelper method
		 * for that target and sends an analytics "share" event labelled with the target. Id 0
		 * posts the bare link; ids 1 to 4 prefix it with message_share. Mail is sent with a null
		 * recipient.
		 */
		private void pressShareImage(final PictureImage pi, int shareId) {
			Tracker easyTracker = EasyTracker.getTracker();
			String message;
			switch (shareId) {
			case SHARE_FACEBOOK:
				message = "http://www.photoshare.example/funpicty/picture_images/share?key=" + pi.getShareKey();
				mGuiHelper.postTextToFacebook(message);
				easyTracker.sendEvent("-", "share", "facebook", null);
				break;
			case SHARE_TWITTER:
				message = getString(R.string.message_share);
				message += "http://www.photoshare.example/funpicty/picture_images/share?key="
						+ pi.getShareKey();
				mGuiHelper.postTextToTwitter(message);
				easyTracker.sendEvent("-", "share", "twitter", null);
				break;
			case SHARE_LINE:
				message = getString(R.string.message_share);
				message += "http://www.photoshare.example/funpicty/picture_images/share?key="
						+ pi.getShareKey();
				mGuiHelper.postTextToLine(message);
				easyTracker.sendEvent("-", "share", "line", null);
				break;
			case SHARE_GOOGLE:
				message = getString(R.string.message_share);
				message += "http://www.photoshare.example/funpicty/picture_images/share?key="
						+ pi.getShareKey();
				mGuiHelper.postTextToGooglePlus(message);
				easyTracker.sendEvent("-", "share", "google+", null);
				break;
			case SHARE_MAIL:
				message = getString(R.string.message_share);
				message += "http://www.photoshare.example/funpicty/picture_images/share?key="
						+ pi.getShareKey();
				mGuiHelper.sendMail(null, getString(R.string.app_name), message, getString(R.string.choose_app));
				easyTracker.sendEvent("-", "share", "mail", null);
				break;
			// No action and no analytics event for this id.
			case SHARE_TUMBLR:
				break;
			default:
				// Any id outside 0 to 5 only shows a toast.
				mGuiHelper.raiseToast("Failed to share");
				break;
			}
		}
	}

	/**
	 * params[0] is the favors URL or null, and params[1] is the list URL. doInBackground returns
	 * null when anything fails before the list is created, which onPostExecute reports as a
	 * failure.
	 */
	private class GetTask extends AsyncTask<String, List<PictureImage>, List<PictureImage>> {

		@Override
		protected List<PictureImage> doInBackground(String... params) {
			Logger.d("doInBackground called");
			List<PictureImage> pictureImageList = null;
			HttpURLConnection conn = null;
			SparseArray<Favor> myFavorArray = new SparseArray<Favor>();
			try {
				// With no token the favor map stays empty, so every image is built without a
				// Favor.
				if (params[0] != null) {
					URL url = new URL(params[0]);
					Logger.d("Request url is" + url.getPath());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.connect();
					InputStream is = conn.getInputStream();
					String res = MakankouApplication.convertToString(is);
					is.close();
					Logger.d(res);
					JSONArray myFavorJsonArray = new JSONArray(res);
					for (int i = 0; i < myFavorJsonArray.length(); i++) {
						JSONObject favorJson = myFavorJsonArray.getJSONObject(i);
						Favor favor = Favor.createFavor(favorJson);
						int pictureImageId = favorJson.getInt("picture_image_id");
						// Keyed by picture_image_id so createPictureImage can look up each image's
						// favor. If an id appears twice, SparseArray keeps the later favor.
						myFavorArray.append(pictureImageId, favor);
					}
				}

				conn = null;
				URL url = new URL(params[1]);
				Logger.d("Request url is" + url.toString());
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();
				InputStream is = conn.getInputStream();
				String res = MakankouApplication.convertToString(is);
				is.close();
				Logger.d(res);
				// The list is created only after the second response is read. If parsing fails
				// partway, the images parsed so far are returned and shown.
				pictureImageList = new ArrayList<PictureImage>();
				JSONArray pictureImagesJson = new JSONArray(res);
				for (int i = 0; i < pictureImagesJson.length(); i++) {
					JSONObject pictureImage = pictureImagesJson.getJSONObject(i);
					pictureImageList.add(PictureImage.createPictureImage(pictureImage, myFavorArray));
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return pictureImageList;
		}
		
		@Override
		protected void onPostExecute(List<PictureImage> pictureImageList) {
			// Checks isCancelled as well as a null list; a null list means the request or the
			// parse failed.
			if (pictureImageList != null && !isCancelled()) {
				setListAdapter(new WebImageList(getActivity(), pictureImageList));
			} else {
				mGuiHelper.raiseToast("Failed to get data");
			}
		}
	}

	/**
	 * setGif calls complete on the UI thread, and only after the GIF view has been given its file
	 * path.
	 */
	public interface GifProcessCallback {
		public void complete();
	}
}
