/*
 * Lets the user lay animated stamps and text over a looping 15-frame base animation and then merge
 * everything into one animated GIF. onCreate points mTmpFiles at 0.jpg to 14.jpg in the app's
 * files directory, and the first window focus sizes the canvas and plays those frames. Grid picks
 * build stamp animations from mDrawableIndexs and mDrawableRids, while text goes to
 * ActivityTextInput and comes back through onActivityResult. Placed views live in both
 * mStampContainer and mCustomViewList, and mCallback keeps selection and move state in step across
 * them. MergeLayerTask redraws every view onto every frame, encodes the GIF, stores it with a
 * database record and opens the gallery.
 */
package jp.co.vellato.android.makankou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.vellato.android.extension.DateTimeEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.GifEncoder;
import jp.co.vellato.android.makankou.database.LocalStorageConnector;
import jp.co.vellato.android.makankou.model.PictureImage;
import jp.co.vellato.android.makankou.widget.CustomAdapter;
import jp.co.vellato.android.makankou.widget.CustomTextView;
import jp.co.vellato.android.makankou.widget.CustomView;
import jp.co.vellato.android.makankou.widget.TextData;

public class ActivityDecor extends SherlockActivity {

	/**
	 * Request code shared by inputText and onActivityResult, so that only results from the text
	 * input screen reach addText.
	 */
	private static final int ACTION_SETTEXT = 1;
	/**
	 * Converted to pixels in onCreate and stored in the static CustomView.click_menu_dist, so
	 * every placed view uses the same distance.
	 */
	private static final int CLICK_DIST_DP = 15;
	/* ﾒﾆｭｰ */
	private static final int MENU_MERGE = 0;

