/*
 * Drives MenuActivity through the map and contacts screens, as a user would, against live accounts
 * made on the test server. Each test signs in a fresh account, opens a drawer item by position,
 * and polls with waitUntil until the screen reaches the awaited state. It then checks both the
 * views and what the app's Manager reads back from the server. Helpers open a user's profile from
 * the users grid, find a map marker by position, count and swipe contact rows, and read text
 * views. Positions 5 and 6 select the map and the contacts tab, in the drawer order MenuJobTest
 * checks.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatPagerFragment;
import com.m123.chat.android.library.fragment.CustomMapFragment;
import com.m123.chat.android.library.fragment.UserListFragment;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Jobs of the map and the contacts. */
public class MapAndContactsJobTest extends AppTestBase {

    /**
     * Latitude then longitude, the order markerAt compares them in.
     */
    private static final double[] DAKAR = {14.69, -17.44};

    /** A user with coordinates gets a marker; its popup shows the user and opens the profile. */
    @Test
    public void markerPopupOfANearbyUserOpensTheProfile() {
        // sam is made live in Senegal at the Dakar position, so the map has a marker there to
        // find.
        String sam = SearchJobTest.liveUser("sam", Constants.USER_SEX_MAN, 1990, "SEN", null, DAKAR).getUser().getNickname();
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        menu.selectItem(5);
        waitUntil("the map", () -> currentFragment(menu) instanceof CustomMapFragment);
        // A one-slot array lets the getMapAsync callback hand the map back out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        // The inner map fragment only exists once the map screen is built, so it is awaited before
        // getMapAsync.
        waitUntil("the map to be ready", () -> currentFragment(menu).getChildFragmentManager().findFragmentById(R.id.map) != null);
        ((SupportMapFragment) currentFragment(menu).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil("the marker of Dakar", () -> map[0] != null && markerAt(map[0], DAKAR) != null);

        assertTrue(map[0].clickMarkerForTest(markerAt(map[0], DAKAR)));
        settle(50);
        // The marker popup is the most recently added window, so the last view of the window
        // manager is taken.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(menu.getSystemService(Context.WINDOW_SERVICE))).getViews();
        TextView nickname = windows.get(windows.size() - 1).findViewById(R.id.textViewNickname);
        // The nickname is compared without case, here and in the other checks of this file.
        assertTrue(nickname.getText().toString().equalsIgnoreCase(sam));
        View popup = nickname;
        // Walks up from the nickname to the first ancestor with a click listener, the view the
        // popup's tap is bound to.
        while (!popup.hasOnClickListeners()) {
            popup = (View) popup.getParent();
        }
        click(popup);
        waitUntil("the profile", () -> currentFragment(menu) instanceof ChatPagerFragment);
        // The profile page gives its login in lower case, so the nickname is lowered to match.
        assertEquals(sam.toLowerCase(), SearchJobTest.pageLogin((ChatPagerFragment) currentFragment(menu)));
    }

    /** A buddy added in the chat shows in the buddies tab; deleting it there removes it, on the server too. */
    @Test
    public void buddyAddedInTheChatIsListedAndDeletedInTheBuddiesTab() {
        String bob = SearchJobTest.liveUser("bob");
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        View page = openProfile(menu, bob);
        // The buddy button's text switching to the remove label shows that the add went through.
        click(page.findViewById(R.id.buttonBuddy));
        waitUntil("the buddy", () -> app.getString(R.string.chatBuddyRemove).equals(text(page, R.id.buttonBuddy)));

        menu.selectItem(6);
        // contactRows gives 0 until the list and its adapter exist, so polling can start before
        // the tab is built.
        waitUntil("the buddies tab", () -> contactRows(menu) > 0);
        assertTrue(text(menu.findViewById(R.id.listViewContact), R.id.textViewLogin).equalsIgnoreCase(bob));
        // The swipe shows the row's delete button, which the next click presses.
        swipeFirstRow(menu.findViewById(R.id.listViewContact));
        click(menu.findViewById(R.id.buttonDelete));
        waitUntil("the empty tab", () -> menu.findViewById(R.id.textViewNoContact).isShown());
        assertEquals(app.getString(R.string.contactNoBuddy), text(menu.findViewById(android.R.id.tabcontent), R.id.textViewNoContact));
        // getContacts gives null once the server has no buddy left for this account.
        waitUntil("the server to forget it", () -> manager().getContacts(Constants.TYPE_CONTACT_BUDDY, "FRA") == null);
    }

    /** Blocking a buddy in the chat takes it out of the buddies and into the blacklist. */
    @Test
    public void blockingABuddyMovesItToTheBlacklist() {
        String bob = SearchJobTest.liveUser("bob");
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        View page = openProfile(menu, bob);
        click(page.findViewById(R.id.buttonBuddy));
        waitUntil("the buddy", () -> app.getString(R.string.chatBuddyRemove).equals(text(page, R.id.buttonBuddy)));
        click(page.findViewById(R.id.buttonBlock));
        waitUntil("the block", () -> app.getString(R.string.chatBlockRemove).equals(text(page, R.id.buttonBlock)));
        // Blocking also drops the buddy, so the buddy button goes back to its add label.
        assertEquals(app.getString(R.string.chatBuddyAdd), text(page, R.id.buttonBuddy));

        menu.selectItem(6);
        // With no buddy left, the tab shows its empty text. The blocked list is then read from the
        // server.
        waitUntil("the buddies tab", () -> menu.findViewById(R.id.textViewNoContact) != null && menu.findViewById(R.id.textViewNoContact).isShown());
        List<User> blocked = manager().getContacts(Constants.TYPE_CONTACT_BLOCKED, "FRA");
        assertEquals(1, blocked.size());
        assertTrue(blocked.get(0).getNickname().equalsIgnoreCase(bob));
    }

    /** Who added me as buddy since my last visit shows as a new follower, and the tab opens on them. */
    @Test
    public void accountThatAddedMeShowsAsNewFollower() {
        Manager bob = SearchJobTest.liveUser("bob", Constants.USER_SEX_MAN, 1990, "FRA", "75", SearchJobTest.PARIS);
        String me = registerOtherUser("me", Constants.USER_SEX_WOMAN);
        // A second device signed in as me gives bob my User object before the app itself signs in,
        // so the add happens before this visit.
        Manager mine = loggedInDevice(me);
        bob.addContact(Constants.TYPE_CONTACT_BUDDY, mine.getUser());
        MenuActivity menu = signIn(me, "secret1");

        menu.selectItem(6);
        waitUntil("the followers", () -> menu.findViewById(R.id.listViewNewFollowers) != null
                && ((ListView) menu.findViewById(R.id.listViewNewFollowers)).getCount() == 1);
        // The header uses the plural resource with a quantity of 1.
        assertEquals(app.getResources().getQuantityString(R.plurals.newFollower_plurals, 1, 1), text(menu.findViewById(R.id.linearLayoutNewFollowers), R.id.textViewNewFollowers));
        ListView followers = menu.findViewById(R.id.listViewNewFollowers);
        // The list is measured and laid out so its rows exist as children before their text is
        // read.
        followers.measure(0, 0);
        followers.layout(0, 0, 480, 2000);
        assertTrue(text(followers, R.id.textViewLogin).equalsIgnoreCase(bob.getUser().getNickname()));
        // Opening the tab resets the new-follower count to 0.
        assertEquals(0, manager().getNbNewFollowers());
    }

    private static Marker markerAt(GoogleMap map, double[] position) {
        for (Marker marker : map.getMarkersForTest()) {
            // A marker matches when both coordinates are within 1e-6 degrees of the position. No
            // match gives null, which keeps the wait above polling.
            if (Math.abs(marker.getPosition().latitude - position[0]) < 1e-6 && Math.abs(marker.getPosition().longitude - position[1]) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /** Taps that user in the users grid and gives the profile page on screen. */
    private static View openProfile(MenuActivity menu, String pseudo) {
        // The grid is only searched once the user list fragment has a view.
        waitUntil("the users list", () -> currentFragment(menu) instanceof UserListFragment && currentFragment(menu).getView() != null);
        RecyclerView grid = currentFragment(menu).getView().findViewById(R.id.recyclerViewUsers);
        View loading = currentFragment(menu).getView().findViewById(R.id.progressBarUsersWait);
        // The spinner must also be hidden, so the click does not land in a grid that is still
        // reloading.
        waitUntil("the user in the grid", () -> SearchJobTest.pseudos(grid).contains(pseudo) && !loading.isShown());
        // The adapter position is the pseudo's index in the grid's pseudo list.
        click(grid.findViewHolderForAdapterPosition(SearchJobTest.pseudos(grid).indexOf(pseudo)).itemView);
        waitUntil("the profile", () -> currentFragment(menu) instanceof ChatPagerFragment);
        settle(50);
        return SearchJobTest.page((ChatPagerFragment) currentFragment(menu));
    }

    private static int contactRows(MenuActivity menu) {
        ListView list = menu.findViewById(R.id.listViewContact);
        // A missing list or adapter counts as no rows.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** A horizontal swipe on the first row, as a finger does. */
    private static void swipeFirstRow(ListView list) {
        // An exact 480x2000 size lays out the first row so it has a top and a height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // The touch runs along the vertical middle of the first row.
        float y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
        // Down at x 420 and up at x 100, 10 ms apart each step: a leftward drag of 320 pixels.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 420, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, y, 0));
        settle(50);
        // Laid out again after the swipe, so the views it changed get positions before they are
        // clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private static String text(View parent, int id) {
        // Assumes the id exists under parent and is a TextView. Otherwise the call throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
