/*
 * Binds each message of one chat dialog to a reusable list row. A row can show a left bubble for
 * the other user's messages, a right bubble for the device owner's, or a promo banner for
 * automatic or id-less messages. getView inflates a row once and caches its views in a ViewHolder.
 * Because rows are reused, it resets and re-chooses every visibility on each bind. While binding,
 * it marks incoming messages read through the Manager when this dialog is the visible one, formats
 * timestamps with convertDate, and wires clicks to voice, album, report and purchase dialogs. The
 * activity passed in must be a MenuActivity and a FragmentActivity, or those casts fail.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.AlbumDialogFragment;
import com.m123.chat.android.library.fragment.dialog.MyAdvantagesDialogFragment;
import com.m123.chat.android.library.fragment.dialog.VoiceMessageDialogFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Exposes the messages of selectedDialog in list order, so each list position is the same index
 * into getMessages().
 */
public class ChatMessagesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Position of the dialog now on screen, changed through updateVisibleDialogPosition. It is
     * compared with currentDialogPosition to decide whether incoming messages count as read.
     */
    private int visibleDialogPosition;
    /**
     * Position of the dialog this adapter renders, set once from the constructor's
     * currentTabSelected argument.
     */
    private int currentDialogPosition;
    private Dialog selectedDialog;
    /**
     * Used for inflation and also cast to MenuActivity and FragmentActivity in the click handlers
     * and in subscribePackPremium.
     */
    private Activity activity;
    /**
     * Shared loader for message thumbnails and profile pictures.
     */
    private PictureLoader pictureLoader;
    /**
     * Source of the owner user, the read marking, the subscription flags and the promo option map.
     */
    private Manager manager;

    /**
     * Keeps a reference to the dialog rather than a copy, so getCount and getView always read its
     * current message list.
     */
    public ChatMessagesAdapter(Activity activity, Dialog selectedDialog, Manager manager, int currentTabSelected, int visibleDialogPosition, PictureLoader pictur) {
        inflater = LayoutInflater.from(activity);
        this.selectedDialog = selectedDialog;
        this.activity = activity;
        this.manager = manager;
        this.currentDialogPosition = currentTabSelected;
        this.visibleDialogPosition = visibleDialogPosition;
        this.pictureLoader = pictur;
    }

    @Override
    public int getCount() {
        // A dialog without a message list reports zero rows instead of failing.
        return selectedDialog.getMessages() != null ? selectedDialog.getMessages().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Indexes straight into the dialog's list, so position must be below getCount().
        return selectedDialog.getMessages().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so an id moves whenever messages are inserted before
        // that row.
        return position;
    }

    /**
     * Rows bound after this call mark messages read only if this adapter's dialog is the new
     * visible one. Rows already on screen are not rebound by this call.
     */
    public void updateVisibleDialogPosition(int visibleDialogPosition) {
        this.visibleDialogPosition = visibleDialogPosition;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A row is inflated only when the list passes no view to reuse. Otherwise the holder
        // stored in the view's tag supplies the cached views.
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.listview_item_chat, null);

            holder.buttonWarning = view.findViewById(R.id.buttonWarning);

            holder.textViewMessageDateLeft = view.findViewById(R.id.textViewMessageDateLeft);
            holder.relativeLayoutMessageLeft = view.findViewById(R.id.relativeLayoutMessageLeft);
            holder.textViewMessageLeft = view.findViewById(R.id.textViewMessageLeft);
            holder.imageViewMessageLeft = view.findViewById(R.id.imageViewMessageLeft);
            holder.imageViewMessageLeftContentPlay = view.findViewById(R.id.imageViewMessageLeftContentPlay);
            holder.tableLayoutMessageLeft = view.findViewById(R.id.tableLayoutMessageLeft);
            holder.textViewTableRowMessageLeft = view.findViewById(R.id.textViewTableRowMessageLeft);
            holder.imageViewPLayTableRowMessageLeft = view.findViewById(R.id.imageViewPLayTableRowMessageLeft);

            holder.textViewMessageDateRight = view.findViewById(R.id.textViewMessageDateRight);
            holder.relativeLayoutMessageRight = view.findViewById(R.id.relativeLayoutMessageRight);
            holder.textViewMessageRight = view.findViewById(R.id.textViewMessageRight);
            holder.imageViewMessageRight = view.findViewById(R.id.imageViewMessageRight);
            holder.imageViewMessageRightContentPlay = view.findViewById(R.id.imageViewMessageRightContentPlay);
            holder.imageViewMessageState = view.findViewById(R.id.imageViewMessageState);
            holder.tableLayoutMessageRight = view.findViewById(R.id.tableLayoutMessageRight);
            holder.textViewTableRowMessageRight = view.findViewById(R.id.textViewTableRowMessageRight);
            holder.imageViewPLayTableRowMessageRight = view.findViewById(R.id.imageViewPLayTableRowMessageRight);
            holder.imageViewMessageStateTableRowMessageRight = view.findViewById(R.id.imageViewMessageStateTableRowMessageRight);

            holder.relativeLayoutMessagePromo = view.findViewById(R.id.relativeLayoutMessagePromo);
            holder.imageViewMessagePromo = view.findViewById(R.id.imageViewMessagePromo);
            holder.textViewMessagePromo = view.findViewById(R.id.textViewMessagePromo);

            holder.imageViewPhotoRight = view.findViewById(R.id.imageViewPhotoRight);
            holder.imageViewPhotoLeft = view.findViewById(R.id.imageViewPhotoLeft);

            //** Gestion de la police
            try {
                // The typeface is loaded from assets once per inflated row. If loading or applying
                // it fails, the exception is swallowed and those text views keep their default
                // font.
                Typeface typeFace = Typeface.createFromAsset(ChatApplication.getInstance().getAssets(), "fonts/font.ttf");
                holder.textViewMessageDateLeft.setTypeface(typeFace);
                holder.textViewMessageLeft.setTypeface(typeFace);
                holder.textViewMessageDateRight.setTypeface(typeFace);
                holder.textViewMessageRight.setTypeface(typeFace);
                holder.textViewMessagePromo.setTypeface(typeFace);
            } catch (Exception e) {
            }

            // Storing the holder in the tag lets reused rows skip every findViewById lookup.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Dates and the promo banner are hidden first because a reused row may still show them
        // from its previous message. Each branch below turns on only what it needs.
        holder.textViewMessageDateLeft.setVisibility(View.GONE);
        holder.textViewMessageDateRight.setVisibility(View.GONE);
        holder.textViewMessageDateLeft.setText("");
        holder.textViewMessageDateRight.setText("");
        holder.relativeLayoutMessagePromo.setVisibility(View.GONE);

        // Stays null for rows that show no timestamp, such as automatic messages, and for owner
        // promo banners. Only a non-null view is passed to convertDate at the end.
        TextView textViewDate = null;

        Message message = selectedDialog.getMessages().get(position);
        if (message == null) {
            // A null entry returns the row after only the date and promo reset. The other views
            // keep the state they had on the previous bind.
            return view;
        }

        // The other user's persistent id decides the side. A matching sender id means an incoming
        // message; any other sender id, null included, means the owner's message.
        String nickname = selectedDialog.getOtherUser().getPersistentId();
        String senderPersistentIdentification = message.getSenderPersistentIdentification();

        if (nickname == null) {
            // Without the other user's id the side cannot be chosen, so the row is returned after
            // the reset alone.
            return view;
        }

        if (nickname.equals(senderPersistentIdentification)) {
            // Left message (friend)
            holder.relativeLayoutMessageRight.setVisibility(View.GONE);
            // Incoming rows use the left date view.
            textViewDate = holder.textViewMessageDateLeft;

            // Message is now read
            if (!message.getIsRead()) {
                // Incoming messages are marked read only while this dialog is the one on screen;
                // otherwise binding an off-screen dialog would mark its messages read unseen.
                // Setting the flag locally keeps later rebinds from calling the manager again. The
                // MenuActivity is then asked to refresh its unread state.
                if (currentDialogPosition == visibleDialogPosition) {
                    manager.markMessageAsRead(message.getId());
                    message.setIsRead(true);
                    if (activity != null) {
                        ((MenuActivity) activity).forceUpdateNewMsgThread();
                    }
                }
            }

            // An automatic incoming message replaces the bubble with the promo banner. The warning
            // button is made INVISIBLE, which keeps its space, rather than GONE.
            if (message.getPropertyMessageSendAuto() != null && message.getPropertyMessageSendAuto()) {
                holder.relativeLayoutMessageLeft.setVisibility(View.GONE);
                holder.buttonWarning.setVisibility(View.INVISIBLE);

                // Text that is empty or only whitespace leaves the banner hidden.
                if (!TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim())) {
                    //** Cas du message incitatif (message issue du moteur promo)
                    holder.relativeLayoutMessagePromo.setVisibility(View.VISIBLE);

                    // Automatic texts write markup with parentheses instead of angle brackets, so
                    // the brackets are swapped before HTML parsing. For example, (b)Hi(/b) becomes
                    // <b>Hi</b> and renders in bold.
                    String messageCorrected = message.getText().replaceAll("\\(", "<");
                    messageCorrected = messageCorrected.replaceAll("\\)", ">");

                    holder.textViewMessagePromo.setText(Html.fromHtml(messageCorrected));
                    holder.imageViewMessagePromo.setImageDrawable(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), R.drawable.image_message_info_blocked, ChatApplication.getInstance().getTheme()));
                } else {
                    holder.relativeLayoutMessagePromo.setVisibility(View.GONE);
                }
            } else {
                holder.relativeLayoutMessagePromo.setVisibility(View.GONE);
                holder.relativeLayoutMessageLeft.setVisibility(View.VISIBLE);
                holder.textViewMessageLeft.setVisibility(View.VISIBLE);
                holder.imageViewMessageLeft.setVisibility(View.VISIBLE);

                // The peer's picture is redrawn on every bind of a normal incoming message.
                displayProfilePicture(holder.imageViewPhotoLeft, selectedDialog.getOtherUser());

                Content content = null;
                // Only the first content item decides the layout; the other items are reached only
                // through the album dialog.
                if (message.getContents() != null && message.getContents().size() > 0) {
                    content = message.getContents().get(0);
                    // Content of type 2 goes into the table row with a play button, and the text
                    // and thumbnail views are hidden. Tapping the button opens
                    // VoiceMessageDialogFragment for the whole message.
                    if (content != null && content.getType() != null && content.getType() == 2) {
                        holder.tableLayoutMessageLeft.setVisibility(View.VISIBLE);
                        holder.textViewMessageLeft.setVisibility(View.GONE);
                        holder.imageViewMessageLeft.setVisibility(View.GONE);
                        holder.imageViewMessageLeftContentPlay.setVisibility(View.GONE);
                        holder.imageViewPLayTableRowMessageLeft.setVisibility(View.VISIBLE);

                        // Listeners are set again on every bind, so a reused row always acts on
                        // the message it now shows. Errors while showing the dialog are swallowed.
                        holder.imageViewPLayTableRowMessageLeft.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                                try {
                                    VoiceMessageDialogFragment voiceMessageDialogFragment = VoiceMessageDialogFragment.newInstance(message);
                                    voiceMessageDialogFragment.show(fragmentManager, "fragment_voicemessage");
                                } catch (Exception e) {
                                }
                            }
                        });

                        if (!TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim())) {
                            try {
                                //** Si le texte correspond à une ressource on affiche la traduction
                                int resourceId = ChatApplication.getInstance().getResources().getIdentifier(message.getText(), "string", ChatApplication.getInstance().getPackageName());
                                // The text is tried as the name of a string resource.
                                // getIdentifier returns 0 when no resource has that name,
                                // getString(0) then throws, and the catch shows the raw text. A
                                // resource whose value is empty also falls back to the raw text.
                                if (!TextUtils.isEmpty(ChatApplication.getInstance().getResources().getString(resourceId))) {
                                    holder.textViewTableRowMessageLeft.setText(ChatApplication.getInstance().getString(resourceId));
                                } else {
                                    holder.textViewTableRowMessageLeft.setText(message.getText());
                                }
                            } catch (Exception e) {
                                holder.textViewTableRowMessageLeft.setText(message.getText());
                            }
                            holder.textViewTableRowMessageLeft.setVisibility(View.VISIBLE);
                        } else {
                            holder.textViewTableRowMessageLeft.setVisibility(View.GONE);
                        }
                    } else {
                        // Any other content type shows the text as HTML with tappable links,
                        // together with a thumbnail of the first content.
                        if (!TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim())) {
                            holder.textViewMessageLeft.setText(Html.fromHtml(message.getText()));
                            holder.textViewMessageLeft.setMovementMethod(LinkMovementMethod.getInstance());
                            holder.textViewMessageLeft.setVisibility(View.VISIBLE);
                        } else {
                            holder.textViewMessageLeft.setVisibility(View.GONE);
                        }

                        holder.tableLayoutMessageLeft.setVisibility(View.GONE);
                        holder.imageViewMessageLeft.setVisibility(View.VISIBLE);

                        // The thumbnail box is 50 dp square, converted to pixels by
                        // PixelUtil.dpToPx before display.
                        int taillePx = PixelUtil.dpToPx(50);
                        PictureUtils.displayContent(pictureLoader, content, taillePx, taillePx, holder.imageViewMessageLeft, holder.imageViewMessageLeftContentPlay);

                        holder.imageViewMessageLeft.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

                                try {
                                    // The album opens at index 0 with the peer as owner. The cast
                                    // needs getContents() to return an ArrayList; a failed cast or
                                    // show is swallowed by the catch.
                                    AlbumDialogFragment albumDialogFragment = AlbumDialogFragment.newInstance(selectedDialog.getOtherUser(), (ArrayList<Content>) message.getContents(), 0, 2);
                                    albumDialogFragment.show(fragmentManager, "fragment_album");
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } else {
                    // A message without contents hides every media view and shows only its text,
                    // or nothing when the text is blank.
                    holder.tableLayoutMessageLeft.setVisibility(View.GONE);
                    holder.imageViewMessageLeft.setVisibility(View.GONE);
                    holder.imageViewMessageLeftContentPlay.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim())) {
                        holder.textViewMessageLeft.setText(Html.fromHtml(message.getText()));
                        holder.textViewMessageLeft.setMovementMethod(LinkMovementMethod.getInstance());
                        holder.textViewMessageLeft.setVisibility(View.VISIBLE);
                    } else {
                        holder.textViewMessageLeft.setVisibility(View.GONE);
                    }
                }

                // A peer whose persistent id equals surveillance-reseau, ignoring case, gets no
                // warning button. Any other peer's normal incoming message gets one that passes
                // the message and the peer's nickname to MenuActivity.recaptchaVerification.
                if (selectedDialog.getOtherUser().getPersistentId().equalsIgnoreCase("surveillance-reseau")) {
                    holder.buttonWarning.setVisibility(View.GONE);
                } else {
                    holder.buttonWarning.setVisibility(View.VISIBLE);
                    // The listener reaches the button through this final copy because holder is
                    // reassigned above and so cannot be captured.
                    final ViewHolder finalHolder = holder;
                    holder.buttonWarning.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MenuActivity) activity).recaptchaVerification(finalHolder.buttonWarning, null, false, false, true, message, selectedDialog.getOtherUser().getNickname());
                        }
                    });
                }
            }
        } else {
            // Right message (user)
            holder.relativeLayoutMessageLeft.setVisibility(View.GONE);
            // Owner messages never show the warning button.
            holder.buttonWarning.setVisibility(View.GONE);

            if (message.getPropertyMessageSendAuto() != null && message.getPropertyMessageSendAuto()) {
                holder.relativeLayoutMessageRight.setVisibility(View.GONE);

                // Les messages incitatifs n'affichent pas de date
                message.setDate(null);
            } else {
                holder.relativeLayoutMessageRight.setVisibility(View.VISIBLE);
                textViewDate = holder.textViewMessageDateRight;
                // An owner-side message with no id is drawn as a promo banner instead of a bubble.
                // Tapping the banner leads to the purchase options linked to this peer.
                if (message.getId() == null) {
                    final String otherUserId = selectedDialog.getOtherUser().getPersistentId();
                    holder.relativeLayoutMessagePromo.setVisibility(View.VISIBLE);
                    holder.relativeLayoutMessageRight.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim())) {
                        holder.textViewMessagePromo.setText(Html.fromHtml(message.getText()));
                        holder.textViewMessagePromo.setVisibility(View.VISIBLE);
                        // When the message has exactly one content item with an id, that id string
                        // is parsed as a drawable resource id for the banner image.
                        if (message.getContents() != null && message.getContents().size() == 1 && message.getContents().get(0).getId() != null) {
                            holder.imageViewMessagePromo.setImageDrawable(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), Integer.parseInt(message.getContents().get(0).getId()), ChatApplication.getInstance().getTheme()));
                            holder.imageViewMessagePromo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.textViewMessagePromo.setVisibility(View.GONE);
                    }

                    holder.relativeLayoutMessagePromo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The peer's index among the keys of getMessagesPromoOption(), in
                            // iteration order, picks the analytics event and the product
                            // constants. For example, a peer found as the second key gives
                            // position 1: it tracks the third flag and requests product 3 with
                            // sub-product 32. An index above 3 leaves productStoreConstMsg at 0,
                            // so nothing is opened.
                            if (manager.getMessagesPromoOption() != null && manager.getMessagesPromoOption().containsKey(otherUserId)) {
                                int position = 0;
                                for (String otherUserIdPromo : manager.getMessagesPromoOption().keySet()) {
                                    if (otherUserIdPromo.equalsIgnoreCase(otherUserId)) {
                                        break;
                                    }
                                    position++;
                                }

                                int productStoreConstMsg = 0;
                                int productStoreConstMsgSub = 0;
                                // The click needs the activity to be a MenuActivity, which
                                // supplies the FirebaseAnalytics instance.
                                MenuActivity mainActivity = ((MenuActivity) activity);
                                FirebaseAnalytics firebaseAnalytics = mainActivity.getFirebaseAnalytics();
                                switch (position) {
                                    case 0:
                                        AnalyticsUtils.trackAdvantagesIncentive(firebaseAnalytics, false, true, false, false, false);
                                        productStoreConstMsg = 3;
                                        productStoreConstMsgSub = 31;
                                        break;
                                    case 1:
                                        AnalyticsUtils.trackAdvantagesIncentive(firebaseAnalytics, false, false, true, false, false);
                                        productStoreConstMsg = 3;
                                        productStoreConstMsgSub = 32;
                                        break;
                                    case 2:
                                        AnalyticsUtils.trackAdvantagesIncentive(firebaseAnalytics, true, false, false, false, false);
                                        productStoreConstMsg = 2;
                                        break;
                                    case 3:
                                        AnalyticsUtils.trackAdvantagesIncentive(firebaseAnalytics, false, false, false, true, false);
                                        productStoreConstMsg = 4;
                                        break;
                                }
                                if (productStoreConstMsg > 0) {
                                    subscribePackPremium(productStoreConstMsg, productStoreConstMsgSub);
                                }
                            }
                        }
                    });

                } else {
                    // A regular owner message shows the right bubble with the picture of
                    // manager.getUser().
                    holder.relativeLayoutMessageRight.setVisibility(View.VISIBLE);
                    holder.textViewMessageRight.setVisibility(View.VISIBLE);
                    holder.imageViewMessageRight.setVisibility(View.VISIBLE);
                    textViewDate = holder.textViewMessageDateRight;

                    displayProfilePicture(holder.imageViewPhotoRight, manager.getUser());

                    if (message.getContents() != null && message.getContents().size() > 0) {
                        Content content = message.getContents().get(0);
                        // As on the left, type 2 content uses the table row and its play button
                        // opens VoiceMessageDialogFragment.
                        if (content.getType() != null && content.getType() == 2) {
                            holder.tableLayoutMessageRight.setVisibility(View.VISIBLE);
                            holder.textViewMessageRight.setVisibility(View.GONE);
                            holder.imageViewMessageRight.setVisibility(View.GONE);
                            holder.imageViewMessageRightContentPlay.setVisibility(View.GONE);
                            holder.imageViewPLayTableRowMessageRight.setVisibility(View.VISIBLE);

                            holder.imageViewPLayTableRowMessageRight.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                                    try {
                                        VoiceMessageDialogFragment voiceMessageDialogFragment = VoiceMessageDialogFragment.newInstance(message);
                                        voiceMessageDialogFragment.show(fragmentManager, "fragment_voicemessage");
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            if (!TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim())) {
                                try {
                                    //** Si le texte correspond à une ressource on affiche la traduction
                                    int resourceId = ChatApplication.getInstance().getResources().getIdentifier(message.getText(), "string", ChatApplication.getInstance().getPackageName());
                                    if (!TextUtils.isEmpty(ChatApplication.getInstance().getResources().getString(resourceId))) {
                                        holder.textViewTableRowMessageRight.setText(ChatApplication.getInstance().getString(resourceId));
                                    } else {
                                        holder.textViewTableRowMessageRight.setText(message.getText());
                                    }
                                } catch (Exception e) {
                                    holder.textViewTableRowMessageRight.setText(message.getText());
                                }
                                holder.textViewTableRowMessageRight.setVisibility(View.VISIBLE);
                            } else {
                                holder.textViewTableRowMessageRight.setVisibility(View.GONE);
                            }
                        } else {
                            if (!TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim())) {
                                holder.textViewMessageRight.setText(Html.fromHtml(message.getText()));
                                holder.textViewMessageRight.setMovementMethod(LinkMovementMethod.getInstance());
                                holder.textViewMessageRight.setVisibility(View.VISIBLE);
                            } else {
                                holder.textViewMessageRight.setVisibility(View.GONE);
                            }
                            holder.tableLayoutMessageRight.setVisibility(View.GONE);
                            holder.imageViewMessageRight.setVisibility(View.VISIBLE);

                            // Same 50 dp square thumbnail as on the left side.
                            int taillePx = PixelUtil.dpToPx(50);
                            PictureUtils.displayContent(pictureLoader, content, taillePx, taillePx, holder.imageViewMessageRight, holder.imageViewMessageRightContentPlay);

                            holder.imageViewMessageRight.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

                                    try {
                                        // Same album dialog as on the left, but owned by the app's
                                        // own user.
                                        AlbumDialogFragment albumDialogFragment = AlbumDialogFragment.newInstance(manager.getUser(), (ArrayList<Content>) message.getContents(), 0, 2);
                                        albumDialogFragment.show(fragmentManager, "fragment_album");
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    } else {
                        holder.tableLayoutMessageRight.setVisibility(View.GONE);
                        holder.imageViewMessageRight.setVisibility(View.GONE);
                        holder.imageViewMessageRightContentPlay.setVisibility(View.GONE);

                        if (!TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim())) {
                            holder.textViewMessageRight.setText(Html.fromHtml(message.getText()));
                            holder.textViewMessageRight.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }

                    // Delivery-state icons appear only when the premium option or the message
                    // option is subscribed.
                    if (!manager.isOptionPremiumSubscribed() && !manager.isOptionMsgSubscribed()) {
                        holder.imageViewMessageState.setVisibility(View.GONE);
                    } else {
                        holder.imageViewMessageState.setVisibility(View.VISIBLE);

                        // This reads the table visibility set by the content branch above, so it
                        // must run after that branch. The icon goes in the table row for type 2
                        // content and next to the bubble otherwise. A null read property counts as
                        // received.
                        if (message.getPropertyMessageStateRead() != null && message.getPropertyMessageStateRead()) {
                            // Message read
                            if (holder.tableLayoutMessageRight.getVisibility() == View.VISIBLE) {
                                holder.imageViewMessageStateTableRowMessageRight.setVisibility(View.VISIBLE);
                                holder.imageViewMessageState.setVisibility(View.GONE);
                                holder.imageViewMessageStateTableRowMessageRight.setImageResource(R.drawable.msg_read);
                            } else {
                                holder.imageViewMessageStateTableRowMessageRight.setVisibility(View.GONE);
                                holder.imageViewMessageState.setVisibility(View.VISIBLE);
                                holder.imageViewMessageState.setImageResource(R.drawable.msg_read);
                            }
                        } else {
                            // Message received
                            if (holder.tableLayoutMessageRight.getVisibility() == View.VISIBLE) {
                                holder.imageViewMessageStateTableRowMessageRight.setVisibility(View.VISIBLE);
                                holder.imageViewMessageState.setVisibility(View.GONE);
                                holder.imageViewMessageStateTableRowMessageRight.setImageResource(R.drawable.msg_received);
                            } else {
                                holder.imageViewMessageStateTableRowMessageRight.setVisibility(View.GONE);
                                holder.imageViewMessageState.setVisibility(View.VISIBLE);
                                holder.imageViewMessageState.setImageResource(R.drawable.msg_received);
                            }
                        }
                    }
                }
            }
        }

        // Only rows that picked a date view get a timestamp, and convertDate may still hide it.
        if (textViewDate != null) {
            convertDate(message.getDate(), textViewDate);
        }

        return view;
    }

    /**
     * Looks up the subscription flag that matches the product constant. An already subscribed
     * product shows an alert. Anything else, including a constant with no case (its flag stays
     * false), opens MyAdvantagesDialogFragment with both constants.
     */
    private void subscribePackPremium(int productStoreConst, int productStoreSubConst) {
        boolean isSubscribe = false;
        switch (productStoreConst) {
            case 1:
                isSubscribe = manager.isOptionPremiumSubscribed();
                break;
            case 2:
                isSubscribe = manager.isOptionVoiceSubscribed();
                break;
            case 3:
                isSubscribe = manager.isOptionMsgSubscribed();
                break;
            case 4:
                isSubscribe = manager.isOptionAdSubscribed();
                break;
        }
        if (isSubscribe) {
            ViewUtils.alert(ChatApplication.getInstance().getString(R.string.messagepromoPacksAlreadySubscribed));
        } else {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            try {
                MyAdvantagesDialogFragment myAdvantagesDialogFragment = MyAdvantagesDialogFragment.newInstance(productStoreConst, productStoreSubConst);
                myAdvantagesDialogFragment.show(fragmentManager, "fragment_packs_promo");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Treats the stored clock time as Paris time and moves it into the device zone. The date is
     * printed in the device zone, parsed again as Europe/Paris, then printed and parsed in the
     * device zone. Example: on a device set to UTC in winter, a stored 12:00 is read as 12:00
     * Paris, which is 11:00 UTC, so 11:00 is shown. Any parse or format error hides the view.
     */
    private void convertDate(Date date, TextView textViewRight) {
        if (date != null) {
            try {
                SimpleDateFormat dateFormatDefault = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateString = dateFormatDefault.format(date);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone tzUK = TimeZone.getTimeZone("Europe/Paris");
                TimeZone tzDefault = TimeZone.getDefault();

                dateFormat.setTimeZone(tzUK);
                Date dateUK = dateFormat.parse(dateString);

                dateFormat.setTimeZone(tzDefault);
                dateString = dateFormat.format(dateUK);

                Date now = new Date();
                Date dateMessage = dateFormatDefault.parse(dateString);
                long diffFromNow = now.getTime() - dateMessage.getTime();

                // Messages less than 20 minutes old, or dated in the future (negative difference),
                // show no timestamp.
                final long millisecondToMinute = 1000 * 60;
                long tolerance = 20 * millisecondToMinute;

                if (diffFromNow >= tolerance) {
                    // French, Spanish and Italian use a 24-hour day-first layout. Every other
                    // language uses a 12-hour month-first layout where KK runs from 00 to 11, so
                    // 13:05 prints as 01:05 with the locale's PM marker.
                    String language = ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language();

                    SimpleDateFormat simpleDateFormatTimeOnly;
                    SimpleDateFormat simpleDateFormatDateTime;

                    if (!TextUtils.isEmpty(language) && (language.equalsIgnoreCase("FRA") || language.equalsIgnoreCase("SPA") || language.equalsIgnoreCase("ITA"))) {
                        simpleDateFormatTimeOnly = new SimpleDateFormat("HH:mm");
                        simpleDateFormatDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    } else {
                        simpleDateFormatTimeOnly = new SimpleDateFormat("KK:mm a");
                        simpleDateFormatDateTime = new SimpleDateFormat("MM/dd/yyyy KK:mm a");
                    }

                    Calendar now2 = Calendar.getInstance();
                    Calendar cDate = Calendar.getInstance();
                    cDate.setTime(dateMessage);

                    // Only the day of the year is compared. A message from another day shows date
                    // and time; one from today shows only the time, so 14:30 today prints as 14:30
                    // in French.
                    if (now2.get(Calendar.DAY_OF_YEAR) != cDate.get(Calendar.DAY_OF_YEAR)) {
                        textViewRight.setText(simpleDateFormatDateTime.format(dateMessage));
                    } else {
                        textViewRight.setText(simpleDateFormatTimeOnly.format(dateMessage));
                    }
                    textViewRight.setVisibility(View.VISIBLE);
                } else {
                    textViewRight.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                textViewRight.setVisibility(View.GONE);
            }
        } else {
            textViewRight.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for a null user. A user with content gets a 90 dp profile picture through the
     * PictureLoader. A user without content gets the avatar only when it is not the app's own
     * user; for the owner the image view is left as it was.
     */
    private void displayProfilePicture(RoundedImageView imageView, User user) {
        if (user != null) {
            // L'utilisateur n'a pas d'avatar
            if (user.getContent() == null) {
                // L'utilisateur n'est pas l'utilisateur qui possede l'application
                if (!user.equals(manager.getUser())) {
                    UserUtils.updateProfileWithAvatarImageView(user, imageView);
                }
            } else {
                int taillePx = PixelUtil.dpToPx(90);
                UserUtils.updateProfilePictureImageView(user, taillePx, pictureLoader, imageView);
            }
        }
    }

    /**
     * Holds the row's views after the first findViewById pass. The left, right and promo groups
     * share one layout and are switched only by visibility.
     */
    private static class ViewHolder {
        Button buttonWarning;
        TextView textViewMessageDateLeft;
        RelativeLayout relativeLayoutMessageLeft;
        TextView textViewMessageLeft;
        ImageView imageViewMessageLeft;
        ImageView imageViewMessageLeftContentPlay;
        TableLayout tableLayoutMessageLeft;
        TextView textViewTableRowMessageLeft;
        ImageView imageViewPLayTableRowMessageLeft;
        RoundedImageView imageViewPhotoLeft;
        TextView textViewMessageDateRight;
        RelativeLayout relativeLayoutMessageRight;
        TextView textViewMessageRight;
        ImageView imageViewMessageRight;
        ImageView imageViewMessageRightContentPlay;
        ImageView imageViewMessageState;
        TableLayout tableLayoutMessageRight;
        TextView textViewTableRowMessageRight;
        ImageView imageViewPLayTableRowMessageRight;
        ImageView imageViewMessageStateTableRowMessageRight;
        RelativeLayout relativeLayoutMessagePromo;
        ImageView imageViewMessagePromo;
        TextView textViewMessagePromo;
        RoundedImageView imageViewPhotoRight;
    }
}
