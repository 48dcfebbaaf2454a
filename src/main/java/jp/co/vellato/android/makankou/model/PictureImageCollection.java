package jp.co.vellato.android.makankou.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The picture images read from the local DB, in the order they were added.
 */
public class PictureImageCollection implements Iterable<PictureImage> {
	private List<PictureImage> mList;

	public PictureImageCollection(int capacity) {
		mList = new ArrayList<PictureImage>(capacity);
	}

	public void add(PictureImage pictureImage) {
		mList.add(pictureImage);
	}

	@Override
	public Iterator<PictureImage> iterator() {
		return mList.iterator();
	}
}
