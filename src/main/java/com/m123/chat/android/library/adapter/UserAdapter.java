/*
 * Feeds a RecyclerView from one mixed list that holds user profiles and native ads.
 * getItemViewType sorts each entry into a user, ad or empty type. onCreateViewHolder inflates and
 * wraps the layout for that type, and onBindViewHolder works the type out again and hands the
 * entry to the matching holder. User holders fill the picture, status, buddy, VIP and text views
 * from the User and the shared Manager. Empty holders reuse the user layout but collapse it, so
 * invalid entries take up no space.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.ItemClickListener;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * RecyclerView pools holders by these codes. EMPTY_VIEW_TYPE covers unknown objects and also
     * users or ads that lack their text.
     */
    private final static int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;
    private final static int USER_VIEW_TYPE = 0;
    private final static int EMPTY_VIEW_TYPE = -1;

    /**
     * Entries are meant to be User or NativeAd; any other object shows as an empty cell. Only the
     * reference is stored, so a caller that changes the list must notify the adapter.
     */
    private List<Object> recyclerViewItems;
    private PictureLoader pictureLoader;
    private Activity activity;
    private ItemClickListener itemClickListener;
    private Manager manager;

    /**
     * Leaves the list null, so getItemCount reports 0 until a list is supplied.
     */
    public UserAdapter() {
        super();
    }

    /**
     * Passes a null listener, so user cells built by this adapter get no click handler.
     */
    public UserAdapter(List<Object> recyclerViewItems, Activity activity, Manager manager, PictureLoader pictureProfileLoader) {
        this(recyclerViewItems, activity, manager, pictureProfileLoader, null);
    }

    public UserAdapter(List<Object> recyclerViewItems, Activity activity, Manager manager, PictureLoader pictureLoader, ItemClickListener itemClickListener) {
        this.recyclerViewItems = recyclerViewItems;
        this.activity = activity;
        this.pictureLoader = pictureLoader;
        this.manager = manager;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return recyclerViewItems == null ? 0 : recyclerViewItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView calls this only for positions below getItemCount. For example, a User with
        // an empty nickname, or an ad with an empty headline, falls through to EMPTY_VIEW_TYPE.
        Object recyclerViewItem = recyclerViewItems.get(position);
        if (recyclerViewItem instanceof User && !TextUtils.isEmpty(((User)recyclerViewItem).getNickname()))
            return USER_VIEW_TYPE;

        if (recyclerViewItem instanceof NativeAd && !TextUtils.isEmpty(((NativeAd)recyclerViewItem).getHeadline()))
            return UNIFIED_NATIVE_AD_VIEW_TYPE;

        return EMPTY_VIEW_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View rootView;
        switch (viewType) {
            case USER_VIEW_TYPE: {
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_item_user, parent, false);
                final UserViewHolder viewHolder = new UserViewHolder(rootView, activity, manager, pictureLoader);
                holder = viewHolder;
                // The listener is attached once, when the view is created. At click time it reads
                // the holder's current position, so the handler stays correct after the view is
                // recycled for another row.
                if (this.itemClickListener != null) {
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onClick(v, viewHolder.getPosition());
                        }
                    });
        }
            }
            break;
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_native, parent, false);
                holder = new NativeAdViewHolder(rootView);
                break;
                // Empty cells inflate the user layout so that EmptyViewHolder can find and
                // collapse its root LinearLayout.
                default:
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_item_user, parent, false);
                holder = new EmptyViewHolder(rootView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is worked out again from the current data. The casts below hold only if the
        // entry's type has not changed since its holder was created without the adapter being
        // notified.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case USER_VIEW_TYPE:
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                userViewHolder.bindUser((User) recyclerViewItems.get(position));
                break;
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                NativeAdViewHolder nativeAdViewHolder = (NativeAdViewHolder) holder;
                nativeAdViewHolder.bindAd((NativeAd) recyclerViewItems.get(position));
                break;
            default:
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                emptyViewHolder.bindEmpty();
    }
    }

    /**
     * Keeps the child views found once at creation, together with the activity, Manager and
     * picture loader that bindUser needs.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView imageViewPhoto;
        ImageView imageViewStatus;
        ImageView imageViewBuddy;
        TextView textViewLogin;
        TextView textViewCountry;
        ImageView imageViewVip;
        ImageView imageViewSearch;
        TextView textViewAge;
        PictureLoader pictureProfileLoader;
        Activity activity;
        Manager manager;

        UserViewHolder(View itemView, Activity activity, Manager manager, PictureLoader pictureProfileLoader) {
            super(itemView);
            this.activity = activity;
            this.manager = manager;
            this.pictureProfileLoader = pictureProfileLoader;
            bindViews(itemView);
        }

        private void bindViews(View view) {
            imageViewPhoto = view.findViewById(R.id.imageViewPhoto);
            imageViewStatus = view.findViewById(R.id.imageViewStatus);
            imageViewBuddy = view.findViewById(R.id.imageViewBuddy);
            textViewLogin = view.findViewById(R.id.textViewLogin);
            textViewCountry = view.findViewById(R.id.textViewCountry);
            imageViewVip = view.findViewById(R.id.imageViewVip);
            imageViewSearch = view.findViewById(R.id.imageViewSearch);
            textViewAge = view.findViewById(R.id.textViewAge);
            try {
                // createFromAsset throws when the font file is missing. The catch logs this and
                // leaves the default typeface on the three text views.
                Typeface typeface = Typeface.createFromAsset(ChatApplication.getInstance().getAssets(), "fonts/font.ttf");
                textViewLogin.setTypeface(typeface);
                textViewCountry.setTypeface(typeface);
                textViewAge.setTypeface(typeface);
            } catch (Exception ex) {
                Log.i(UserAdapter.class.getSimpleName(), "Font asset not found in assets/fonts/");
            }
        }

        void bindUser(User user) {
            // In the men-only configuration the photo's left margin is set to 0, and its top,
            // right and bottom margins are kept.
            if(manager.isAppOnlyForMan()) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageViewPhoto.getLayoutParams();
                layoutParams.setMargins(0, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            }

            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // A null user or an empty nickname only hides the VIP, search and buddy icons. The
            // other views keep whatever they last showed.
            if (user != null && !TextUtils.isEmpty(user.getNickname())) {
                // Users with picture content load it at 90 dp converted to pixels; users without
                // it get an avatar image instead.
                if (user.getContent() != null) {
                    UserUtils.updateProfilePictureImageView(user, PixelUtil.dpToPx(90), pictureProfileLoader, imageViewPhoto);
                } else {
                    UserUtils.updateProfileWithAvatarImageView(user, imageViewPhoto);
                }

                UserUtils.updateStatusImageView(user, imageViewStatus);
                imageViewBuddy.setVisibility(manager.isBuddy(user.getPersistentId()) ? View.VISIBLE : View.GONE);
                UserUtils.updatePseudoTextView(user, textViewLogin);
                // This configuration shows the age in its own view and puts only country and
                // department in the country view. For example, country "France" with department
                // "75" gives "France (75)", and no country gives just "75".
                if (manager.getConfigurationId().equalsIgnoreCase("babel-123MM-android")) {
                    textViewAge.setVisibility(View.VISIBLE);
                    String age = ChatApplication.getInstance().getString(R.string.year, user.getAge());
                    textViewAge.setText(age);

                    // The country text is cleared when no label exists, so a recycled view never
                    // keeps the previous user's country. The department step below then builds on
                    // whatever text is present.
                    if (user.getCountryLabel() != null && user.getCountryLabel().length() > 0) {
                        textViewCountry.setText(user.getCountryLabel());
                    } else {
                        textViewCountry.setText("");
                    }

                    if (user.getDepartment() != null && user.getDepartment().length() > 0) {
                        String text = textViewCountry.getText().toString();
                        if (!TextUtils.isEmpty(text)) {
                            text = text + (" (" + user.getDepartment() + ")");
                            textViewCountry.setText(text);
                        } else {
                            text = user.getDepartment();
                            textViewCountry.setText(text);
                        }
                    }
                } else {
                    // Every other configuration packs everything into the country view and hides
                    // the age view. With A as the formatted age, country "France" and department
                    // "75" give "A, France (75)"; with no country the result is "A (75)".
                    String text = ChatApplication.getInstance().getString(R.string.year, user.getAge());
                    if (user.getCountryLabel() != null && user.getCountryLabel().length() > 0) {
                        text += ", " + user.getCountryLabel();
                    }

                    if (user.getDepartment() != null && user.getDepartment().length() > 0) {
                        text += " (" + user.getDepartment() + ")";
                    }

                    textViewCountry.setText(text);

                    textViewAge.setVisibility(View.GONE);
                }
                UserUtils.updateVipImageView(user, imageViewVip);
                // In the men-only configuration the search icon is never updated, so it keeps its
                // state from the layout.
                if (!manager.isAppOnlyForMan()) {
                    UserUtils.updateDatingSexImageView(user, imageViewSearch);
                }
            } else {
                imageViewVip.setVisibility(View.GONE);
                imageViewSearch.setVisibility(View.GONE);
                imageViewBuddy.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the root of the user layout so that invalid entries can be collapsed. Pools are kept
     * per view type, so this holder only ever binds empty entries.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayout;

        EmptyViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            linearLayout = view.findViewById(R.id.linearLayoutItemUser);
        }

        void bindEmpty() {
            // Hiding the view alone would still leave layout space. Zero-size layout params make
            // the cell take no room in the grid.
            linearLayout.setVisibility(View.GONE);
            linearLayout.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
    }
}
