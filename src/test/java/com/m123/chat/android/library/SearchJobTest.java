/*
 * Runs the search screen end to end against the test server. Other accounts are created and
 * connected to the live, each through its own Manager; then a newly registered woman signs in,
 * opens the search from the drawer, sets criteria and launches it. launch taps the search button,
 * waits for the result fragment and for its progress bar to hide, then reads the grid through
 * pseudos, which gives one entry per adapter position. Each test types the prefix it gave to its
 * accounts, so only those accounts are expected to match. The country and department dialogs are
 * opened and confirmed by openDialog and okDialog, which wait on the fragment manager.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatFragment;
import com.m123.chat.android.library.fragment.ChatPagerFragment;
import com.m123.chat.android.library.fragment.ResultFragment;
import com.m123.chat.android.library.fragment.SearchFragment;
import com.m123.chat.android.library.widget.RangeSeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

/** Jobs of the search. */
public class SearchJobTest extends AppTestBase {

    /**
     * Latitude then longitude, the order in which liveUser passes them to connectToLive; it is
     * package-visible so other tests can reuse it.
     */
    static final double[] PARIS = {48.85, 2.35};
    /**
     * Far enough from PARIS to fall outside the 100 distance limit that the age and distance test
     * sets.
     */
    private static final double[] MARSEILLE = {43.30, 5.37};

    /** A tap in a users grid, past its ad, opens that user's profile; paging shows the next user. */
    @Test
    public void tapInTheResultGridOpensThatProfileAndPagingShowsTheNext() {
        // Four matching users fill positions 0, 1, 3 and 4, with the ad at position 2, so the test
        // can page from the user at 3 to the one at 4.
        for (int i = 0; i < 4; i++) {
            liveUser("tapx");
        }
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        View search = openSearch(menu);
        type(menu, R.id.pseudoSearchEditText, "tapx");
        List<String> shown = launch(menu, search);
        // Position 2 is an ad slot, so pseudos gives null for it.
        assertNull(shown.get(2));
        RecyclerView grid = currentFragment(menu).getView().findViewById(R.id.recyclerViewResult);
        // Tapping position 3, the third user since the ad comes before it, must open the pager in
        // profile mode on that same user.
        click(grid.findViewHolderForAdapterPosition(3).itemView);

        waitUntil("the pager", () -> currentFragment(menu) instanceof ChatPagerFragment);
        ChatPagerFragment pager = (ChatPagerFragment) currentFragment(menu);
        assertEquals(Constants.DISPLAY_MODE_PROFILE, pager.getArguments().getString(Constants.BUNDLE_DATA_MODE_DISPLAY));
        assertEquals(shown.get(3), pageLogin(pager));
        ViewPager viewPager = pager.getView().findViewById(R.id.pager);
        // Moves to the next page without animation; settle lets the new page resume so that page()
        // can find it.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
        settle(100);
        assertEquals(shown.get(4), pageLogin(pager));
    }

    /** The age and distance seek bars give the ranges that the search sends. */
    @Test
    public void searchSendsTheAgeAndDistanceRangesOfTheSeekBars() {
        // Only this user passes both filters: the one born in 1970 is past the age range of 25 to
        // 40, and the one in Marseille is beyond the distance limit of 100.
        String near = liveUser("agex", 1995, "FRA", "75", PARIS);
        liveUser("agex", 1970, "FRA", "75", PARIS);
        liveUser("agex", 1995, "FRA", "13", MARSEILLE);
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        View search = openSearch(menu);
        RangeSeekBar<Integer> age = search.findViewById(R.id.seekBarAge);
        // The range is set on the bar directly, and the search is expected to read it when
        // launched.
        age.setSelectedMinValue(25);
        age.setSelectedMaxValue(40);
        // Ticking the distance box shows the distance bar, which is hidden until then.
        click(search.findViewById(R.id.distanceSearchCheckBox));
        assertTrue(search.findViewById(R.id.seekBarDistance).isShown());
        ((RangeSeekBar<Integer>) search.findViewById(R.id.seekBarDistance)).setSelectedMaxValue(100);
        type(menu, R.id.pseudoSearchEditText, "agex");
        assertEquals(Arrays.asList(near), launch(menu, search));
    }

