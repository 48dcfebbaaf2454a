/*
 * Backs the stamp GridView: each position is a drawable resource id, shown in an ImageView that
 * reuses the view the grid recycles.
 */
package jp.co.vellato.android.makankou.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The stamp grid: one icon per stamp, in the order of the given resource ids.
 */
public class CustomAdapter extends BaseAdapter {
	private final Activity mActivity;
	private final int[] mIconRids;

	public CustomAdapter(Activity activity, int[] iconRids) {
		mActivity = activity;
		mIconRids = iconRids;
	}

	@Override
	public int getCount() {
		return mIconRids.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the resource id itself, boxed as an Integer.
		return mIconRids[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, as the array holds no ids of its own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView == null ? new ImageView(mActivity) : (ImageView) convertView;
		view.setImageResource(mIconRids[position]);
		return view;
	}
}
