/*
 * Lists the users shown in a map popup, one row each, and fills in the photo or avatar, status,
 * login, gender and age, VIP mark and dating icon through UserUtils helpers. Rows are reused
 * through a ViewHolder kept in the view tag, and the login and age texts get the asset font when a
 * row is first inflated. Tapping the row or its detail icon builds dialogs for the listed users,
 * opens a ChatPagerFragment at the tapped position over the content frame, and hides the map
 * fragment's popup window.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatPagerFragment;
import com.m123.chat.android.library.fragment.CustomMapFragment;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class MapUserAdapter extends ArrayAdapter<User> {

	private LayoutInflater inflater;
	/**
	 * The same list is passed to the ArrayAdapter superclass; getCount, getItem and both click
	 * handlers read it directly.
	 */
	private ArrayList<User> listUserMap;
	private Activity activity;
	private PictureLoader pictureProfileLoader;
	private Manager manager;
	private CustomMapFragment mapFragment;

	private static class ViewHolder {
		// Avatar picture
		RoundedImageView imageViewPhoto;

		// Status
		ImageView imageViewStatus;

		// Login
		TextView textViewLogin;

		// Sex and age
		TextView textViewSexAge;

		// Vip picture
		ImageView imageViewVip;

		// Dating/Searching
		ImageView imageViewSearch;

		// Detailed profile
		ImageView imageViewDetailProfile;

	}

	public MapUserAdapter(ArrayList<User> listUserMap, Activity activity, Manager manager, PictureLoader pictureProfileLoader, CustomMapFragment mapFragment) {
		super(activity, 0, listUserMap);

		this.inflater = LayoutInflater.from(activity);
		
		this.listUserMap = listUserMap;
		this.activity = activity;
		this.pictureProfileLoader = pictureProfileLoader;
		this.manager = manager;
		this.mapFragment = mapFragment;
	}

	@Override
	public int getCount() {
		// A null list is reported as empty rather than throwing.
		return (listUserMap != null) ? listUserMap.size() : 0;
	}
	

	@Override
	public User getItem(int position) {
		return listUserMap.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			// Give a default view
			convertView = inflater.inflate(R.layout.listview_item_map, null);

			holder.imageViewPhoto = convertView.findViewById(R.id.imageViewPhoto);
			holder.imageViewStatus = convertView.findViewById(R.id.imageViewStatus);
			holder.textViewLogin = convertView.findViewById(R.id.textViewLogin);
			holder.textViewSexAge = convertView.findViewById(R.id.textViewSexAge);
			holder.imageViewVip = convertView.findViewById(R.id.imageViewVip);
			holder.imageViewSearch = convertView.findViewById(R.id.imageViewSearch);
			holder.imageViewDetailProfile = convertView.findViewById(R.id.imageViewDetailProfile);

			// The font is set only when the row is inflated, so reused rows keep it; a missing
			// font asset makes this call throw.
			Typeface typeface = Typeface.createFromAsset(ChatApplication.getInstance().getAssets(), "fonts/font.ttf");
			holder.textViewLogin.setTypeface(typeface);
			holder.textViewSexAge.setTypeface(typeface);
			
			// The view is now inflated, we can store it in the tag
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// When the app is only for men, the photo's left margin is set to 0 and its other margins
		// are kept.
		if (manager.isAppOnlyForMan()) {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.imageViewPhoto.getLayoutParams();
			layoutParams.setMargins(0, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
		}
		
		final User user = listUserMap.get(position);

		// Avatar picture
		if (user.getContent() != null) {
			// Users with content get the loaded profile picture sized to 90 dp in pixels; users
			// without it get an avatar image.
			UserUtils.updateProfilePictureImageView(user, PixelUtil.dpToPx(90),  pictureProfileLoader, holder.imageViewPhoto);
		} else {
			UserUtils.updateProfileWithAvatarImageView(user, holder.imageViewPhoto);
		}
		
		// Status
		UserUtils.updateStatusImageView(user, holder.imageViewStatus);

		// Login
		UserUtils.updatePseudoTextView(user, holder.textViewLogin);

		// Age and sex
		UserUtils.updateGenderAndAgeTextView(manager, user, holder.textViewSexAge);

		// Vip
		UserUtils.updateVipImageView(user, holder.imageViewVip);

		// Dating/Searching
		if (!manager.isAppOnlyForMan()) {
			// The dating icon is updated only when the app is not limited to men.
			UserUtils.updateDatingSexImageView(user, holder.imageViewSearch);
		}

		// Userprofile
		holder.imageViewDetailProfile.setOnClickListener(new View.OnClickListener() {
			// Dialogs are gathered for every user in the list, and users for whom the manager
			// returns null are skipped; the list goes to the pager together with the tapped
			// position.
			public void onClick(View view) {
				ArrayList<Dialog> listDialog = new ArrayList<>();
				Dialog d;
				for (User u : listUserMap) {
					d = manager.getDialog(u);
					if (d != null) listDialog.add(d);
				}

				ChatPagerFragment chatPagerFragment = ChatPagerFragment.newInstance(listDialog, position, 9, "PROFILE");
				// The activity must be a FragmentActivity, or this cast throws ClassCastException.
				final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
				try {
					fm.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
							.add(R.id.content_frame, chatPagerFragment).addToBackStack(null).commit();
				} catch (IllegalStateException e) {
					// commit throws IllegalStateException once the activity has saved its state,
					// so the same transaction is rebuilt and sent with commitAllowingStateLoss,
					// which can lose it if that state is later restored.
					fm.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
							.add(R.id.content_frame, chatPagerFragment).addToBackStack(null).commitAllowingStateLoss();
				}
				mapFragment.hidePopupWindow();
			}
		});

		// Userprofile
		convertView.setOnClickListener(new View.OnClickListener() {
			// Tapping anywhere on the row acts like the detail icon. Both listeners are set again
			// on every bind, which replaces those of a reused row, so the captured position always
			// matches the row's current user.
			public void onClick(View view) {
				ArrayList<Dialog> listDialog = new ArrayList<>();
				Dialog d;
				for (User u : listUserMap) {
					d = manager.getDialog(u);
					if (d != null) listDialog.add(d);
				}

				ChatPagerFragment chatPagerFragment = ChatPagerFragment.newInstance(listDialog, position, 9, "PROFILE");
				final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
				try {
					fm.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
							.add(R.id.content_frame, chatPagerFragment).addToBackStack(null).commit();
				} catch (IllegalStateException e) {
					fm.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
							.add(R.id.content_frame, chatPagerFragment).addToBackStack(null).commitAllowingStateLoss();
				}
				mapFragment.hidePopupWindow();
			}
		});
		return convertView;
	}

}
