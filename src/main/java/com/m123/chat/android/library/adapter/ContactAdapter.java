package com.m123.chat.android.library.adapter;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.CustomItemOnClickListener;
import com.m123.chat.android.library.listener.OnCustomItemClickListener;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

/**
 * Adapter to create the list view for the contacts of a user
 */
public class ContactAdapter extends ArrayAdapter<User> {

	/** Activity which uses the view */
	private Activity activity;

	/** Components to load the view */
	private LayoutInflater inflater;

	/** Listener callback for deleting */
	private OnCustomItemClickListener callback;

	/** List with users data */
	private List<User> listContact;

	/** Core class of the library, access for most of the functionalities */
	private Manager manager;

	/** Component to load profile picture */
	private PictureLoader pictureProfileLoader;

	/**
	 * Constructor, prepare data used to create the view
	 * @param listContact List with users data
	 * @param activity Activity which uses the view
	 * @param manager Core class of the library, access for most of the functionalities
	 * @param pictureProfileLoader Component to load profile picture
	 * @param callback Listener callback for deleting
	 */
	public ContactAdapter(List<User> listContact, Activity activity, Manager manager, PictureLoader pictureProfileLoader, OnCustomItemClickListener callback) {
		// Resource id 0: rows are always built in getView and never from a layout passed to the
		// ArrayAdapter.
		super(activity, 0, listContact);
		inflater = LayoutInflater.from(activity);
		this.listContact = listContact;
		this.activity = activity;
		this.pictureProfileLoader = pictureProfileLoader;
		this.manager = manager;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return listContact != null ? listContact.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public User getItem(int position) {
		return listContact.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		User theUser = null;

		// An empty or null list leaves theUser null; a recycled row is then returned unchanged.
		if (listContact != null && listContact.size() > 0) {
			theUser = listContact.get(position);
		}

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_item_contact, parent, false);

			ViewHolder holder = createViewHolder(convertView);
			// New rows are filled before the tag is set; recycled rows are refilled whenever there
			// is a user.
			updateView(holder, position);
			convertView.setTag(holder);
		} else if (theUser != null) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			updateView(holder, position);
		}

		return convertView;
	}

	/** Cache the view for optimization */
	private static class ViewHolder {
		/** Profile picture reference */
		RoundedImageView imageViewPhoto;
		/** ImageView reference */
		ImageView imageViewStatus, imageViewVip, imageViewSearch;
		/** Button reference */
		Button buttonCancel, buttonDelete;
		/** TextView reference */
		TextView textViewLogin, textViewAgeCountry, textViewLastCnxDate;
		/** Layout of the row content, shifted when swiped */
		LinearLayout linearLayoutItem;
	}

	/**
	 * Create the viewHolder used to cache
	 * @param convertView view created
	 * @return populated viewHolder
	 */
	private ViewHolder createViewHolder(View convertView) {

		ViewHolder holder = new ViewHolder();
		holder.imageViewPhoto = (RoundedImageView) convertView.findViewById(R.id.imageViewPhoto);
		holder.imageViewStatus = (ImageView) convertView.findViewById(R.id.imageViewStatus);
		holder.textViewLogin = (TextView) convertView.findViewById(R.id.textViewLogin);
		holder.textViewAgeCountry = (TextView) convertView.findViewById(R.id.textViewAgeCountry);
		holder.imageViewVip = (ImageView) convertView.findViewById(R.id.imageViewVip);
		holder.imageViewSearch = (ImageView) convertView.findViewById(R.id.imageViewSearch);
		holder.linearLayoutItem = (LinearLayout) convertView.findViewById(R.id.linearLayoutItem);
		holder.buttonCancel = (Button) convertView.findViewById(R.id.buttonCancel);
		holder.buttonDelete = (Button) convertView.findViewById(R.id.buttonDelete);
		holder.textViewLastCnxDate = (TextView) convertView.findViewById(R.id.textViewLastCnxDate);
		//Set font type
		Typeface type = Typeface.createFromAsset(ChatApplication.getInstance().getAssets(), "fonts/font.ttf");
		holder.textViewLogin.setTypeface(type);
		holder.textViewAgeCountry.setTypeface(type);
		holder.textViewLastCnxDate.setTypeface(type);
		// Keeps the same typeface and adds italic to the last-connection date.
		holder.textViewLastCnxDate.setTypeface(holder.textViewLastCnxDate.getTypeface(), Typeface.ITALIC);
		return holder;
	}

	/**
	 * Update the view with contact data
	 * @param holder updated ViewHolder
	 * @param position Position of the ListView row in the list of contacts
	 */
	private void updateView(final ViewHolder holder, int position) {

		if (listContact != null && listContact.size() > 0) {

			final User theUser = listContact.get(position);

			if (theUser != null) {

				// Cancel animates both margins back to 0 over 300 ms, clears the swipe selection,
				// and hides the action buttons.
				holder.buttonCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.linearLayoutItem.getLayoutParams();
						ValueAnimator animator = ValueAnimator.ofInt(params.rightMargin, 0);
						animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator valueAnimator) {
								params.rightMargin = (Integer) valueAnimator.getAnimatedValue();
								holder.linearLayoutItem.requestLayout();
							}
						});
						animator.setDuration(300);

						ValueAnimator value = ValueAnimator.ofInt(params.leftMargin, 0);
						value.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator valueAnimator) {
								params.leftMargin = (Integer) valueAnimator.getAnimatedValue();
								holder.linearLayoutItem.requestLayout();
							}
						});
						value.setDuration(300);

						AnimatorSet set = new AnimatorSet();
						set.play(animator).with(value);
						set.start();

						theUser.setSelectedForDeletionBySwipe(false);

						// cancel animation of button of the swipe
						Animation animationFadeOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
						holder.buttonCancel.setAnimation(animationFadeOut);
						holder.buttonDelete.setAnimation(animationFadeOut);
						holder.buttonCancel.setVisibility(View.GONE);
						holder.buttonDelete.setVisibility(View.GONE);
					}
				});

				// The delete listener is bound to this row's position, so it is rebound every time
				// a recycled row is updated.
				holder.buttonDelete.setOnClickListener(new CustomItemOnClickListener(callback, position));

				// A long-click selection takes precedence over a swipe selection when both flags
				// are set.
				if (theUser.isSelectedForDeletionByLongClick() || theUser.isSelectedForDeletionBySwipe()) {
					if (theUser.isSelectedForDeletionByLongClick()) {
						// A recycled row may still be shifted from a swipe, so margins and buttons
						// are reset here too.
						final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.linearLayoutItem.getLayoutParams();
						params.setMargins(0, 0, 0, 0);
						holder.linearLayoutItem.setLayoutParams(params);
						holder.buttonCancel.setVisibility(View.GONE);
						holder.buttonDelete.setVisibility(View.GONE);
						holder.imageViewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.imageViewPhoto.setImageResource(R.drawable.delete_profil_selected);
						holder.linearLayoutItem.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.delete_longclick_background));
					} else if (theUser.isSelectedForDeletionBySwipe()) {
						final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.linearLayoutItem.getLayoutParams();
						// The row is shifted only when it sits at rest, so a row already moved is
						// not reset when the list is redrawn. Example: margins (-800, 0, 800, 0)
						// move the content 800 px left and uncover the buttons.
						if (params.leftMargin == 0 && params.rightMargin == 0) {
							params.setMargins(-800, 0, 800, 0);
							holder.linearLayoutItem.setLayoutParams(params);
						}
						holder.buttonCancel.setVisibility(View.VISIBLE);
						holder.buttonDelete.setVisibility(View.VISIBLE);

					}
				} else {

					// With no picture content, an avatar is shown instead of the photo.
					if (theUser.getContent() != null) {
						UserUtils.updateProfilePictureImageView(theUser, PixelUtil.dpToPx(90), pictureProfileLoader, holder.imageViewPhoto);
					} else {
						UserUtils.updateProfileWithAvatarImageView(theUser, holder.imageViewPhoto);
					}
					//Reset the row from the state showing the remove buttons
					holder.linearLayoutItem.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.white));
					// Recycled rows may still be shifted or tinted from an earlier swipe or long
					// click, so margins, background and buttons are reset here.
					final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.linearLayoutItem.getLayoutParams();
					params.setMargins(0, 0, 0, 0);
					holder.linearLayoutItem.setLayoutParams(params);
					holder.buttonCancel.setVisibility(View.GONE);
					holder.buttonDelete.setVisibility(View.GONE);
				}

				UserUtils.updateStatusImageView(theUser, holder.imageViewStatus);

				UserUtils.updatePseudoTextView(theUser, holder.textViewLogin);

				UserUtils.updateLocationAndAgeTextView(theUser, holder.textViewAgeCountry);

				UserUtils.updateLastConnectionDateTextView(theUser, holder.textViewLastCnxDate);

				UserUtils.updateVipImageView(theUser, holder.imageViewVip);

				// The dating-sex icon is updated only when the app is not for men only; otherwise
				// the view keeps whatever state it had.
				if (!manager.isAppOnlyForMan()) {
					UserUtils.updateDatingSexImageView(theUser, holder.imageViewSearch);
				}
			}
		}
	}
}