	/**
	 * One row of part images per stamp, in the same order as mIconRids and mDrawableIndexs,
	 * because the grid position indexes all three arrays. Each entry of a stamp's mDrawableIndexs
	 * row is a column into this row, or -1 for an empty frame. For example, stamp 3 has two parts
	 * and its index row {0,0,-1,-1,-1,-1,-1,-1,1,1,-1,...} shows part 0 on frames 0 and 1 and part
	 * 1 on frames 8 and 9, with every other frame empty.
	 */
	private static final int[][] mDrawableRids = {
		{R.drawable.m00_f0,R.drawable.m00_f1,R.drawable.m00_f2},
		{R.drawable.m02_gogogo_f0,R.drawable.m02_gogogo_f1,R.drawable.m02_gogogo_f2},
		{R.drawable.m04_ginkhaaw_f0,R.drawable.m04_ginkhaaw_f1,R.drawable.m04_ginkhaaw_f2},

		{R.drawable.m08_00,R.drawable.m08_01},
		{R.drawable.m09_00,R.drawable.m09_01,R.drawable.m09_02},

		{R.drawable.m24_00,R.drawable.m24_01,R.drawable.m24_02},
		{R.drawable.m25_00,R.drawable.m25_01,R.drawable.m25_02,R.drawable.m25_03,R.drawable.m25_04},
		{R.drawable.m26_00,R.drawable.m26_01,R.drawable.m26_02,R.drawable.m26_03,R.drawable.m26_04,R.drawable.m26_05,R.drawable.m26_06,R.drawable.m26_07,R.drawable.m26_08,R.drawable.m26_09,R.drawable.m26_10,R.drawable.m26_11,R.drawable.m26_12},
		{R.drawable.m27_00},
		{R.drawable.m13_00,R.drawable.m13_01,R.drawable.m13_02,R.drawable.m13_03},
		{R.drawable.m14_00,R.drawable.m14_01,R.drawable.m14_02},

		{R.drawable.m15_00,R.drawable.m15_01,R.drawable.m15_02,R.drawable.m15_03,R.drawable.m15_04,R.drawable.m15_05},
		{R.drawable.m16_00,R.drawable.m16_01,R.drawable.m16_02,R.drawable.m16_03,R.drawable.m16_04,R.drawable.m16_05,R.drawable.m16_06,R.drawable.m16_07},

		{R.drawable.k00_00,R.drawable.k00_01,R.drawable.k00_02},
		{R.drawable.k01_00,R.drawable.k01_01,R.drawable.k01_02},
		{R.drawable.k02_00,R.drawable.k02_01,R.drawable.k02_02},
		{R.drawable.k03_00,R.drawable.k03_01,R.drawable.k03_02},
		{R.drawable.k04_00,R.drawable.k04_01,R.drawable.k04_02},

		{R.drawable.anim05_f0,R.drawable.anim05_f1,R.drawable.anim05_f2},
		{R.drawable.anim06_f0,R.drawable.anim06_f1,R.drawable.anim06_f2},
		{R.drawable.anim07_f0,R.drawable.anim07_f1,R.drawable.anim07_f2},
		{R.drawable.anim08_f0,R.drawable.anim08_f1,R.drawable.anim08_f2},

		{R.drawable.sen01_f0,R.drawable.sen01_f1,R.drawable.sen01_f2},
		{R.drawable.sen02_f0,R.drawable.sen02_f1,R.drawable.sen02_f2},
		{R.drawable.sen03_f0,R.drawable.sen03_f1,R.drawable.sen03_f2},
		{R.drawable.sen04_f0,R.drawable.sen04_f1,R.drawable.sen04_f2},

		{R.drawable.go01_f0,R.drawable.go01_f1,R.drawable.go01_f2},
		{R.drawable.go02_f0,R.drawable.go02_f1,R.drawable.go02_f2},
		{R.drawable.go03_f0,R.drawable.go03_f1,R.drawable.go03_f2},
		{R.drawable.go04_f0,R.drawable.go04_f1,R.drawable.go04_f2},
		{R.drawable.go05_f0,R.drawable.go05_f1,R.drawable.go05_f2},
		{R.drawable.go06_f0,R.drawable.go06_f1,R.drawable.go06_f2},
		{R.drawable.go07_f0,R.drawable.go07_f1,R.drawable.go07_f2},
		{R.drawable.go08_f0,R.drawable.go08_f1,R.drawable.go08_f2},
		{R.drawable.go09_f0,R.drawable.go09_f1,R.drawable.go09_f2},
		{R.drawable.go10_f0,R.drawable.go10_f1,R.drawable.go10_f2},
		{R.drawable.go11_f0,R.drawable.go11_f1,R.drawable.go11_f2},
		{R.drawable.go12_f0,R.drawable.go12_f1,R.drawable.go12_f2},
		{R.drawable.go13_f0,R.drawable.go13_f1,R.drawable.go13_f2},
		{R.drawable.go14_f0,R.drawable.go14_f1,R.drawable.go14_f2},
		{R.drawable.go15_f0,R.drawable.go15_f1,R.drawable.go15_f2},
		{R.drawable.go16_f0,R.drawable.go16_f1,R.drawable.go16_f2},
		{R.drawable.go17_f0,R.drawable.go17_f1,R.drawable.go17_f2},
		{R.drawable.go18_f0,R.drawable.go18_f1,R.drawable.go18_f2},
		{R.drawable.go20_f0,R.drawable.go20_f1,R.drawable.go20_f2},
		{R.drawable.go21_f0,R.drawable.go21_f1,R.drawable.go21_f2},
		{R.drawable.go22_f0,R.drawable.go22_f1,R.drawable.go22_f2},
		{R.drawable.go23_f0,R.drawable.go23_f1,R.drawable.go23_f2},
		{R.drawable.go24_f0,R.drawable.go24_f1,R.drawable.go24_f2},

		{R.drawable.anim01_f0,R.drawable.anim01_f1,R.drawable.anim01_f2},
		{R.drawable.anim04_f0,R.drawable.anim04_f1,R.drawable.anim04_f2},

		{R.drawable.m21_00,R.drawable.m21_01,R.drawable.m21_02,R.drawable.m21_03},
		{R.drawable.m22_00,R.drawable.m22_01,R.drawable.m22_02,R.drawable.m22_03},
		{R.drawable.m23_00,R.drawable.m23_01,R.drawable.m23_02,R.drawable.m23_03,R.drawable.m23_04,R.drawable.m23_05,R.drawable.m23_06,R.drawable.m23_07,R.drawable.m23_08}

	};

	/* スタンプ毎・フレーム毎の分解パーツ番号（-1:空フレーム） */
	private int[][] mDrawableIndexs = {
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 0, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1},
			{0, 0, 0, -1, -1, 1, 1, 1, -1, -1, 2, 2, 2, -1, -1},

			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{-1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4},
			{-1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12},
			{-1, -1, -1, -1, -1, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0},
			{0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2},
			{-1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 0, 1, 2, 0},
			{-1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 4, 5, 4, 5},
			{0, 1, 2, 3, 2, 1, 0, 1, 2, 4, 6, 7, 4, 5, 4},
			{0, 1, 2, 1, 0, -1, -1, -1, -1, -1, 0, 1, 2, 1, 0},
			{-1, -1, -1, 0, 1, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1},
			{-1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 2, 2, 2, 1, 0},