    /** The chosen country is shown and searched; changing it drops the departments. */
    @Test
    public void chosenCountryIsSearched() {
        // The only account outside France, so it alone should match once Belgium is chosen.
        String belgian = liveUser("ctyx", 1990, "BEL", "1", PARIS);
        liveUser("ctyx", 1990, "FRA", "75", PARIS);
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        View search = openSearch(menu);
        click(search.findViewById(R.id.countryAndDptSearchCheckBox));
        // A department is picked first so the test can check that changing the country drops it
        // again, which shows as the badge hiding.
        ViewGroup departments = openDialog(menu, search, R.id.tableRowSearchDepartment, R.id.linearLayoutDepartmentContent);
        click(departments.getChildAt(0));
        okDialog(menu, departments);
        assertTrue(search.findViewById(R.id.textViewDepartmentBadge).isShown());

        ListView countries = openDialog(menu, search, R.id.tableRowSearchCountry, R.id.listViewCountries);
        // The country is found by its label, because the test doesn't fix its position in the
        // list.
        int belgium = Arrays.asList(labels(countries)).indexOf("Belgique");
        // Passes the child view at that index, its position and its id, as a tap on the row would.
        countries.performItemClick(countries.getChildAt(belgium), belgium, belgium);
        okDialog(menu, countries);
        assertEquals("Belgique", ((TextView) search.findViewById(R.id.textViewCountry)).getText().toString());
        assertFalse(search.findViewById(R.id.textViewDepartmentBadge).isShown());
        type(menu, R.id.pseudoSearchEditText, "ctyx");
        assertEquals(Arrays.asList(belgian), launch(menu, search));
    }

    /** Up to six departments are chosen, a seventh is refused; the search sends them. */
    @Test
    public void upToSixDepartmentsAreChosenAndSearched() {
        // The only account in department 01, which is expected to be among the six entries ticked
        // below.
        String ain = liveUser("dptx", 1990, "FRA", "01", PARIS);
        liveUser("dptx", 1990, "FRA", "75", PARIS);
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        View search = openSearch(menu);
        click(search.findViewById(R.id.countryAndDptSearchCheckBox));
        ViewGroup departments = openDialog(menu, search, R.id.tableRowSearchDepartment, R.id.linearLayoutDepartmentContent);
        // Seven taps in list order: the first six are ticked, and the seventh is refused with a
        // toast and stays unticked.
        for (int i = 0; i < 7; i++) {
            click(departments.getChildAt(i));
        }
        assertEquals(app.getString(R.string.departmentSelect), ShadowToast.getTextOfLatestToast());
        assertFalse(((android.widget.CheckBox) departments.getChildAt(6)).isChecked());
        okDialog(menu, departments);
        assertEquals("6", ((TextView) search.findViewById(R.id.textViewDepartmentBadge)).getText().toString());
        // Choosing departments leaves France as the country shown.
        assertEquals("France", ((TextView) search.findViewById(R.id.textViewCountry)).getText().toString());
        type(menu, R.id.pseudoSearchEditText, "dptx");
        assertEquals(Arrays.asList(ain), launch(menu, search));
    }

