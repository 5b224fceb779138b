package com.m123.chat.android.library.adapter;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.DialogFragment;
import com.m123.chat.android.library.fragment.MessageFragment;
import com.m123.chat.android.library.listener.CustomItemClickListener;
import com.m123.chat.android.library.listener.CustomItemClickListenerWithPosition;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

/**
 * MessageAdapter of the listView of MessageFragment
 */
@SuppressWarnings("CanBeFinal")
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Mixed list holding Dialog and NativeAd items plus anything else; getItemViewType decides per
     * element, and any other object ends up rendered as a collapsed empty row.
     */
    private List<Object> recyclerViewItems;

    // View types of the recycler view items
    private static final int DIALOG_VIEW_TYPE = 0;
    /**
     * Negative type on purpose: it is also the fallback for a Dialog without a nickname or an ad
     * without a headline, so those items never reach the casts in onBindViewHolder.
     */
    private static final int EMPTY_VIEW_TYPE = -1;
    /**
     * Shares the value 1 with MESSAGE_VIEW, but the two live in separate spaces: view types go to
     * RecyclerView, while MESSAGE_VIEW and DIALOG_VIEW are only compared against the type field.
     */
    private static final int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;


    // MessageAdapter of the listView of MessageFragment
    public static final int MESSAGE_VIEW = 1;

    // ListView of a dialog of DialogFragment
    public static final int DIALOG_VIEW = 2;

    // Context of the Activity
    private Activity activity;

    // Picture Loader instance
    private PictureLoader pictureLoader;

    // Manager instance
    private Manager manager;

    // Click's listener instance
    private CustomItemClickListener customItemClickListener;

    // MessageFragment's swipe detector instance
    private MessageFragment.SwipeDetector messageSwipeDetector;

    // DialogFragment's swipe detector instance
    private DialogFragment.SwipeDetector dialogSwipeDetector;

    // Type of list view (MESSAGE_VIEW || DIALOG_VIEW)
    private int type;

    /**
     * Builder for a MessageAdapter for a listView without click listener nor swipe detectors
     *
     * @param recyclerViewItems list of recycler view items
     * @param activity Context of the Activity
     * @param type type of list view (MESSAGE_VIEW || DIALOG_VIEW)
     * @param pictureLoader Picture Loader instance
     * @param manager Manager instance
     */
    public MessageAdapter(List<Object> recyclerViewItems, Activity activity, Manager manager, PictureLoader pictureLoader, int type) {
        // No listener and no swipe detectors, so onCreateViewHolder attaches no click, long-click
        // or touch handlers to message rows.
        this(recyclerViewItems, activity, manager, pictureLoader, null, null, null, type);
    }

    /**
     * Builder for a MessageAdapter for a listView that needs a dataList with several unkown objects
     *
     * @param recyclerViewItems list of recycler view items
     * @param activity Context of the Activity
     * @param type type of list view (MESSAGE_VIEW || DIALOG_VIEW)
     * @param pictureLoader Picture Loader instance
     * @param manager Manager instance
     * @param customItemClickListener Click's listener instance
     * @param messageSwipeDetector MessageFragment's swipe detector instance
     * @param dialogSwipeDetector DialogFragment's swipe detector instance
     */
    public MessageAdapter(List<Object> recyclerViewItems, Activity activity, Manager manager, PictureLoader pictureLoader, CustomItemClickListener customItemClickListener,
                          MessageFragment.SwipeDetector messageSwipeDetector, DialogFragment.SwipeDetector dialogSwipeDetector, int type) {
        super();
        this.recyclerViewItems = recyclerViewItems;
        this.activity = activity;
        this.pictureLoader = pictureLoader;
        this.manager = manager;
        this.customItemClickListener = customItemClickListener;
        this.messageSwipeDetector = messageSwipeDetector;
        this.dialogSwipeDetector = dialogSwipeDetector;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;

        switch (viewType) {

            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                View nativeAdLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_native, parent, false);
                holder = new NativeAdViewHolder(nativeAdLayoutView);

                break;

            case DIALOG_VIEW_TYPE:
                // Get the layout associated with the item

                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listview_item_message, parent, false);

                holder = new MessageViewHolder(view, activity, manager, pictureLoader);

                if (customItemClickListener != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Position is read when the click happens, not when the holder is
                            // created, because a recycled holder moves between positions.
                            customItemClickListener.onClick(v, holder.getLayoutPosition());
                        }
                    });
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return customItemClickListener.onItemLongClick(v, holder.getLayoutPosition());
                        }
                    });
                    // Touch events are handed over only when a listener was given. If both swipe
                    // detectors are null, the else branch calls a null dialogSwipeDetector, so
                    // callers passing a listener must also pass one detector.
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The message detector wins when both are supplied; the dialog
                            // detector is used only when the message one is null.
                            if (messageSwipeDetector != null) {
                                return messageSwipeDetector.onTouch(v, event);
                            } else {
                                return dialogSwipeDetector.onTouch(v, event);
                            }
                        }
                    });
                }

                break;

            case EMPTY_VIEW_TYPE:
            default:
                // Uses the message row layout so that EmptyViewHolder can find
                // relativeLayoutItemMessage and collapse it to zero size.
                View childView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_message, parent, false);
                holder = new EmptyViewHolder(childView);
                break;
        }

        return holder;
    }


    @Override
    public int getItemViewType(int position) {
        // get throws when the list is null, but getItemCount returns 0 in that case, so
        // RecyclerView never asks for a position.
        Object recyclerViewItem = recyclerViewItems.get(position);

        if (recyclerViewItem instanceof Dialog) {

            // getOtherUser() is dereferenced with no null check here, even though bindMessage
            // checks it. A Dialog whose other user is null therefore throws before binding.
            if (!TextUtils.isEmpty(((Dialog) recyclerViewItem).getOtherUser().getNickname())) {
                return DIALOG_VIEW_TYPE;
            }


        } else if (recyclerViewItem instanceof NativeAd) {

            if (!TextUtils.isEmpty(((NativeAd) recyclerViewItem).getHeadline())) {
                return UNIFIED_NATIVE_AD_VIEW_TYPE;
            }

        } else {

            return EMPTY_VIEW_TYPE;
        }

        // Reached by a Dialog with an empty or null nickname, or an ad with an empty headline;
        // both are shown as empty rows.
        return EMPTY_VIEW_TYPE;
    }

    /**
     * getItemCount
     *
     * @return item count
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return recyclerViewItems == null ? 0 : recyclerViewItems.size();
    }

    /**
     * onBindViewHolder
     *
     * @param holder recycler view viewHolder
     * @param position position of the item to bind
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The type is worked out again from the current item rather than from
        // holder.getItemViewType(). The casts below assume the item has not changed type since the
        // holder was created.
        int viewType = getItemViewType(position);

        switch (viewType) {

            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                NativeAd nativeAd = (NativeAd) recyclerViewItems.get(position);
                NativeAdViewHolder adHolder = (NativeAdViewHolder) holder;

                adHolder.bindAd(nativeAd);

                break;

            case DIALOG_VIEW_TYPE:
                // Dialog object for a ViewHolder
                 MessageViewHolder messageHolder = (MessageViewHolder) holder;
                 Dialog dialog = (Dialog) recyclerViewItems.get(position);
                // Binding object to the viewHolder
                messageHolder.bindMessage(dialog, position);

                break;

            case EMPTY_VIEW_TYPE:

            default:
                ((EmptyViewHolder) holder).bindEmpty();
                break;
        }
    }


    /**
     * EmptyViewHolder of RecyclerView for the adapter
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout relativeLayout;

        /**
         * EmptyViewHolder constructor
         *
         * @param itemView the item view
         */
        EmptyViewHolder(View itemView) {
            super(itemView);

            bindViews(itemView);
        }

        /**
         * Binds XML views to the EmptyViewHolder
         *
         * @param itemView the item view
         */
        private void bindViews(View itemView) {
            relativeLayout = itemView.findViewById(R.id.relativeLayoutItemMessage);
        }

        /**
         * Binds empty to the EmptyViewHolder
         */
        void bindEmpty() {

            // Hiding the view alone would still leave its space in the list; zero layout params
            // make the row take no space at all.
            relativeLayout.setVisibility(View.GONE);
            relativeLayout.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
    }

    /**
     * MessageViewHolder of RecyclerView for the adapter
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        // Activity instance
        Activity activity;
        // Manager instance
        Manager manager;
        // PictureProfileLoader instance
        PictureLoader pictureProfileLoader;

        // ImageView item for the user picture
        RoundedImageView imageViewPhoto;

        // ImageView item for the user status
        ImageView imageViewStatus;
        // TextView item for the user pseudo or the user full name
        TextView textViewLogin;
        // TextView item for the user age and country
        TextView textViewAgeCountry;
        // ImageView item for the user buddy status
        ImageView imageViewBuddy;
        // ImageView item for the user vip status
        ImageView imageViewVip;
        // ImageView item for the user search
        ImageView imageViewSearch;
        // LinearLayout item for for the user message
        LinearLayout linearLayoutItem;
        // Button item for the cancel action
        Button buttonCancel;
        // Button item for the delete action
        Button buttonDelete;
        // ImageView item for the message status
         ImageView imageViewMessage;

        /**
         * MessageViewHolder constructor
         *
         * @param itemView the item view
         * @param activity Activity instance
         * @param manager  Manager instance
         * @param pictureProfileLoader  PictureProfileLoader instance
         */
        MessageViewHolder(View itemView, Activity activity, Manager manager, PictureLoader pictureProfileLoader) {
            super(itemView);

            this.activity = activity;
            this.manager = manager;
            this.pictureProfileLoader = pictureProfileLoader;

            bindViews(itemView);
        }

        /**
         * Binds XML views to the MessageViewHolder
         *
         * @param itemView the item view
         */
        private void bindViews(View itemView) {

            imageViewPhoto = itemView.findViewById(R.id.imageViewPhoto);

            imageViewStatus = itemView.findViewById(R.id.imageViewStatus);
            textViewLogin = itemView.findViewById(R.id.textViewLogin);
            textViewAgeCountry = itemView.findViewById(R.id.textViewAgeCountry);
            imageViewBuddy = itemView.findViewById(R.id.imageViewBuddy);
            imageViewVip = itemView.findViewById(R.id.imageViewVip);
            imageViewSearch = itemView.findViewById(R.id.imageViewSearch);
            linearLayoutItem = itemView.findViewById(R.id.linearLayoutItem);
            buttonCancel = itemView.findViewById(R.id.buttonCancel);
            buttonDelete = itemView.findViewById(R.id.buttonDelete);
            imageViewMessage = itemView.findViewById(R.id.imageViewMessage);

            // A missing or unreadable font asset is logged and skipped, so the rows keep the
            // default typeface instead of crashing.
            try {
                Typeface tf = Typeface.createFromAsset(ChatApplication.getInstance().getAssets(),
                        "fonts/font.ttf");

                textViewLogin.setTypeface(tf);
                textViewAgeCountry.setTypeface(tf);
                buttonCancel.setTypeface(tf);
                buttonDelete.setTypeface(tf);

            } catch (Exception e) {
                Log.i("MessageAdapter", "Font asset not found in assets/fonts/");
            }
        }


        /**
         * Binds a message to the MessageViewHolder
         *
         * @param dialog dialog from which the user will be get
         * @param position position of the user in the list
         */
        void bindMessage(Dialog dialog, final int position) {

            if (dialog != null && dialog.getOtherUser() != null) {

                User user = dialog.getOtherUser();


                if (user != null) {

                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // params is the live LayoutParams object, so the animators change the
                            // item's margins in place and requestLayout applies each frame.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayoutItem.getLayoutParams();

                            // Slides the row back from a swiped position. For example, margins
                            // (-1080, 1080) both animate to 0 over 300 ms, together.
                            ValueAnimator slideAnimator = ValueAnimator.ofInt(params.rightMargin, 0);
                            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    params.rightMargin = (Integer) valueAnimator.getAnimatedValue();
                                    linearLayoutItem.requestLayout();
                                }
                            });
                            slideAnimator.setDuration(300);

                            ValueAnimator slideAnimator2 = ValueAnimator.ofInt(params.leftMargin, 0);
                            slideAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    params.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                                    linearLayoutItem.requestLayout();
                                }
                            });
                            slideAnimator2.setDuration(300);

                            // create an animator play to do both simultaneously
                            AnimatorSet animationSet = new AnimatorSet();
                            animationSet.play(slideAnimator).with(slideAnimator2);
                            animationSet.start();

                            // The flag is cleared before the fade, so a rebind during or after the
                            // animation takes the normal, unselected branch.
                            user.setSelectedForDeletionBySwipe(false);

                            Animation animationFadeOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                            buttonCancel.setAnimation(animationFadeOut);
                            buttonDelete.setAnimation(animationFadeOut);

                            buttonCancel.setVisibility(View.GONE);
                            buttonDelete.setVisibility(View.GONE);

                        }
                    });


                    // The position is captured at bind time, so the delete button reports the
                    // position this row had when it was last bound.
                    buttonDelete.setOnClickListener(new CustomItemClickListenerWithPosition(customItemClickListener, position));

                    // Recycled holders carry over margins, backgrounds and button visibility from
                    // earlier rows, so every branch must set these again. The normal branch resets
                    // margins to zero.
                    if (!user.isSelectedForDeletionByLongClick() && !user.isSelectedForDeletionBySwipe()) {
                        if (user.getContent() != null) {
                            UserUtils.updateProfilePictureImageView(user, PixelUtil.dpToPx(90), pictureProfileLoader, imageViewPhoto);
                        } else {
                            UserUtils.updateProfileWithAvatarImageView(user, imageViewPhoto);
                        }

                        linearLayoutItem.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.white));

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayoutItem.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        linearLayoutItem.setLayoutParams(params);

                        buttonCancel.setVisibility(View.GONE);
                        buttonDelete.setVisibility(View.GONE);
                    } else if (user.isSelectedForDeletionByLongClick()) {
                        // Long-click selection replaces the photo with a delete marker. This
                        // branch also resets the margins and hides the buttons.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayoutItem.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        linearLayoutItem.setLayoutParams(params);

                        buttonCancel.setVisibility(View.GONE);
                        buttonDelete.setVisibility(View.GONE);

                        imageViewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageViewPhoto.setImageResource(R.drawable.delete_profil_selected);
                        linearLayoutItem.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.delete_longclick_background));
                    } else if (user.isSelectedForDeletionBySwipe()) {

                        if (user.getContent() != null) {
                            UserUtils.updateProfilePictureImageView(user, PixelUtil.dpToPx(90), pictureProfileLoader, imageViewPhoto);
                        } else {
                            UserUtils.updateProfileWithAvatarImageView(user, imageViewPhoto);
                        }

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayoutItem.getLayoutParams();

                        // The row is pushed off-screen only when it is not already offset. That
                        // keeps a rebind from repeating the offset and leaves an offset from a
                        // swipe gesture in place.
                        if (params.leftMargin == 0 && params.rightMargin == 0) {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int width = displayMetrics.widthPixels;
                            // Shifts the row one screen width to the left to reveal the cancel and
                            // delete buttons. On a 1080 px wide display the margins become left
                            // -1080 and right 1080.
                            params.setMargins(-width, 0, width, 0);
                            linearLayoutItem.setLayoutParams(params);
                        }

                        buttonCancel.setVisibility(View.VISIBLE);
                        buttonDelete.setVisibility(View.VISIBLE);
                    }



                    // Update the status image view of the user
                    UserUtils.updateStatusImageView(user, imageViewStatus);

                    // Update the pseudo of the user in the pseudo text view
                    UserUtils.updatePseudoTextView(user, textViewLogin);

                    // Update the age and the country of the user in the age text view
                    UserUtils.updateLocationAndAgeTextView(user, textViewAgeCountry);

                    // Update the buddy status image view of the user
                    imageViewBuddy.setVisibility(manager.isBuddy(user.getPersistentId()) ? View.VISIBLE : View.GONE);

                    // Update the vip status image view of the user
                    UserUtils.updateVipImageView(user, imageViewVip);

                    // Update the dating sex image view of the user
                    if (!manager.isAppOnlyForMan()) {
                        // When the condition is false, imageViewSearch keeps whatever state the
                        // previous row left on this recycled holder.
                        UserUtils.updateDatingSexImageView(user, imageViewSearch);
                    }
                }

                switch (type) {
                    case MESSAGE_VIEW:
                        // The icon for the last message type depends on the device locale's
                        // three-letter language code.
                        int idDrawable = dialog.getDrawableIdLastMsgType(ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language());
                        imageViewMessage.setImageDrawable(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), idDrawable, ChatApplication
                                .getInstance().getTheme()));

                        break;
                    case DIALOG_VIEW:
                        int count = dialog.getNumberOfUnreadMessage(manager.getUser());
                        // In dialog lists the marker shows only when there are unread messages.
                        // INVISIBLE keeps its space so the row layout does not shift.
                        if (count > 0) {
                            imageViewMessage.setVisibility(View.VISIBLE);
                            imageViewMessage.setImageDrawable(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), R.drawable.new_dialog, ChatApplication
                                    .getInstance().getTheme()));
                        } else {
                            imageViewMessage.setVisibility(View.INVISIBLE);
                        }
                        break;
                    default:
                        imageViewMessage.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }


    }

}
