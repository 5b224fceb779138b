/*
 * Tests a woman account signed in through MenuActivity that receives messages from other live
 * accounts made by SearchJobTest.liveUser. Each test opens a drawer item: item 3 shows the new
 * messages and item 4 the conversations in progress. openList then polls, forcing a refresh each
 * time, until the expected pseudo appears, and rows reads pseudos from whichever RecyclerView the
 * current fragment holds. row and assertTapOpensTheChat need that row laid out, so they run only
 * after openList has waited for it. serverDialogs checks state on the server, apart from the
 * screen.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatPagerFragment;
import com.m123.chat.android.library.fragment.DialogFragment;
import com.m123.chat.android.library.fragment.FiltersMessageFragment;
import com.m123.chat.android.library.fragment.MessageFragment;
import com.m123.chat.android.library.fragment.dialog.MyAdvantagesDialogFragment;
import com.m123.chat.android.library.utils.result.Success;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs of the new messages and the conversations. */
public class MessagesJobTest extends AppTestBase {

    /** A message that another account sent shows in the new messages; a tap opens the chat with its sender. */
    @Test
    public void newMessageOfAnotherAccountIsListedAndOpensTheChat() {
        Manager bob = other("bob", Constants.USER_SEX_MAN);
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        send(bob, "Bonjour");
        // openList returns only once bob's pseudo is listed, so the equality that follows also
        // proves that no other row is there.
        List<String> rows = openList(menu, 3, nick(bob));
        assertEquals(Arrays.asList(nick(bob)), rows);
        assertTapOpensTheChat(menu, nick(bob));
    }

    /** A conversation selected by a long press is deleted from the list and on the server. */
    @Test
    public void longPressedConversationIsDeleted() {
        Manager bob = other("bob", Constants.USER_SEX_MAN);
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        send(bob, "Bonjour");
        openList(menu, 3, nick(bob));
        // The row exists because openList waited for its pseudo; performLongClick returns true
        // only when a long-click listener consumed the press.
        assertTrue(row(menu, 0).performLongClick());
        settle(50);
        assertTrue(menu.findViewById(R.id.relativeLayoutDelete).isShown());
        // With one conversation selected, the counter must read the selected string formatted with
        // 1.
        assertEquals(app.getString(R.string.selected, 1), ((TextView) menu.findViewById(R.id.textViewCount)).getText().toString());
        click(menu.findViewById(R.id.buttonDelete));
        waitUntil("the row to go", () -> !rows(menu).contains(nick(bob)));
        // serverDialogs gives null when the server does not answer, and that never equals the
        // empty list, so the wait keeps polling.
        waitUntil("the server to delete it", () -> new ArrayList<>().equals(serverDialogs()));
    }

    /** Behind the TopMessage option, the filters keep only the messages of the chosen gender. */
    @Test
    public void filtersKeepTheMessagesOfTheChosenGender() {
        Manager bob = other("bob", Constants.USER_SEX_MAN);
        Manager eve = other("eve", Constants.USER_SEX_WOMAN);
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        send(bob, "Bonjour");
        send(eve, "Coucou");
        // openList waits only for eve, and bob's message may be listed later, hence the separate
        // wait for him.
        openList(menu, 3, nick(eve));
        waitUntil("both messages", () -> rows(menu).contains(nick(bob)));
        manager().setOptionMsgSubscribed(true); // the gate is behind us: as with a restored TopMessage option
        click(menu.findViewById(R.id.textViewFilteredMessageViewLink));
        waitUntil("the filters", () -> currentFragment(menu) instanceof FiltersMessageFragment
                && menu.findViewById(R.id.buttonFiltersMessage).isEnabled());
        click(menu.findViewById(R.id.checkBoxFiltersMessageGenderWomen));
        click(menu.findViewById(R.id.buttonFiltersMessage));
        // Waits for both MessageFragment and eve's row, so the next assertion checks the filtered
        // list and not the one shown before the filters.
        waitUntil("the filtered list", () -> currentFragment(menu) instanceof MessageFragment && rows(menu).contains(nick(eve)));
        assertEquals(Arrays.asList(nick(eve)), rows(menu));
        assertTrue(menu.findViewById(R.id.textViewNumberFilteredMessages).isShown());
    }

