package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatFragment;
import com.m123.chat.android.library.fragment.ChatPagerFragment;
import com.m123.chat.android.library.fragment.dialog.AlbumContentSelectDialogFragment;
import com.m123.chat.android.library.fragment.dialog.AlbumDialogFragment;
import com.m123.chat.android.library.fragment.dialog.MyAdvantagesDialogFragment;
import com.m123.chat.android.library.fragment.dialog.RecordMessageDialogFragment;
import com.m123.chat.android.library.fragment.dialog.VoiceMessageDialogFragment;
import com.m123.chat.android.library.handler.SendMessageAutomaticHandler;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.result.Success;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Jobs of the chat / profile pager, and the conversations' online states. */
public class ChatJobTest extends ChatPagesTestBase {

    /** The pager opens on the tapped user; paging shows the next one; the mode switches. */
    @Test
    public void pagerMovesToTheNextUserAndSwitchesBetweenChatAndProfile() {
        meAndBob();
        Manager carl = otherDevice(registerOtherUser("carl", Constants.USER_SEX_MAN));
        User carlUser = manager().getUserToLive(carl.getUser().getPersistentId());
        // Opened on bob at position 0; carl is the second page.
        ChatFragment first = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser, carlUser);
        assertTrue(showsUser(first, bobUser));
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.linearLayoutChat).getVisibility());
        ViewPager pager = currentFragment(menu).getView().findViewById(R.id.pager);
        // Without smooth scrolling, the page change takes no animation, and a short settle is
        // enough for the new page to resume.
        pager.setCurrentItem(1, false);
        settle(100);
        ChatFragment next = page();
        assertTrue(showsUser(next, carlUser));
        click(next.getView().findViewById(R.id.buttonDisplayMode));
        assertEquals(View.GONE, next.getView().findViewById(R.id.linearLayoutChat).getVisibility());
        assertEquals(View.VISIBLE, next.getView().findViewById(R.id.detail_frame).getVisibility());
    }

    private static boolean showsUser(ChatFragment page, User user) {
        // Case is ignored, so a display form of the nickname that differs only in case still
        // matches.
        return user.getNickname().equalsIgnoreCase(((TextView) page.getView().findViewById(R.id.textViewLogin)).getText().toString());
    }

    /** A text typed in the chat reaches the other account and shows as sent. */
    @Test
    public void textMessageReachesTheOtherAccountAndShowsAsSent() {
        meAndBob();
        ChatFragment page = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        send("Bonjour Bob");
        waitUntil("the sent row", () -> row(page, R.id.textViewMessageRight, "Bonjour Bob") != null);
        assertEquals(me().getPersistentId(), messageOn(bob, "Bonjour Bob").getSenderPersistentIdentification());
    }

    /** An automatic message reaches the other account flagged automatic and is kept, unshown, here. */
    @Test
    public void automaticMessageIsStoredWithoutBeingShown() {
        meAndBob();
        ChatFragment page = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        // Sent straight through the Manager with the automatic handler rather than from the chat's
        // send button.
        manager().sendMessage(new SendMessageAutomaticHandler(manager()), "Coucou auto", bobUser);
        waitUntil("the stored message", () -> manager().getCurrentDialog().getMessages().size() == 1);
        assertTrue(manager().getCurrentDialog().getMessages().get(0).getPropertyMessageSendAuto());
        assertTrue(messageOn(bob, "Coucou auto").getPropertyMessageSendAuto());
        // The stored message still has a row, but the row's right-hand bubble is hidden.
        assertEquals(View.GONE, rows(page).get(0).findViewById(R.id.relativeLayoutMessageRight).getVisibility());
    }

    /** A message sent with a read state, without a handler, reaches the other account in that state. */
    @Test
    public void messageWithReadStateReachesTheOtherAccountRead() {
        meAndBob();
        // No handler, the read flag set to true, my persistent id as sender and bob's volatile id
        // as recipient.
        manager().sendMessage("Lu d'avance", null, true, me().getPersistentId(), bobUser.getVolatileId());
        waitUntil("bob to get it", () -> messageOn(bob, "Lu d'avance") != null);
        assertTrue(messageOn(bob, "Lu d'avance").getIsRead());
    }

    /** A received message shows on the left and is marked read; the sender sees it read. */
    @Test
    public void readingAConversationMarksItsMessagesRead() {
        meAndBob();
        assertFalse(bobSends("Tu es là ?", null).getIsRead());
        ChatFragment page = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        assertNotNull(row(page, R.id.textViewMessageLeft, "Tu es là ?"));
        waitUntil("bob to see it read", () -> messageOn(bob, "Tu es là ?").getIsRead());
    }

    /**
     * The voice button is gated by the voice option; behind it the recorder uploads the
     * recording and the chat sends it. Robolectric's MediaRecorder writes no file, so the test
     * writes a small one where the recorder was told to.
     */
    @Test
    public void recordedVoiceMessageIsSent() throws Exception {
        meAndBob();
        openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        click(page().getView().findViewById(R.id.buttonVoice));
        // Without the voice option, the button opens the upsell instead of the recorder.
        shown(menu, MyAdvantagesDialogFragment.class, "fragment_packs_promo").dismiss();
        manager().setOptionVoiceSubscribed(true);
        click(page().getView().findViewById(R.id.buttonVoice));
        RecordMessageDialogFragment recorder = shown(menu, RecordMessageDialogFragment.class, "fragment_record_message");
        click(recorder.getView().findViewById(R.id.imageRecord));
        // The field is static, so it is read with a null instance; the file must exist before stop
        // and validate.
        Field file = RecordMessageDialogFragment.class.getDeclaredField("recorderFileName");
        file.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((String) file.get(null))) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        click(recorder.getView().findViewById(R.id.imageStop));
        click(recorder.getView().findViewById(R.id.buttonValidate));
        waitUntil("bob to get the voice message", () -> messageOn(bob, "chatVoiceMessage") != null);
        assertEquals(2, (int) messageOn(bob, "chatVoiceMessage").getContents().get(0).getType());
        waitUntil("the sent row", () -> row(page(), R.id.textViewTableRowMessageRight, app.getString(R.string.chatVoiceMessage)) != null);
    }

    /** The play button of a received voice message opens the player on it. */
    @Test
    public void receivedVoiceMessageOpensThePlayer() {
        meAndBob();
        // Three bytes are enough: this test only checks that the player opens, not that it plays.
        assertEquals(0, bob.uploadSound(new ByteArrayInputStream(new byte[] {1, 2, 3}), "Audio1.mp4"));
        bobSends("chatVoiceMessage", bob.getContentsUploaded().get(0));
        ChatFragment page = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        View row = row(page, R.id.textViewTableRowMessageLeft, app.getString(R.string.chatVoiceMessage));
        click(row.findViewById(R.id.imageViewPLayTableRowMessageLeft));
        VoiceMessageDialogFragment player = shown(menu, VoiceMessageDialogFragment.class, "fragment_voicemessage");
        assertNotNull(player.getView().findViewById(R.id.buttonPlay));
    }

    /** A photo picked from my album is sent in the chat. */
    @Test
    public void albumPhotoPickedIsSent() {
        meAndBob();
        // An 8 by 8 bitmap keeps the upload small.
        assertEquals(0, manager().uploadAlbumImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 2, 0));
        String photoId = manager().getContentsUploaded().get(0).getId();
        openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        click(page().getView().findViewById(R.id.buttonPicture));
        AlbumContentSelectDialogFragment picker = shown(menu, AlbumContentSelectDialogFragment.class, "fragment_album_content_select");
        GridView grid = picker.getView().findViewById(R.id.gridViewAlbumContent);
        // My album holds only the photo uploaded above, so the grid must show exactly one item.
        waitUntil("my album", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // The item view comes from the adapter because the grid is never laid out here.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        waitUntil("bob to get the photo", () -> {
            // A message without text is sent with eight spaces.
            Message message = messageOn(bob, "        ");
            return message != null && photoId.equals(message.getContents().get(0).getId());
        });
    }

    /** The thumbnail of a received photo opens it in the album viewer. */
    @Test
    public void receivedPhotoOpensInTheViewer() {
        meAndBob();
        assertEquals(0, bob.uploadAlbumImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 2, 0));
        bobSends("Ma photo", bob.getContentsUploaded().get(0));
        ChatFragment page = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        click(row(page, R.id.textViewMessageLeft, "Ma photo").findViewById(R.id.imageViewMessageLeft));
        shown(menu, AlbumDialogFragment.class, "fragment_album");
    }

    /** Favourites: added on the server and broadcast; removed again. */
    @Test
    public void buddyButtonAddsAndRemovesTheFavourite() {
        meAndBob();
        ChatFragment page = openPager(Constants.DISPLAY_MODE_PROFILE, 0, bobUser);
        TextView buddy = page.getView().findViewById(R.id.buttonBuddy);
        click(buddy);
        // The label turns to "remove" only once the server has answered the add.
        waitUntil("the added favourite", () -> app.getString(R.string.chatBuddyRemove).contentEquals(buddy.getText()));
        Intent added = broadcast("com.m123.chat.android.library.AddContactEvent");
        assertEquals(Constants.TYPE_CONTACT_BUDDY, added.getIntExtra("CONTACT_TYPE", -1));
        assertEquals(bobUser.getPersistentId(), added.getStringExtra("USER_PERSISTENT_ID"));
        // Adding bob as a favourite makes me one of bob's followers on the server.
        assertEquals(me().getPersistentId(), bob.getContacts(Constants.TYPE_CONTACT_FOLLOWER, "FRA").get(0).getPersistentId());
        click(buddy);
        waitUntil("the removal", () -> broadcast("com.m123.chat.android.library.RemoveContactEvent") != null);
        assertEquals(app.getString(R.string.chatBuddyAdd), buddy.getText().toString());
        // An empty contact list comes back as null, so null means the removal reached the server.
        waitUntil("the removal on the server", () -> bob.getContacts(Constants.TYPE_CONTACT_FOLLOWER, "FRA") == null);
    }

    /** A blocked sender is refused by the server; the sender's chat shows 3908's toast. */
    @Test
    public void blockButtonBlocksAndABlockedSenderGetsTheToast() {
        meAndBob();
        ChatFragment page = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        TextView block = page.getView().findViewById(R.id.buttonBlock);
        click(block);
        waitUntil("the block", () -> app.getString(R.string.chatBlockRemove).contentEquals(block.getText()));
        assertEquals(bobUser.getPersistentId(), manager().getContacts(Constants.TYPE_CONTACT_BLOCKED, "FRA").get(0).getPersistentId());
        // Bob blocks me too: what I send him is refused.
        bob.addContact(Constants.TYPE_CONTACT_BLOCKED, me());
        send("Pourquoi ?");
        // The toast shows bob's display pseudo in place of the {pseudo} placeholder.
        String toast = app.getString(R.string.senderInhibed).replace("{pseudo}", UserUtils.getPseudoToDisplay(bobUser.getNickname()));
        waitUntil("the toast", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        click(block);
        // The label changes back at once; the server catches up later, hence the wait below.
        assertEquals(app.getString(R.string.chatBlockAdd), block.getText().toString());
        waitUntil("the unblock on the server", () -> manager().getContacts(Constants.TYPE_CONTACT_BLOCKED, "FRA") == null);
    }

    /** A non-subscriber gets a promo bubble after sending; a tap opens the upsell dialog. */
    @Test
    public void promoMessageAfterSendingOpensTheUpsell() {
        meAndBob();
        ChatFragment page = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        send("Salut");
        // Two rows: the sent message, and the promo bubble after it.
        waitUntil("the promo bubble", () -> rows(page).size() == 2);
        View promo = rows(page).get(1).findViewById(R.id.relativeLayoutMessagePromo);
        assertEquals(View.VISIBLE, promo.getVisibility());
        click(promo);
        shown(menu, MyAdvantagesDialogFragment.class, "fragment_packs_promo");
    }

    /** A subscriber sends with priority and gets no promo; an offline recipient is told. */
    @Test
    public void sendOutcomesFollowSubscriptionAndRecipientPresence() {
        meAndBob();
        ChatFragment page = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        manager().setOptionMsgSubscribed(true);
        send("Prioritaire");
        waitUntil("the priority toast", () -> app.getString(R.string.priorityMsgSent).equals(ShadowToast.getTextOfLatestToast()));
        // A subscriber's send adds no promo row, so only the sent message is listed.
        assertEquals(1, rows(page).size());
        assertEquals(1, messageOn(bob, "Prioritaire").getPriority());
        // Bob logged out, the next send is answered with the toast that the recipient is
        // disconnected.
        bob.logout();
        send("Tu pars ?");
        String toast = app.getString(R.string.chatRecipientDisconnected).replace("{pseudo}", UserUtils.getPseudoToDisplay(bobUser.getNickname()));
        waitUntil("the disconnected toast", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The profile page shows the other user's description, read only. */
    @Test
    public void profilePageShowsTheOtherUsersDescription() {
        meAndBob();
        assertEquals(0, bob.updateDescriptionProfile("J'aime la mer"));
        // Fetched again so the live copy carries the new description; the copy fetched earlier
        // still has the old one.
        bobUser = manager().getUserToLive(bob.getUser().getPersistentId());
        ChatFragment page = openPager(Constants.DISPLAY_MODE_PROFILE, 0, bobUser);
        waitUntil("the description", () -> {
            TextView description = page.getView().findViewById(R.id.textViewDescription);
            return description != null && "J'aime la mer".contentEquals(description.getText());
        });
    }

    /** The conversations screen refreshes the partners' online state. */
    @Test
    public void conversationsFollowThePartnersOnlineState() {
        meAndBob();
        bobSends("Je file", null);
        // A partner who has just sent a message is online at first.
        assertTrue(manager().getDialog(bobUser.getPersistentId()).getOtherUser().getConnected());
        bob.logout();
        // Switching to the conversations screen is what refreshes the partners' states.
        menu.selectItem(4);
        waitUntil("bob shown offline", () -> !manager().getDialog(bobUser.getPersistentId()).getOtherUser().getConnected());
    }
}

/** Two accounts, mine in the app and bob's on another device, and the pages of the chat pager. */
abstract class ChatPagesTestBase extends AppTestBase {
    protected MenuActivity menu;
    /** The other account, signed in on another device. */
    protected Manager bob;
    /** Bob as the live list shows him to me. */
    protected User bobUser;

    /** Another account signed in and connected to the live, as on another device. */
    protected static Manager otherDevice(String pseudo) {
        Manager other = loggedInDevice(pseudo);
        // The position is close to the Paris fix given to the app in setUpHost.
        assertEquals(0, other.connectToLive("48.85", "2.35"));
        return other;
    }

    /** Bob is live on his device, I sign in on mine. */
    protected void meAndBob() {
        bob = otherDevice(registerOtherUser("bob", Constants.USER_SEX_MAN));
        menu = signIn(registerOtherUser("amy", Constants.USER_SEX_WOMAN), "secret1");
        bobUser = manager().getUserToLive(bob.getUser().getPersistentId());
    }

    /** Opens the pager on these users as the lists do, and returns the page on screen. */
    protected ChatFragment openPager(String mode, int position, User... users) {
        ArrayList<Dialog> dialogs = new ArrayList<>();
        for (User user : users) {
            dialogs.add(manager().getDialog(user));
        }
        // Done the way the lists do it: the current fragment is hidden rather than replaced, and
        // the back stack returns to it.
        menu.getSupportFragmentManager().beginTransaction().hide(currentFragment(menu))
                .add(R.id.content_frame, ChatPagerFragment.newInstance(dialogs, position, 0, mode))
                .addToBackStack(null).commit();
        waitUntil("the chat pager", () -> currentFragment(menu) instanceof ChatPagerFragment
                && currentFragment(menu).getView() != null);
        return page();
    }

    /** The page on screen (only it is resumed). */
    protected ChatFragment page() {
        for (Fragment f : currentFragment(menu).getChildFragmentManager().getFragments()) {
            if (f instanceof ChatFragment && f.isResumed()) {
                return (ChatFragment) f;
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** The rows of the chat list, as the list asks its adapter for them. */
    protected static List<View> rows(ChatFragment page) {
        ListView list = page.getView().findViewById(R.id.listViewChat);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row on each call; these rows are
            // not the ones on screen, but clicks on them still run their listeners.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The shown row whose view `id` reads `text`, or null. */
    protected static View row(ChatFragment page, int id, String text) {
        for (View row : rows(page)) {
            TextView view = row.findViewById(id);
            // The row must contain the view with that id, because visibleIn walks up from it until
            // it reaches the row.
            if (visibleIn(row, view) && text.contentEquals(view.getText())) {
                return row;
            }
        }
        return null;
    }

    /** Whether the view and its parents up to the row are visible. */
    protected static boolean visibleIn(View row, View view) {
        // The row's own visibility is not checked, only the views between it and the given view.
        for (View v = view; v != row; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The message with that text in the dialogs of that device, or null (also when the call fails). */
    @SuppressWarnings("unchecked")
    protected static Message messageOn(Manager device, String text) {
        // Lets pending replies land before this device's messages are fetched.
        settle(50);
        Object result = device.getNewMessages();
        if (!(result instanceof Success)) {
            return null;
        }
        for (Dialog dialog : ((Success<ArrayList<Dialog>>) result).getData()) {
            for (Message message : dialog.getMessages()) {
                if (text.equals(message.getText())) {
                    return message;
                }
            }
        }
        return null;
    }

    /** Bob sends me a message from his device; my app fetches it as its poller does. */
    protected Message bobSends(String text, Content content) {
        bob.sendMessage(text, content, false, bob.getUser().getPersistentId(), me().getVolatileId());
        waitUntil("bob's message to arrive", () -> {
            // Forces the app's new-message poll rather than waiting for its timer.
            menu.forceUpdateNewMsgThread();
            settle(100);
            Dialog dialog = manager().getDialog(bob.getUser().getPersistentId());
            return dialog != null && dialog.getMessages().stream().anyMatch(m -> text.equals(m.getText()));
        });
        // Returns bob's copy, which holds the state on his side, such as read.
        return messageOn(bob, text);
    }

    protected void send(String text) {
        ((EditText) page().getView().findViewById(R.id.editTextMessage)).setText(text);
        click(page().getView().findViewById(R.id.buttonSend));
    }

    protected static <T extends Fragment> T shown(MenuActivity menu, Class<T> type, String tag) {
        // Waits until the tag holds a fragment of that type, since the dialog is shown
        // asynchronously.
        waitUntil(type.getSimpleName(), () -> type.isInstance(menu.getSupportFragmentManager().findFragmentByTag(tag)));
        return type.cast(menu.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** The last broadcast with that action, or null. */
    protected Intent broadcast(String action) {
        // Every matching intent overwrites the previous one, so the latest broadcast wins.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