			{0, 1, 2, 0, 0, 1, 1, 2, 2, 0, 1, 2, 0, 1, 2},
			{-1, -1, -1, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, -1, -1},
			{0, 1, 2, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},

			{-1, -1, -1, 0, 1, 2, 1, -1, -1, -1, -1, -1, -1, -1, -1},
			{-1, -1, -1, -1, -1, -1, 0, 1, 2, 1, -1, -1, -1, -1, -1},
			{-1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 1, 0, 1},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},

			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},

			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 0, 2, 1, 0, 1},
			{0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2},

			{0, 1, 2, -1, 0, 1, 2, 0, 1, 2, -1, 0, 1, 0, 2},
			{-1, -1, -1, -1, -1, -1, 0, 1, 2, -1, -1, -1, -1, -1, -1},
			{0, 1, 2, 1, 0, 1, 0, 1, 2, 1, 0, 1, 2, 1, -1},
			{-1, 0, 1, 2, 1, -1, 0, 1, 2, 1, -1, 0, 2, 1, 0},
			{-1, -1, -1, 0, 1, 2, 1, -1, -1, -1, -1, 1, 2, 1, 0},
			{0, 1, 0, 1, 2, 1, 0, 1, 0, 1, 2, 0, 1, 2, 1},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 1, 0, 2, 1, 2, 0, 1, 2, 1, 2, 1, 2},
			{-1, -1, -1, 0, 1, 2, 1, 2, 0, 1, 2, -1, -1, -1, -1},
			{-1, -1, -1, 0, 0, 1, 1, 2, 2, 2, -1, -1, -1, -1, -1},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},
			{0, 1, 2, 0, 1, 2, -1, -1, -1, 0, 1, 2, -1, -1, -1},
			{-1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 1, 2, 0},
			{0, 0, 1, 1, 2, 2, -1, -1, 0, 1, 1, 2, 2, -1, -1},
			{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 1, 2},
			{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2},

			{-1, -1, 0, 1, 2, 1, -1, -1, 0, 1, 2, 1, -1, -1, -1},
			{0, 1, 2, -1, -1, -1, -1, -1, 0, 1, 2, -1, -1, -1, -1},

			{0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 3, 3, 3, 3},
			{0, 0, 0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 2, 1, 0},
			{0, 0, 1, 1, 2, 2, 3, 3, 2, 4, 5, 6, 7, 8, -1}
			};

	/**
	 * Shows the base animation, which is built from mTmpFiles once the window first gains focus.
	 */
	private ImageView mImageView;
	/**
	 * Working frame files that this activity only reads, both for display and in the merge, so
	 * they are expected to be written before it starts.
	 */
	private File[] mTmpFiles;
	/**
	 * Maps on-screen pixels onto a width of 300 for the merge; a canvas 600 px wide gives 0.5.
	 */
	private float mViewRatio;
	/**
	 * Child 0 holds the add-stamp and add-text buttons, and child 1 holds the stamp grid.
	 */
	private ViewFlipper mFlipper;
	private GridView mGrid;
	private SettingManager mSettingManager;

	/* アイコンイメージ */
	private int[] mIconRids = {
			R.drawable.ic_m00,
			R.drawable.ic_m02,
			R.drawable.ic_m04,
			R.drawable.ic_m08,
			R.drawable.ic_m09,
			R.drawable.ic_m24,
			R.drawable.ic_m25,
			R.drawable.ic_m26,
			R.drawable.ic_m27,
			R.drawable.ic_m13,
			R.drawable.ic_m14,
			R.drawable.ic_m15,
			R.drawable.ic_m16,

 			R.drawable.ic_k00,
			R.drawable.ic_k01,
			R.drawable.ic_k02,
			R.drawable.ic_k03,
			R.drawable.ic_k04,

			R.drawable.ic_anim05,
			R.drawable.ic_anim06,
			R.drawable.ic_anim07,
			R.drawable.ic_anim08,

			R.drawable.ic_sen01,
			R.drawable.ic_sen02,
			R.drawable.ic_sen03,
			R.drawable.ic_sen04,

			R.drawable.ic_go01,
			R.drawable.ic_go02,
			R.drawable.ic_go03,
			R.drawable.ic_go04,
			R.drawable.ic_go05,
			R.drawable.ic_go06,
			R.drawable.ic_go07,
			R.drawable.ic_go08,
			R.drawable.ic_go09,
			R.drawable.ic_go10,
			R.drawable.ic_go11,
			R.drawable.ic_go12,
			R.drawable.ic_go13,
			R.drawable.ic_go14,
			R.drawable.ic_go15,
			R.drawable.ic_go16,
			R.drawable.ic_go17,
			R.drawable.ic_go18,
			R.drawable.ic_go20,
			R.drawable.ic_go21,
			R.drawable.ic_go22,
			R.drawable.ic_go23,
			R.drawable.ic_go24,

			R.drawable.ic_anim01,
			R.drawable.ic_anim04,

			R.drawable.ic_m21,
			R.drawable.ic_m22,
			R.drawable.ic_m23

	};

	private GuiHelper mGuiHelper = new GuiHelper(this);

	/**
	 * Alias for this activity, used by the anonymous listeners and by the inner task.
	 */
	private Activity mCurrentActivity = this;

	/**
	 * Parent of every placed stamp and text view; the merge casts each child to CustomView and
	 * draws the children in container order, so later children end up on top.
	 */
	private ViewGroup mStampContainer;
	//配置済みのスタンプ・テキスト
	private ArrayList<CustomView> mCustomViewList = new ArrayList<CustomView>();

	/**
	 * True while the flipper shows the stamp grid; the back key checks it to close the grid
	 * instead of leaving the screen.
	 */
	private boolean mMenuopen = false;
	/**
	 * Makes the canvas sizing and base-animation setup in onWindowFocusChanged run only once, even
	 * though focus can come back many times.
	 */
	private boolean mGetBaseImageFlag = false;

	//スタンプボタン押下時のイベント
	private View.OnClickListener mButonClick = new View.OnClickListener() {
		// Also receives clicks on the stamp container, whose id matches no case, so those clicks
		// fall to default and do nothing.
		public void onClick(View v) {


			switch (v.getId()) {
			case R.id.button_addStamp:
				mMenuopen = true;
				mFlipper.setDisplayedChild(1);
				break;

			case R.id.button_addText:
				// Null text and paint ask for a new text view rather than an edit of an existing
				// one.
				inputText(null,null);
				break;

			case R.id.button_return:
				mMenuopen = false;

				mFlipper.setDisplayedChild(0);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initActionBar runs before setContentView because requestWindowFeature is only accepted
		// before content is set.
		mSettingManager = SettingManager.getInstance(this);

		/* 作業ファイル保存先 */
		mTmpFiles = new File[15];
		for (int i = 0; i < mTmpFiles.length; i++) {
			// Files are named by frame number, 0.jpg to 14.jpg, and frame i of the display and of
			// the merge reads file i.
			mTmpFiles[i] = new File(getFilesDir(), i + ".jpg");
		}
		CustomView.click_menu_dist = mGuiHelper.getPixelFromDip(this,
				CLICK_DIST_DP);
		initActionBar();

		setContentView(R.layout.activity_decor);
		initViews();

		EasyTracker.getTracker().sendEvent("-", "take_picture", "-",
				null);
	}
	private void initViews() {

		mStampContainer = (ViewGroup) findViewById(R.id.stampContainer);
		mStampContainer.setOnClickListener(mButonClick);

		mGrid = (GridView) findViewById(R.id.page2).findViewById(R.id.stamplist);

		// The adapter gets the icon ids, and the clicked position is passed to addStamp as the row
		// into both drawable tables.
		CustomAdapter adapter = new CustomAdapter(mCurrentActivity, mIconRids);
		mGrid.setAdapter(adapter);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				addStamp(position);
			}
		});

		findViewById(R.id.page2).findViewById(R.id.button_return)
				.setOnClickListener(mButonClick);

		findViewById(R.id.page1).findViewById(R.id.button_addStamp)
				.setOnClickListener(mButonClick);
		findViewById(R.id.page1).findViewById(R.id.button_addText)
		.setOnClickListener(mButonClick);

		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out));

		mImageView = (ImageView) findViewById(R.id.imageView);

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
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// View sizes are only known after layout, which is why this work waits for the first focus
		// instead of running in onCreate.
		if (hasFocus && !mGetBaseImageFlag) {

			mGetBaseImageFlag = true;

			/* キャンバスを縦横比4:3化 */
			View container = findViewById(R.id.container);
			float viewWidth = container.getWidth();

			/* Height要設定 */
			int h = (int) (viewWidth * 4 / 3f);
			container.getLayoutParams().height = h;
			container.requestLayout();

			mViewRatio = 300.0F / viewWidth;
			AnimationDrawable animDrawable = new AnimationDrawable();
			animDrawable.setOneShot(false);
			// Adds file i-1 for i from 1 to 15, each shown for 100 ms, the same timing addStamp
			// uses, so stamp frames line up with base frames.
			for (int i = 1; i < 15 + 1; i++) {

				BitmapDrawable bitmap = new BitmapDrawable(this.getResources(), (mTmpFiles[i-1]).getAbsolutePath());
				animDrawable.addFrame(bitmap, 100);

			}
			mImageView.setImageDrawable(animDrawable);
			animDrawable.start();
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// With the grid open, back only returns to the button page; otherwise a confirm
				// dialog finishes the activity only if OK is pressed.
				if (mMenuopen){

					mFlipper.setDisplayedChild(0);
					mMenuopen = false;

				}else{
					mGuiHelper.createAlertDialogWithTwoButtons(
							"", getString(R.string.sure_back),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ActivityDecor.this.finish();
								}
							}, getString(android.R.string.ok)).show();
				}
				// Consuming the event stops the default back handling from finishing the activity
				// without the dialog.
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * スタンプ追加
	 *
	 */
	private void addStamp(int stampIndex) {

		// Picking a stamp also closes the grid, so the flipper and mMenuopen are reset together.
		mFlipper.setDisplayedChild(0);
		mMenuopen = false;

		CustomView customView = new CustomView(mCurrentActivity, mCallback);

		AnimationDrawable drawable = new AnimationDrawable();
		drawable.setOneShot(false);

		Bitmap bitmap;
		Drawable bmDraw;
		// Always builds exactly 15 frames of 100 ms each; the merge later reads frame i for i up
		// to 14, so a shorter animation would not match.
		for (int i = 0; i < 15; i++) {
			int index = mDrawableIndexs[stampIndex][i];
			if (index == -1) {
				// Frame 0 gets a fully transparent bitmap sized from the first part, decoding only
				// its bounds, so the animation starts at the stamp's real size; later empty frames
				// use a ColorDrawable, which the merge skips because it draws only BitmapDrawable
				// frames.
				if (i == 0) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(getResources(), mDrawableRids[stampIndex][0], opts);

					//空の場合
					int w = opts.outWidth;
					int h = opts.outHeight;

					bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_4444);

					Canvas canvas = new Canvas(bitmap);

					canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);

					bmDraw = new BitmapDrawable(getResources(), bitmap);
				} else {
					bmDraw = new ColorDrawable(Color.TRANSPARENT);

				}
			} else {
				int rid  =  mDrawableRids[stampIndex][index];
				bmDraw = getResources().getDrawable(rid);
			}

			drawable.addFrame(bmDraw, 100);

		}

		customView.setImageDrawable(drawable);
		customView.setEditMode(CustomView.EditMode.REVERSE);
		mStampContainer.addView(customView);
		mCustomViewList.add(customView);

		// Restarts every animation so the new stamp starts in step with the base frames.
		animationReset();
	}

	/**
	 * Stopping and then starting each AnimationDrawable rewinds it to frame 0, keeping the base
	 * and all stamps on the same frame. The class-name test matches only AnimationDrawable itself,
	 * so views whose drawable is another type, such as text views, are left alone.
	 */
	private void animationReset(){

		((AnimationDrawable) mImageView.getDrawable()).stop();
		((AnimationDrawable) mImageView.getDrawable()).start();


		for (CustomView customView : mCustomViewList) {
			Drawable d = customView.getDrawable();
			if(d.getClass().getName().equals("android.graphics.drawable.AnimationDrawable")){
				((AnimationDrawable) d).stop();
				((AnimationDrawable) d).start();
			}
		}
	}

	/**
	 * テキスト編集コールバック
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTION_SETTEXT:
			// A cancelled input, or a result without extras, adds nothing.
			if(resultCode == RESULT_OK){
				Bundle b = data.getExtras();
				if(b != null){


					// Uses the same "TXTDT" key that inputText writes.
					TextData tdata = (TextData) b.getSerializable("TXTDT");
					Logger.d(tdata.getText());
					addText(tdata);
				}
			}
		}
	}



	/**
	 * テキスト追加
	 */
	private void addText(TextData tdata) {

		//テキストを入力した時に反応
			if(!tdata.getText().equals(""))
			{
				// The last selected view in the list, if any, is edited in place; empty text
				// leaves everything unchanged.
				CustomTextView customView = null;
				for (CustomView v : mCustomViewList) {
					if(v.isSelected()){
						customView = (CustomTextView) v;
					}
				}

	            //選択中のテキストがなければ新規作成
	            if(customView == null){

	            	customView = new CustomTextView(mCurrentActivity, mCallback);
	            	mStampContainer.addView(customView);
	            	mCustomViewList.add(customView);

	            }

	            String text = tdata.getText();
	            customView.setText(text, tdata.getPaint());
	            Logger.d("create text:" + text);
			}

	}

	/**
	 * カスタムビューのコールバック
	 */
	private CustomView.customViewCallback mCallback = new CustomView.customViewCallback() {

		// Keeps at most one view selected by clearing all the others. inputText passes null, which
		// matches no view and so clears every selection.
		@Override
		public void selected(View view, boolean selected) {
			if (selected) {
				for (CustomView customView : mCustomViewList) {
					if (!customView.equals(view)) {
						customView.setSelected(false);
					}
				}
			}
		}

		@Override
		public void changedOrder() {
			mStampContainer.invalidate();
		}

		// Removes the view from both the container and the list, since the merge walks the
		// container and animationReset walks the list.
		@Override
		public void deleteView(View view) {
			mStampContainer.removeView(view);
			mCustomViewList.remove(view);
		}

		@Override
		public void setMoved(View view, boolean selected) {
			// Every other view gets the given flag, and the moving view itself always gets false.
			for (CustomView customView : mCustomViewList) {
				if (!customView.equals(view)) {
					customView.setMove(selected);
				} else {
					customView.setMove(false);
				}
			}
		}

		@Override
		public void editText(String text, Paint p) {
			// Reopens text input with the existing text and paint, and the result replaces the
			// text of the still-selected view in addText.
			inputText(text,p);
		}


	};
	/**
	 * textinputよぶ
	 */
	public void inputText(String text,Paint p){

		Logger.d("Go to Text Input");
        Intent intent = new Intent(this,ActivityTextInput.class);
        // For a new text, selection is cleared first, so addText finds no selected view and
        // creates a fresh one instead of overwriting one.
        if(text==null || p==null){
        	mCallback.selected(null,true);
        	intent.putExtra("TXTDT", new TextData());
        }else{
        	intent.putExtra("TXTDT", new TextData(text,p));
        }
        startActivityForResult(intent,ACTION_SETTEXT);
	}


	@SuppressWarnings("deprecation")
	private void initActionBar() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		final ActionBar actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.logo_app);
		actionbar.setTitle("");
		Drawable drawable = new ColorDrawable(getResources().getColor(
				R.color.flat_blue_dark));
		actionbar.setBackgroundDrawable(drawable);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The single action-bar item starts the merge; it is always shown, together with its text.
		menu.add(0, MENU_MERGE, 0, R.string.menu_share_save).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	/** ActionBar */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// アクションバーのアイテムクリック時に呼ばれる
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case MENU_MERGE:
			new MergeLayerTask(this).execute();
			break;

		// The up button finishes straight away, without the confirm dialog that back shows.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}

		return true;
	}

	private void showGalleryActivity() {
		startActivity(new Intent(this, ActivityGallery.class));
	}

	/* フレーム処理非同期クラス */
	public class MergeLayerTask extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog dialog;
		private Context context;
		/** Set when the GIF was not saved; the editor then stays open. */
		private boolean failed;

		public MergeLayerTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setTitle(R.string.processing_gif);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			// The maximum matches the 15 frames, and doInBackground reports i + 1 after each
			// frame.
			dialog.setMax(15);
			dialog.setProgress(0);
			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// The whole GIF is encoded in memory and only written to a file once all frames are
			// added.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GifEncoder enc = new GifEncoder();
			enc.setRepeat(0);
			enc.setQuality(100);
			// A delay of 100 matches the 100 ms per frame used on screen.
			enc.setDelay(100);
			enc.start(bos);
			Paint paint = new Paint(
					Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG
							| Paint.DITHER_FLAG);
			for (int i = 0; i < 15; i++) {
				// 白背景不透明処理
				Bitmap bm = BitmapFactory
						.decodeFile(mTmpFiles[i].getAbsolutePath())
						.copy(Bitmap.Config.RGB_565, true);

				Canvas canvas = new Canvas(bm);
				for (int j = 0; j < mStampContainer.getChildCount(); j++) {
					CustomView v = (CustomView) mStampContainer.getChildAt(j);
					// 表示上のベース画像サイズとマージ時点でのサイズの差を吸収
					// View矩形上のデザイン領域の左上座標算出
					float x = v.mCurrentX * mViewRatio
							- ((v.mWidth - (v.mWidth * mViewRatio)) / 2F);
					float y = v.mCurrentY * mViewRatio
							- ((v.mHeight - (v.mHeight * mViewRatio)) / 2F);

					// View矩形中心座標算出
					float x2 = (v.mCurrentX + (v.mWidth / 2F)) * mViewRatio;
					float y2 = (v.mCurrentY + (v.mHeight / 2F)) * mViewRatio;

					Matrix matrix = new Matrix();
					matrix.setTranslate(x, y);
					// 操作後Scale＆ベース画像のスケール
					matrix.postScale(v.mScale * mViewRatio * v.mReverse, v.mScale*mViewRatio, x2, y2);

					// 現在の回転角度
					matrix.postRotate(v.mRotation, x2, y2);
									
					Drawable d = v.getDrawable();
					// Animated stamps contribute the bitmap of their own frame i; any other
					// drawable is captured as a bitmap of the view through GuiHelper and drawn the
					// same on every frame.
					if(d.getClass().getName().equals("android.graphics.drawable.AnimationDrawable")){
						if(((AnimationDrawable)d).getFrame(i).getClass().getName().equals("android.graphics.drawable.BitmapDrawable")){
							canvas.drawBitmap(((BitmapDrawable) ((AnimationDrawable)d).getFrame(i)).getBitmap(), matrix, paint);
						}
					}else{
						Bitmap bitmap = mGuiHelper.saveBitmapFromImageView(v);
					    canvas.drawBitmap(bitmap, matrix, paint);
					}


				}

				// Each frame goes to the encoder only after all layers are drawn onto it.
				enc.addFrame(bm);

				/* 進捗状況表示 */
				publishProgress(i + 1);
			}

			try {
				enc.finish();
				bos.close();
				// The file name carries a timestamp in the app's files directory, and only that
				// name is stored in the record, with its other fields set to empty strings.
				File dir = mCurrentActivity.getFilesDir();
				String filename = "makankou_"
						+ DateTimeEx.getPresentDateTime("yyyyMMddHHmmss")
						+ ".gif";
				File outFile = new File(dir, filename);
				try (FileOutputStream out = new FileOutputStream(outFile)) {
					out.write(bos.toByteArray());
				}

				//ﾃﾞｰﾀﾍﾞｰｽに登録
				PictureImage pictureImage = new PictureImage();
				pictureImage.setLocalFilename(filename);
				pictureImage.setTitle("");
				pictureImage.setContentsPath("");
				pictureImage.setCreatedAt("");

				LocalStorageConnector dbConnector = LocalStorageConnector.getInstance(mCurrentActivity);
				dbConnector.createPictureImage(pictureImage);

			} catch (IOException e) {
				// Any IO failure here skips the database record and marks the task as failed.
				failed = true;
				mGuiHelper.raiseToast(e.getMessage());
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed on both success and failure.
			dialog.dismiss();
			if (failed) {
				// The toast said why; the frames and stamps stay for another try.
				return;
			}
			// The gallery tab index and refresh flag are set before the gallery starts, so it can
			// pick up the new file.
			mSettingManager.setGalleyTabIndex(2);
			ActivityGallery.sRefreshFlag = true;
			ActivityDecor.this.finish();
			showGalleryActivity();
			EasyTracker.getTracker().sendEvent("-",  "save_picture", "-",
					null);
		}

	}

}
