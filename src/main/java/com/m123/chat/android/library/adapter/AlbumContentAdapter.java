package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.List;

/**
 * Adapter to create the view for the personal album
 */
public class AlbumContentAdapter extends BaseAdapter {

	/** Activity which uses the view */
	private Activity activity;

	/** Component to load the view */
	private LayoutInflater inflater;

	/** List of the contents of the personal album */
	private List<Content> contentsAlbum;

	/** Component to load picture */
	private PictureLoader pictureProfileLoader;

	/**
	 * Constructor
	 *
	 * @param contentAlbum         contents of the album
	 * @param activity             which uses the view
	 * @param pictureProfileLoader component to load picture
	 */
	public AlbumContentAdapter(List<Content> contentAlbum, Activity activity, PictureLoader pictureProfileLoader) {
		// Without an activity the inflater stays null, and getView would then fail when it
		// inflates a view.
		if (activity != null) {
			inflater = LayoutInflater.from(activity);
		}

		this.contentsAlbum = contentAlbum;
		this.activity = activity;
		this.pictureProfileLoader = pictureProfileLoader;
	}

	@Override
	public int getCount() {
		// A null album list makes this throw, even though getView checks for null.
		return contentsAlbum.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return contentsAlbum.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.gridview_item_contentalbum, null);
			holder.imageViewContent = (ImageView) convertView.findViewById(R.id.imageViewContent);
			holder.imageViewContentPlay = (ImageView) convertView.findViewById(R.id.imageViewContentPlay);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// These metrics are filled in but never read.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (contentsAlbum != null && contentsAlbum.size() > 0 && position >= 0) {

			// Pictures are requested at 90 x 90.
			PictureUtils.displayContent(pictureProfileLoader, contentsAlbum.get(position), 90, 90,holder.imageViewContent,holder.imageViewContentPlay);

		}
		return convertView;
	}

	/** Cache the view for optimization */
	private static class ViewHolder {
		/** ImageView reference */
		ImageView imageViewContent, imageViewContentPlay;
	}
}
