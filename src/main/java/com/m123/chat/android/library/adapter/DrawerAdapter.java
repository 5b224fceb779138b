/*
 * Backs a navigation drawer list with one row per DrawerItem, and highlights the row whose
 * position was last passed to selectItem. getView reuses rows through a ViewHolder kept in the
 * view tag, then sets the label, icon, selection styling and a count badge. Badges depend on fixed
 * positions: rows 3 and 4 show their item's own count, row 6 shows the manager's new-follower
 * count, and every other row hides the badge.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.List;
import java.util.Locale;

public class DrawerAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	private List<DrawerItem> _listDrawerItem;
	/**
	 * Position styled as selected; it starts at 0, so the first row is highlighted until
	 * selectItem is called.
	 */
	private int _currentPosition;
	private Manager manager;

	private static class ViewHolder {
		LinearLayout linearlayout_drawer_item;
		TextView textViewLabel;
		RelativeLayout layoutViewBadge;
		TextView textViewBadge;
		ImageView imageViewIcon;
		TextView textViewLabelNew;
	}

	public DrawerAdapter(List<DrawerItem> listDrawerItem, Activity activity, Manager manager) {
		_inflater = LayoutInflater.from(activity);
		_listDrawerItem = listDrawerItem;
		_currentPosition = 0;
		this.manager = manager;
	}

	public int getCount() {
		return _listDrawerItem.size();
	}

	public Object getItem(int position) {
		return _listDrawerItem.get(position);
	}

	/**
	 * Ids are the row positions, so they stay stable only while the list order does not change.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		View v = convertView;

		// A null convertView means there is no row to reuse, so the layout is inflated and its
		// child views are looked up once and cached in the tag; reused rows skip those lookups.
		if (convertView == null) {

			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.drawer_item_list, parent, false);
			holder.linearlayout_drawer_item = (LinearLayout) v.findViewById(R.id.linearlayout_drawer_item);
			holder.textViewLabel = (TextView) v.findViewById(R.id.textViewLabel);
			holder.layoutViewBadge = (RelativeLayout) v.findViewById(R.id.layoutViewBadge);
			holder.textViewBadge = (TextView) v.findViewById(R.id.textViewBadge);
			holder.imageViewIcon = (ImageView) v.findViewById(R.id.imageViewIcon);
			holder.textViewLabelNew = (TextView) v.findViewById(R.id.textViewLabelNew);
			v.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		DrawerItem dItem = _listDrawerItem.get(position);

		holder.textViewLabel.setText(dItem.getLabel());
		holder.imageViewIcon.setImageDrawable(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), dItem.getIconResID(), ChatApplication.getInstance().getTheme()));

		// The font is loaded on every bind; if loading throws, typeface stays null and the label
		// keeps whatever typeface it already had.
		Typeface typeface = null;
		try {
			typeface = Typeface.createFromAsset(ChatApplication.getInstance().getAssets(), "fonts/font.ttf");
		} catch (Exception e) {

		}

		// Both branches set weight, colour and background because a reused row may still carry the
		// previous row's selected or normal styling.
		if (_currentPosition == position) {
			if ( typeface!=null )
				holder.textViewLabel.setTypeface(typeface, Typeface.BOLD);
			holder.textViewLabel.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.text_drawer_item_selected));
			holder.linearlayout_drawer_item.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.linearlayout_drawer_item_selected));
		} else {
			if ( typeface!=null )
				holder.textViewLabel.setTypeface(typeface, Typeface.NORMAL);
			holder.textViewLabel.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.text_drawer_item));
			holder.linearlayout_drawer_item.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.transparent));
		}

		holder.textViewLabelNew.setVisibility(View.GONE);

		// Every branch sets the badge visibility for the same reuse reason. For example, an item
		// at position 3 with a count of 5 shows the badge with "5", while a count of 0 hides it.
		if (position == 1) {
			holder.layoutViewBadge.setVisibility(View.INVISIBLE);
			holder.textViewBadge.setVisibility(View.INVISIBLE);
		} else {
			if ((position == 3) || (position == 4)) {
				if (dItem.getCountBadge() > 0) {
					holder.layoutViewBadge.setVisibility(View.VISIBLE);
					holder.textViewBadge.setVisibility(View.VISIBLE);
					holder.textViewBadge.setText(String.format(Locale.getDefault(), "%d", new Object[] { dItem.getCountBadge() }));
				} else {
					holder.layoutViewBadge.setVisibility(View.INVISIBLE);
					holder.textViewBadge.setVisibility(View.INVISIBLE);
				}
			} else {
				// Position 6 takes its number from the manager rather than from the DrawerItem, so
				// setCountBadge has no effect on that row.
				if (position == 6) {
					// Number of new followers
					if (manager.getNbNewFollowers() > 0) {
						holder.layoutViewBadge.setVisibility(View.VISIBLE);
						holder.textViewBadge.setVisibility(View.VISIBLE);
						holder.textViewBadge.setText(String.format(Locale.getDefault(), "%d", new Object[] { manager.getNbNewFollowers() }));
					} else {
						holder.layoutViewBadge.setVisibility(View.INVISIBLE);
						holder.textViewBadge.setVisibility(View.INVISIBLE);
					}
				} else {
					holder.layoutViewBadge.setVisibility(View.INVISIBLE);
					holder.textViewBadge.setVisibility(View.INVISIBLE);
				}
			}
		}
		return v;
	}

	/**
	 * Only records the position; the new highlight appears when rows are next bound through
	 * getView.
	 */
	public void selectItem(int position) {
		_currentPosition = position;
	}

}
