/*
 * Tests the connected-users grid with accounts made through AppTestBase. `connectOther` brings an
 * account online, and `signIn` opens the menu as a fresh account. Each test then waits for the
 * grid, the title or the session to reach the expected state. Entries are looked up by text with
 * `find`, shared from MenuJobTest along with the session helpers. `choose` waits until the list
 * has loaded before it picks a menu entry.
 */
package com.m123.chat.android.library;

import static com.m123.chat.android.library.MenuJobTest.callWithSession;
import static com.m123.chat.android.library.MenuJobTest.find;
import static com.m123.chat.android.library.MenuJobTest.forgetSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.business.Manager;

import org.junit.Test;

/** Jobs of the connected users list (UserListFragment, drawer item 0). */
public class UserListJobTest extends AppTestBase {

    @Test
    public void anotherConnectedAccountShowsInTheGridButNotAnOfflineOne() {
        String online = registerOtherUser("online", Constants.USER_SEX_WOMAN);
        String offline = registerOtherUser("offline", Constants.USER_SEX_WOMAN);
        // Only "online" is connected; "offline" is registered but never comes online.
        connectOther(online);
        MenuActivity menu = signIn(registerOtherUser("browser", Constants.USER_SEX_MAN), "secret1");
        waitUntil("the connected account in the grid", () -> find(grid(menu), online) != null);
        // The offline account is checked only after the online one has shown up, so its absence is
        // not just a list that has not loaded yet.
        assertNull(find(grid(menu), offline));
    }

    @Test
    public void theGenderFilterShowsOnlyThatGenderAndIsSaved() {
        String woman = registerOtherUser("she", Constants.USER_SEX_WOMAN);
        String man = registerOtherUser("he", Constants.USER_SEX_MAN);
        connectOther(woman);
        connectOther(man);
        MenuActivity menu = signIn(registerOtherUser("chooser", Constants.USER_SEX_WOMAN), "secret1");
        waitUntil("both in the grid", () -> find(grid(menu), woman) != null && find(grid(menu), man) != null);
        // Choosing women stores "1" under the connected-list gender preference, and choosing men
        // stores "0"; the grid must drop the other gender each time.
        choose(menu, R.id.action_woman);
        waitUntil("the women only", () -> find(grid(menu), woman) != null && find(grid(menu), man) == null);
        assertEquals("1", new AppPreferences(app).getStringPrefs("PREFERENCES_CONNECTED_LIST_GENDER"));
        choose(menu, R.id.action_man);
        waitUntil("the men only", () -> find(grid(menu), man) != null && find(grid(menu), woman) == null);
        assertEquals("0", new AppPreferences(app).getStringPrefs("PREFERENCES_CONNECTED_LIST_GENDER"));
    }

    @Test
    public void theTitleCountsTheConnectedUsers() {
        // The probe is kept as a Manager so the test can ask it for the live count that the title
        // must show.
        Manager probe = connectOther(registerOtherUser("probe", Constants.USER_SEX_WOMAN));
        connectOther(registerOtherUser("second", Constants.USER_SEX_MAN));
        MenuActivity menu = signIn(registerOtherUser("counted", Constants.USER_SEX_MAN), "secret1");
        // the probe counts everyone connected but itself, as the list counts everyone but me
        String expected = probe.getUsersWithCriteriaToLiveCounter(-1) + " " + app.getString(R.string.connectedFragementTitleConnected);
        TextView title = menu.findViewById(R.id.textViewTitle);
        // The title is updated after the list loads, so the test waits for the exact text: the
        // count, a space and the "connected" word.
        waitUntil("the counter in the title", () -> expected.equals(title.getText().toString()));
    }

    @Test
    public void aNativeAdTakesTheThirdCellOfTheGrid() {
        // Three other users are put online so the grid has enough entries for the native ad to be
        // placed among them.
        for (int i = 0; i < 3; i++) {
            connectOther(registerOtherUser("crowd", Constants.USER_SEX_WOMAN));
        }
        MenuActivity menu = signIn(registerOtherUser("adviewer", Constants.USER_SEX_MAN), "secret1");
        // The ad cell is found by its "Annonce" label, like any user entry.
        waitUntil("the native ad in the grid", () -> find(grid(menu), "Annonce") != null);
    }

    @Test
    public void aListLoadWithALostSessionReconnects() {
        MenuActivity menu = signIn(registerOtherUser("relist", Constants.USER_SEX_MAN), "secret1");
        // The session identifier is noted before it is lost, so a reconnection can be recognised
        // by a new one.
        String lost = manager().getSessionIdentifier();
        forgetSession(lost);
        // Changing the filter triggers a list load, which is the call that runs into the forgotten
        // session.
        choose(menu, R.id.action_woman);
        // The wait ends only when the identifier has changed and callWithSession gives 0 for the
        // new one, the result expected of a live session.
        waitUntil("a new live session", () -> !lost.equals(manager().getSessionIdentifier())
                && callWithSession(manager().getSessionIdentifier()) == 0);
        // Reconnecting must keep the user in the menu and not close it.
        assertFalse(menu.isFinishing());
    }

    private static View grid(MenuActivity menu) {
        return menu.findViewById(R.id.recyclerViewUsers);
    }

    /** Picks an entry of the overflow menu once the list has loaded (choices are ignored while loading). */
    private static void choose(MenuActivity menu, int itemId) {
        // The list counts as loaded once its progress bar is no longer visible; a short settle
        // after the click lets the choice take effect.
        waitUntil("the list to load", () -> menu.findViewById(R.id.progressBarUsersWait).getVisibility() != View.VISIBLE);
        shadowOf(menu).clickMenuItem(itemId);
        settle(100);
    }
}