    /** Without the option, the tip link opens the TopMessage promo, not the filters. */
    @Test
    public void tipLinkWithoutTheOptionOpensThePromo() {
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        menu.selectItem(3);
        waitUntil("the new messages", () -> currentFragment(menu) instanceof MessageFragment);
        TextView tip = menu.findViewById(R.id.textViewFilteredMessageViewLink);
        // The tip text must include my age.
        assertTrue(tip.getText().toString().contains(Integer.toString(me().getAge())));
        click(tip);
        Fragment promo = menu.getSupportFragmentManager().findFragmentByTag("fragment_packs_promo");
        assertTrue(promo instanceof MyAdvantagesDialogFragment);
        assertFalse(currentFragment(menu) instanceof FiltersMessageFragment);
        // Each pair holds a view id in the promo and the string whose markup that view must show
        // as a StyleSpan.
        for (int[] title : new int[][] {{R.id.textPPTitle, R.string.pp_title}, {R.id.textVoiceTitle, R.string.voice_title},
                {R.id.textTMTitle, R.string.tm_title}, {R.id.textNATitle, R.string.na_title}}) {
            assertShowsMarkup(promo.getView().findViewById(title[0]), title[1], StyleSpan.class);
        }
    }

    /** A conversation where I wrote shows among the conversations in progress. */
    @Test
    public void conversationWithMyMessageIsInProgress() {
        Manager bob = other("bob", Constants.USER_SEX_MAN);
        Manager eve = other("eve", Constants.USER_SEX_WOMAN);
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        send(eve, "Coucou");
        manager().sendMessage("Salut", null, false, me().getPersistentId(), bob.getUser().getVolatileId());
        // Only bob is expected: eve's conversation, where only she wrote, must not appear in item
        // 4.
        assertEquals(Arrays.asList(nick(bob)), openList(menu, 4, nick(bob)));
        assertTrue(currentFragment(menu) instanceof DialogFragment);
        assertTapOpensTheChat(menu, nick(bob));
    }

    /** A tap on the first row opens the pager in chat mode on that row's user. */
    private static void assertTapOpensTheChat(MenuActivity menu, String pseudo) {
        click(row(menu, 0));
        waitUntil("the chat", () -> currentFragment(menu) instanceof ChatPagerFragment);
        ChatPagerFragment pager = (ChatPagerFragment) currentFragment(menu);
        assertEquals(Constants.DISPLAY_MODE_CHAT, pager.getArguments().getString(Constants.BUNDLE_DATA_MODE_DISPLAY));
        assertEquals(pseudo, SearchJobTest.pageLogin(pager));
    }

    private static Manager other(String prefix, int sex) {
        // Every other account gets the same fixed birth year, country and place values.
        return SearchJobTest.liveUser(prefix, sex, 1990, "FRA", "75", SearchJobTest.PARIS);
    }

    private static String nick(Manager other) {
        // Pseudos are compared in lower case against the rows.
        return other.getUser().getNickname().toLowerCase();
    }

    /** The other account writes to me, as from its own device. */
    private static void send(Manager from, String text) {
        from.sendMessage(text, null, false, from.getUser().getPersistentId(), me().getVolatileId());
    }

    /** Opens that drawer item and waits, refreshing the messages, until the list shows that pseudo. */
    private static List<String> openList(MenuActivity menu, int item, String pseudo) {
        menu.selectItem(item);
        waitUntil("the list", () -> {
            // Each poll forces the new-message thread to run, so messages sent after the list
            // opened get fetched.
            menu.forceUpdateNewMsgThread();
            settle(100);
            return rows(menu).contains(pseudo);
        });
        return rows(menu);
    }

    private static List<String> rows(MenuActivity menu) {
        List<String> rows = SearchJobTest.pseudos(list(menu));
        // Null entries from SearchJobTest.pseudos are dropped, so equality checks compare only
        // named rows.
        rows.removeIf(java.util.Objects::isNull);
        return rows;
    }

    private static RecyclerView list(MenuActivity menu) {
        // A MessageFragment is read through recyclerViewMessage, and any other fragment, such as
        // the DialogFragment of item 4, through recyclerViewDialog.
        return currentFragment(menu).getView().findViewById(
                currentFragment(menu) instanceof MessageFragment ? R.id.recyclerViewMessage : R.id.recyclerViewDialog);
    }

    private static View row(MenuActivity menu, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, which
        // is why callers wait for the row first.
        return list(menu).findViewHolderForAdapterPosition(position).itemView;
    }

    /** My dialogs as the server gives them back (null when it does not answer). */
    @SuppressWarnings("unchecked")
    private static List<Dialog> serverDialogs() {
        Object result = manager().getNewMessages();
        List<Dialog> dialogs = result instanceof Success ? ((Success<ArrayList<Dialog>>) result).getData() : null;
        // A Success with no data counts as an empty list, for example once every dialog is
        // deleted; any other result stays null.
        return dialogs == null && result instanceof Success ? new ArrayList<>() : dialogs;
    }
}
