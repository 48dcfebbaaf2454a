/*
 * Edits one text and its colour. It fills the editor from the TextData it was given, lets colour
 * swatches recolour the text, and on OK returns a new TextData with a Paint built from the
 * editor's current colour and text size.
 */
package jp.co.vellato.android.makankou;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import jp.co.vellato.android.makankou.widget.TextData;

/**
 * Edits a text and picks its colour. Gets TextData under "TXTDT" (empty for a new text) and
 * returns the edited TextData under "TXTDT" with RESULT_OK.
 */
public class ActivityTextInput extends SherlockActivity implements View.OnClickListener {

	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_input);
		mEditText = (EditText) findViewById(R.id.text_input);
		// The caller must always put a TextData here, an empty one for a new text; without it the
		// next line throws.
		TextData data = (TextData) getIntent().getSerializableExtra("TXTDT");
		mEditText.setText(data.getText());
		mEditText.setTextColor(data.getPaint().getColor());
		ViewGroup colors = (ViewGroup) findViewById(R.id.text_colors);
		// Every child of text_colors acts as a swatch, and its tag must be a colour string that
		// Color.parseColor accepts, such as "#FF0000".
		for (int i = 0; i < colors.getChildCount(); i++) {
			colors.getChildAt(i).setOnClickListener(this);
		}
		findViewById(R.id.button_ok).setOnClickListener(this);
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
		if (v.getId() != R.id.button_ok) {
			// a colour swatch: the text shows in the picked colour
			mEditText.setTextColor(Color.parseColor((String) v.getTag()));
			return;
		}
		// The editor's text size is in pixels, so the returned Paint draws at the size shown while
		// editing.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(mEditText.getCurrentTextColor());
		paint.setTextSize(mEditText.getTextSize());
		setResult(RESULT_OK, new Intent().putExtra("TXTDT",
				new TextData(mEditText.getText().toString(), paint)));
		finish();
	}
}