    /** A country without departments says so and closes the dialog. */
    @Test
    public void countryWithoutDepartmentsClosesTheDialog() {
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        View search = openSearch(menu);
        click(search.findViewById(R.id.countryAndDptSearchCheckBox));
        ListView countries = openDialog(menu, search, R.id.tableRowSearchCountry, R.id.listViewCountries);
        // Monaco is chosen because its department list is expected to be empty.
        int monaco = Arrays.asList(labels(countries)).indexOf("Monaco");
        countries.performItemClick(countries.getChildAt(monaco), monaco, monaco);
        okDialog(menu, countries);
        // Tapping the department row then gives a toast and closes the dialog; both are awaited
        // because they happen after the list is loaded.
        click(search.findViewById(R.id.tableRowSearchDepartment));
        waitUntil("the empty list toast", () -> app.getString(R.string.departmentListEmpty).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the dialog to close", () -> menu.getSupportFragmentManager().findFragmentByTag("fragment_search_department") == null);
    }

    /** A search that matches nobody says so, and its button goes back to the criteria. */
    @Test
    public void searchWithoutMatchShowsNoResultAndLeadsBackToTheCriteria() {
        MenuActivity menu = signIn(registerOtherUser("me", Constants.USER_SEX_WOMAN), "secret1");
        View search = openSearch(menu);
        type(menu, R.id.pseudoSearchEditText, "nobodyhere");
        // With no match every entry reads null; an adapter with no items gives an empty list,
        // which also passes.
        assertTrue(launch(menu, search).stream().allMatch(Objects::isNull));
        View results = currentFragment(menu).getView();
        assertTrue(results.findViewById(R.id.textViewResultNoResult).isShown());
        // The button leads back to the criteria screen.
        click(results.findViewById(R.id.buttonResultModifySearch));
        waitUntil("the criteria", () -> currentFragment(menu) instanceof SearchFragment);
    }

    /** Creates a man born in 1990 in Paris, connected to the live from there; gives his pseudo. */
    static String liveUser(String prefix) {
        // A man born in 1990 in France, department 75, connected from PARIS.
        return liveUser(prefix, Constants.USER_SEX_MAN, 1990, "FRA", "75", PARIS).getUser().getNickname();
    }

    private static String liveUser(String prefix, int year, String country, String department, double[] position) {
        return liveUser(prefix, Constants.USER_SEX_MAN, year, country, department, position).getUser().getNickname();
    }

    /** Creates an account born that year, living there, connected to the live from that position, as another device. */
    static Manager liveUser(String prefix, int sex, int year, String country, String department, double[] position) {
        // The search later types this prefix to find the account.
        String pseudo = newPseudo(prefix);
        // A separate Manager acts as another device, so this account's session is apart from the
        // signed-in app's.
        Manager other = new Manager(app().getString(R.string.HTTP_CONFIGURATION_ID));
        // Month 4 is May, since GregorianCalendar counts months from 0; creation must answer error
        // code 0.
        assertEquals(0, other.createProfile(pseudo, "secret1", pseudo + "@example.org", sex,
                new GregorianCalendar(year, 4, 12).getTime(), country, department, false, 3, 1, 1, false).getErrorCode());
        // Login and live connection must each return 0; the position is sent as decimal strings,
        // latitude first.
        assertEquals(0, other.login(pseudo, "secret1", "FRA"));
        assertEquals(0, other.connectToLive(Double.toString(position[0]), Double.toString(position[1])));
        return other;
    }

    private static View openSearch(MenuActivity menu) {
        // Item 2 of the drawer is the search; the wait also requires the view, since fields are
        // read from it right after.
        menu.selectItem(2);
        waitUntil("the search screen", () -> currentFragment(menu) instanceof SearchFragment && currentFragment(menu).getView() != null);
        return currentFragment(menu).getView();
    }

    /** Taps the search button and gives the pseudos of the result grid (null for an ad). */
    private static List<String> launch(MenuActivity menu, View search) {
        click(search.findViewById(R.id.searchButton));
        // The progress bar hiding marks the results as loaded; settle then lets the grid bind its
        // rows.
        waitUntil("the results", () -> currentFragment(menu) instanceof ResultFragment && currentFragment(menu).getView() != null
                && !currentFragment(menu).getView().findViewById(R.id.progressBarResultWait).isShown());
        settle(100);
        return pseudos(currentFragment(menu).getView().findViewById(R.id.recyclerViewResult));
    }

    /** The pseudos that the grid shows, by adapter position (null for an ad or an empty slot). */
    static List<String> pseudos(RecyclerView grid) {
        // lays every row out, as a screen tall enough would
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        // The layout matches the measured size of 480 by 40000, so every row gets a holder and
        // findViewHolderForAdapterPosition doesn't return null for rows that a real screen would
        // leave off.
        grid.layout(0, 0, 480, 40000);
        List<String> pseudos = new ArrayList<>();
        // A null adapter gives an empty list.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            // A position with no holder, or with no login field, gives null.
            TextView login = holder == null ? null : holder.itemView.findViewById(R.id.textViewLogin);
            // A hidden login also gives null; the text is lowercased, as in pageLogin, so that
            // both read alike.
            pseudos.add(login != null && login.isShown() ? login.getText().toString().toLowerCase() : null);
        }
        return pseudos;
    }

    /** Taps the row, waits for its dialog to be loaded and gives the dialog's view of that id. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T openDialog(MenuActivity menu, View search, int row, int id) {
        click(search.findViewById(row));
        // Any row other than the country row is taken to open the department dialog.
        String tag = row == R.id.tableRowSearchCountry ? "fragment_search_country" : "fragment_search_department";
        waitUntil("the dialog", () -> {
            Fragment dialog = menu.getSupportFragmentManager().findFragmentByTag(tag);
            // The OK button being enabled marks the dialog's content as loaded.
            return dialog != null && dialog.getView() != null && dialog.getView().findViewById(R.id.buttonOk).isEnabled();
        });
        View view = menu.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
        // An unspecified measure and a 40000 tall layout create every child, so getChildAt works
        // for all entries, for example index 6 in the department test.
        view.measure(0, 0);
        view.layout(0, 0, 480, 40000);
        return (T) view;
    }

    private static void okDialog(MenuActivity menu, View inDialog) {
        // The OK button is looked up from the dialog's root view, because the view passed in is
        // only a child of it.
        click(inDialog.getRootView().findViewById(R.id.buttonOk));
        // Waits until no dialog fragment at all remains, not only the one closed here.
        waitUntil("the dialog to close", () -> menu.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof DialogFragment));
    }

    private static String[] labels(ListView list) {
        String[] labels = new String[list.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) {
            // Each adapter item is cast to String, so the list's adapter must hold strings.
            labels[i] = (String) list.getAdapter().getItem(i);
        }
        return labels;
    }

    /** The pseudo shown by the pager's page on screen. */
    static String pageLogin(ChatPagerFragment pager) {
        return ((TextView) page(pager).findViewById(R.id.textViewLogin)).getText().toString().toLowerCase();
    }

    /** The view of the pager's page on screen. */
    static View page(ChatPagerFragment pager) {
        // Among the pager's child fragments, the resumed ChatFragment that has a view is taken as
        // the page on screen; if there is none, an AssertionError is thrown.
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            if (page instanceof ChatFragment && page.isResumed() && page.getView() != null) {
                return page.getView();
            }
        }
        throw new AssertionError("no page on screen");
    }
}
