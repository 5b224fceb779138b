package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.VipEntranceActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/**
 * Base of the job tests: the app runs under Robolectric (its host here) against the server
 * replacement, started in-process at the address of the HTTP_SERVER_URL setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One server serves every test of the run: it is started on first use and never stopped, so
     * accounts made by earlier tests stay on it.
     */
    protected static ChatServer server;
    /**
     * The seed changes between runs and the counter makes each pseudo unique within a run; a
     * prefix plus these few digits stays within the 15-character limit for the short prefixes used
     * here.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() % 90000));

    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        if (server == null) {
            // The port must match the address in the HTTP_SERVER_URL setting, or the app cannot
            // reach this server.
            server = ChatServer.start(8123);
        }
        app = RuntimeEnvironment.getApplication();
        // Granted up front so that location and voice features run without a permission prompt,
        // which nothing here could answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        paris.setTime(System.currentTimeMillis());
        // Every test starts with a GPS fix in Paris, so that screens waiting for a position get
        // one.
        shadowOf(lm).simulateLocation(paris);
    }

    protected static Manager manager() {
        return ChatApplication.getInstance().getManager();
    }

    /** A fresh pseudo accepted by the sign-up rules (3 to 15 letters or digits). */
    protected static String newPseudo(String prefix) {
        return prefix + NEXT.incrementAndGet();
    }

    /** Idles the main looper until the condition holds, while background work answers. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Fails after 20 seconds. The main looper is idled before each check, so that results
        // posted back from background threads are delivered before the condition reads them.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Like waitUntil, but with no condition: it runs the main looper for the given time, so that
     * late replies can land before the caller looks.
     */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A string of HTML markup shows as its text, with no tag, in the given style. */
    protected static void assertShowsMarkup(TextView view, int markupId, Class<?> style) {
        CharSequence text = view.getText();
        // Compares plain text, with tags stripped from the resource, so only the words have to
        // match here; the span check then proves the style was applied.
        assertEquals(Html.fromHtml(app().getString(markupId)).toString(), text.toString());
        assertTrue(text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), style).length > 0);
    }

    protected static void click(View view) {
        assertNotNull(view);
        view.performClick();
        // Runs what the click posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T followStartedActivity(Activity from, Class<T> type) {
        // Peeking leaves the intent in the queue, so the wait holds until an intent for this class
        // comes next. Robolectric never launches a started activity on its own.
        waitUntil(type.getSimpleName() + " to be started", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && type.getName().equals(next.getComponent().getClassName());
        });
        // Only now is the intent taken from the queue, and setup() takes the activity through
        // create, start and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /**
     * Creates an account on the server as another device would, through a second Manager, and
     * returns its pseudo; its password is "secret1".
     */
    protected static String registerOtherUser(String prefix, int sex) {
        String pseudo = newPseudo(prefix);
        // A separate Manager leaves the app's own Manager and session untouched. The searched sex
        // is always the opposite of the account's sex.
        int code = new Manager(app().getString(R.string.HTTP_CONFIGURATION_ID))
                .createProfile(pseudo, "secret1", pseudo + "@example.org", sex,
                        new java.util.GregorianCalendar(1990, 4, 12).getTime(), "FRA", "75", false,
                        sex == Constants.USER_SEX_MAN ? Constants.DATING_INFORMATIONS_SEX_WOMAN
                                : Constants.DATING_INFORMATIONS_SEX_MAN, 1, 1, false).getErrorCode();
        // A non-zero code is the server's refusal, reported with the pseudo so the failing account
        // can be found.
        if (code != 0) {
            fail("could not register " + pseudo + ": " + code);
        }
        return pseudo;
    }

    /** Another device: a second Manager, logged in to the account with its password "secret1". */
    protected static Manager loggedInDevice(String pseudo) {
        Manager other = new Manager(app().getString(R.string.HTTP_CONFIGURATION_ID));
        assertEquals(0, other.login(pseudo, "secret1", "FRA"));
        return other;
    }

    /** Another device: the account signed in and connected to the live, with no position. */
    protected static Manager connectOther(String pseudo) {
        Manager other = loggedInDevice(pseudo);
        // Null coordinates connect the account without a position.
        assertEquals(0, other.connectToLive(null, null));
        return other;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the launcher and waits for its start checks to enable the buttons. */
    protected static MainActivity openHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The connection button stays disabled until the launcher's start checks finish, so a
        // click before then would do nothing.
        waitUntil("the start checks", () -> main.findViewById(R.id.buttonMainConnection).isEnabled());
        return main;
    }

    /** Opens the sign-in form from the launcher's connection button, with auto-login off. */
    protected VipEntranceActivity loginForm() {
        // Turned off so that the launcher shows the form rather than signing in on its own with
        // saved credentials.
        new AppPreferences(app).setBooleanPrefs("PREFERENCES_AUTO_LOGIN", false);
        MainActivity main = openHome();
        click(main.findViewById(R.id.buttonMainConnection));
        return followStartedActivity(main, VipEntranceActivity.class);
    }

    /** Saves the credentials a later start signs in with, auto-login on. */
    protected void saveCredentials(String pseudo, String password) {
        AppPreferences preferences = new AppPreferences(app);
        preferences.setStringPrefs("PREFERENCES_LOGIN", pseudo);
        preferences.setStringPrefs("PREFERENCES_PASSWORD", password);
        preferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
    }

    /** Signs in with pseudo and password from the launcher, as a user does, and returns the menu. */
    protected MenuActivity signIn(String pseudo, String password) {
        VipEntranceActivity vip = loginForm();
        type(vip, R.id.pseudoVipEditText, pseudo);
        type(vip, R.id.passwordAccountEditText, password);
        click(vip.findViewById(R.id.validateVipButton));
        MenuActivity menu = followStartedActivity(vip, MenuActivity.class);
        // Sign-in counts as finished only when the menu has put a fragment in its content frame.
        waitUntil("the user list", () -> currentFragment(menu) != null);
        return menu;
    }

    protected static Fragment currentFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static User me() {
        return manager().getUser();
    }

    /** The closed activities and their fragments stay reachable: late replies find them through weak handlers. */
    private static final java.util.List<Object> CLOSED = new java.util.ArrayList<>();

    /**
     * Ends the activities that the test left open, as leaving the app does, so that their threads,
     * timers and message polls (which use the current Manager) stop before the next test starts.
     */
    @After
    public void closeActivities() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Each activity gets only the steps its stage still lacks, in lifecycle order: pause, then
        // stop, then destroy.
        for (Stage stage : Stage.values()) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (stage == Stage.RESUMED) {
                    instrumentation.callActivityOnPause(activity);
                }
                if (stage == Stage.STARTED || stage == Stage.RESUMED || stage == Stage.PAUSED) {
                    instrumentation.callActivityOnStop(activity);
                }
                // Activities never created, or already destroyed, are skipped.
                if (stage != Stage.PRE_ON_CREATE && stage != Stage.DESTROYED) {
                    // Strong references are kept here so that weak handlers answering after the
                    // test still find their activity.
                    CLOSED.add(activity);
                    if (activity instanceof FragmentActivity) {
                        keep(((FragmentActivity) activity).getSupportFragmentManager());
                    }
                    instrumentation.callActivityOnDestroy(activity);
                }
            }
        }
        // Runs the work posted during the teardown before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Recurses into child fragment managers, so that nested fragments such as pager pages are kept
     * too.
     */
    private static void keep(androidx.fragment.app.FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            CLOSED.add(fragment);
            keep(fragment.getChildFragmentManager());
        }
    }
}
