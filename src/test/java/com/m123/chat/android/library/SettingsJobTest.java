/*
 * Runs the settings, account, deletion and About screens end to end. Each test first registers and
 * signs in a new man through signInNewUser, reaches a screen from the drawer header or list, and
 * waits on the current fragment before acting. Results are checked in three places: the stored
 * AppPreferences, what a second Manager sees when it logs in under the same pseudo, and the test
 * server's failures and mails. The deletion and hotline dialogs are found by fragment tag and read
 * through requireView, so they must be showing before inDialog is called.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.AboutFragment;
import com.m123.chat.android.library.fragment.SettingsAccountFragment;
import com.m123.chat.android.library.fragment.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import chatserver.ChatServer;

/** Settings and About screens, reached from the drawer. */
public class SettingsJobTest extends AppTestBase {

    /**
     * Set by signInNewUser; every helper that uses menu or pseudo needs that call first.
     */
    private MenuActivity menu;
    private String pseudo;

    private void signInNewUser() {
        pseudo = registerOtherUser("set", Constants.USER_SEX_MAN);
        menu = signIn(pseudo, "secret1");
    }

    /** Opens a drawer item as a tap on the drawer list does. */
    private void openDrawerItem(int position, Class<?> screen) {
        ListView drawer = menu.findViewById(R.id.listViewLeftDrawer);
        // Only the position and id are given, with no row view, and the wait is named after the
        // screen class.
        drawer.performItemClick(null, position, position);
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(currentFragment(menu)));
    }

    private void openSettings() {
        // A tap on the drawer header opens the settings.
        click(menu.findViewById(R.id.headerLeftDrawerRelativeLayout));
        waitUntil("the settings", () -> currentFragment(menu) instanceof SettingsFragment);
    }

    private AppPreferences prefs() {
        return new AppPreferences(app);
    }

    /**
     * The login code comes back through a one-element array because the method returns the
     * Manager; the tests treat 0 as success.
     */
    private static Manager loginAs(String pseudo, String password, int[] code) {
        Manager other = new Manager(app().getString(R.string.HTTP_CONFIGURATION_ID));
        code[0] = other.login(pseudo, password, "FRA");
        return other;
    }

    private <T extends View> T inDialog(DialogFragment dialog, int id) {
        return dialog.requireView().findViewById(id);
    }

    @Test
    public void vibrationToggleIsStoredAndShownAgain() {
        signInNewUser();
        openSettings();
        ToggleButton vibrate = menu.findViewById(R.id.toggleButtonSettingsMyAlertVibrate);
        // Vibration starts off for a new account.
        assertFalse(vibrate.isChecked());
        click(vibrate);
        // The tap stores the value at once, before the screen is left.
        assertTrue(prefs().getBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR"));
        // Item 8 is About; leaving and reopening the settings rebuilds the toggle from the stored
        // value.
        openDrawerItem(8, AboutFragment.class);
        openSettings();
        assertTrue(((ToggleButton) menu.findViewById(R.id.toggleButtonSettingsMyAlertVibrate)).isChecked());
    }

    @Test
    public void notificationToggleDeletesThenFetchesTheToken() {
        signInNewUser();
        openSettings();
        ToggleButton notifications = menu.findViewById(R.id.toggleButtonSettingsMyAlertNotification);
        assertTrue(notifications.isChecked());
        // getResult is read without waiting, so the token task must already be complete here.
        String before = FirebaseMessaging.getInstance().getToken().getResult();
        click(notifications);
        assertFalse(prefs().getBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", true));
        click(notifications);
        assertTrue(prefs().getBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", false));
        // The token is fetched after notifications are turned back on, so the test waits until the
        // key holds a value.
        waitUntil("the stored token", () -> prefs().getStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID") != null);
        String stored = prefs().getStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), stored);
        // Turning notifications off deletes the old token, so the token fetched afterwards must
        // differ from it.
        assertNotEquals(before, stored);
    }

    private void openAccount() {
        signInNewUser();
        openSettings();
        click(menu.findViewById(R.id.textViewSettingsMyAccount));
        // Waits for the fragment, for the department spinner to be filled and for the update
        // button to be enabled, since the departments load after the screen opens.
        waitUntil("the departments", () -> currentFragment(menu) instanceof SettingsAccountFragment
                && ((Spinner) menu.findViewById(R.id.departmentUpdateAccountSpinner)).getCount() > 0
                && menu.findViewById(R.id.updateAccountButton).isEnabled());
    }

    private void pickBirthDate(int year, int month, int day) {
        click(menu.findViewById(R.id.birthDateUpdateAccountEditText));
        // The latest dialog is the date picker opened by the tap.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based, as in Calendar.
        picker.updateDate(year, month, day);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void accountEditIsSavedOnTheServer() {
        openAccount();
        click(menu.findViewById(R.id.genderWomanUpdateAccountCheckBox));
        pickBirthDate(1985, Calendar.MARCH, 3);
        Spinner departments = menu.findViewById(R.id.departmentUpdateAccountSpinner);
        // Selects department 13 by its identifier rather than its position; if several entries
        // match, the last one is selected.
        for (int i = 0; i < departments.getCount(); i++) {
            if ("13".equals(((Department) departments.getItemAtPosition(i)).getIdentifier())) {
                departments.setSelection(i);
            }
        }
        // Lets the spinner's selection take effect before saving.
        settle(100);
        type(menu, R.id.passwordUpdateAccountEditText, "newpass1");
        click(menu.findViewById(R.id.updateAccountButton));
        waitUntil("the settings again", () -> currentFragment(menu) instanceof SettingsFragment);
        // The new password is stored locally for later sign-ins.
        assertEquals("newpass1", prefs().getStringPrefs("PREFERENCES_PASSWORD"));

        int[] code = new int[1];
        // A fresh login with the new password shows that the server has it, and the checks then
        // read sex, department and birth date from the server's answer.
        Manager other = loginAs(pseudo, "newpass1", code);
        assertEquals(0, code[0]);
        assertEquals(Integer.valueOf(Constants.USER_SEX_WOMAN), other.getUser().getSex());
        assertEquals("13", other.getUser().getDepartment());
        Calendar birth = Calendar.getInstance();
        birth.setTime(other.getUser().getBirthDate());
        assertEquals(1985, birth.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, birth.get(Calendar.MONTH));
        assertEquals(3, birth.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void accountEditRefusesBadPasswordsAndMinors() {
        openAccount();
        TextView error = menu.findViewById(R.id.errorUpdateAccountTextView);
        View validate = menu.findViewById(R.id.updateAccountButton);
        // An empty password and then one with a symbol each give their own message, and no wait is
        // needed; the minor check below waits because its refusal comes from the server.
        type(menu, R.id.passwordUpdateAccountEditText, "");
        click(validate);
        assertEquals(app.getString(R.string.passwordEmpty), error.getText().toString());
        type(menu, R.id.passwordUpdateAccountEditText, "abc!");
        click(validate);
        assertEquals(app.getString(R.string.passwordError), error.getText().toString());

        type(menu, R.id.passwordUpdateAccountEditText, "secret1");
        Calendar minor = Calendar.getInstance();
        // A birth date ten years before the current year is refused, and the screen stays on the
        // account fragment.
        pickBirthDate(minor.get(Calendar.YEAR) - 10, Calendar.JANUARY, 1);
        click(validate);
        waitUntil("the server's answer", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.minorsNotAllowed), error.getText().toString());
        assertTrue(currentFragment(menu) instanceof SettingsAccountFragment);
    }

    @Test
    public void deletingTheAccountClosesTheAppAndTheServerRefusesTheLogin() {
        signInNewUser();
        openSettings();
        assertEquals(pseudo, prefs().getStringPrefs("PREFERENCES_LOGIN"));
        click(menu.findViewById(R.id.settingsMyAccountDeleteButton));
        DialogFragment dialog = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("fragment_delete_profile");
        // A deletion that the server fails keeps the account and the dialog
        server.failNext("profile/delete");
        inDialog(dialog, R.id.buttonOk).performClick();
        // The button is enabled again once the failed request has returned.
        waitUntil("the failed deletion", () -> inDialog(dialog, R.id.buttonOk).isEnabled());
        // Gives a logout time to happen, so the two checks below show that none did.
        settle(300);
        assertEquals(pseudo, prefs().getStringPrefs("PREFERENCES_LOGIN"));
        assertTrue(dialog.isAdded());
        // The deletion is sent in the background and the app logs out once told of it: the main
        // looper waits until the server has it, as a device's would while the request travels.
        inDialog(dialog, R.id.buttonOk).performClick();
        int[] code = new int[1];
        // Logs in again as the deleted user for up to 20 seconds, stopping as soon as login
        // returns 2095, the code asserted below.
        for (long end = System.currentTimeMillis() + 20000; code[0] != 2095 && System.currentTimeMillis() < end; ) {
            loginAs(pseudo, "secret1", code);
        }
        assertEquals(2095, code[0]);
        // The app must then finish and empty the stored login.
        waitUntil("the app to close", menu::isFinishing);
        assertEquals("", prefs().getStringPrefs("PREFERENCES_LOGIN"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLinks() throws Exception {
        signInNewUser();
        openDrawerItem(8, AboutFragment.class);
        // The version is read from the package, so the check follows whatever the build sets.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("Version: " + version, ((TextView) menu.findViewById(R.id.textAboutApVersion)).getText().toString());
        // The phone line is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.textAboutPhone).getVisibility());

        click(menu.findViewById(R.id.textAboutConfidentialityTitle));
        // getNextStartedActivity hands out started activities in order, so each one is taken
        // before the next tap.
        Intent privacy = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.example.com/" + app.getString(R.string.app_name) + "/confidentialite",
                privacy.getData().toString());
        // The two arrays are parallel: buttons[i] must open links[i].
        int[] buttons = {R.id.buttonFacebook, R.id.buttonTwitter, R.id.buttonInstagram};
        int[] links = {R.string.facebookLink, R.string.twitterLink, R.string.instagramLink};
        for (int i = 0; i < buttons.length; i++) {
            click(menu.findViewById(buttons[i]));
            assertEquals(app.getString(links[i]), shadowOf(menu).getNextStartedActivity().getData().toString());
        }
    }

    private DialogFragment openHotline() {
        signInNewUser();
        openDrawerItem(8, AboutFragment.class);
        click(menu.findViewById(R.id.textAboutMail));
        // Tapping the mail line opens the hotline dialog under this tag.
        return (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("fragment_about");
    }

    @Test
    public void hotlineSendsTheMessageWithTheDeviceFields() throws Exception {
        DialogFragment hotline = openHotline();
        // The mail field is prefilled with the account's address.
        assertEquals(pseudo + "@example.org",
                ((EditText) inDialog(hotline, R.id.edittextContactHotlineMail)).getText().toString());
        ((EditText) inDialog(hotline, R.id.edittextContactHotlineMessage)).setText("Je n'arrive plus a me connecter.");
        ListView reasons = inDialog(hotline, R.id.listViewContactHotlineReason);
        // Five reasons are listed; the first is picked, and its label is expected as the subject.
        assertEquals(5, reasons.getCount());
        reasons.performItemClick(null, 0, 0);
        // Counts the mails first, so the wait below ends only on a new one.
        int before = server.mails().size();
        click(inDialog(hotline, R.id.btnContactHotlineSend));
        waitUntil("the toast", () -> app.getString(R.string.contactHotlineSended).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the mail", () -> server.mails().size() > before);

        // Takes the last mail from this sender, since the server's list can hold other mails.
        ChatServer.Mail mail = lastMailFrom(pseudo + "@example.org");
        assertEquals(app.getString(R.string.hotlineMail), mail.to());
        assertEquals(app.getString(R.string.contactHotlineReason1), mail.subject());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(mail.body().startsWith("Je n'arrive plus a me connecter."));
        // After the message, the body carries labelled fields: persistent id, app name and
        // version, Android release with API level, and manufacturer with model.
        assertTrue(mail.body().contains("persistendIdentification: " + me().getPersistentId()));
        assertTrue(mail.body().contains("appName: " + app.getString(R.string.app_name)));
        assertTrue(mail.body().contains("appVersion: " + version));
        assertTrue(mail.body().contains("sdkVersion: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"));
        assertTrue(mail.body().contains("mobileModel: " + Build.MANUFACTURER + " " + Build.MODEL));
    }

    private ChatServer.Mail lastMailFrom(String sender) {
        List<ChatServer.Mail> mails = server.mails();
        // Searches from the newest mail backwards.
        for (int i = mails.size() - 1; i >= 0; i--) {
            if (sender.equals(mails.get(i).from())) {
                return mails.get(i);
            }
        }
        throw new AssertionError("no mail from " + sender);
    }

    @Test
    public void hotlineChecksMailMessageAndReason() {
        DialogFragment hotline = openHotline();
        EditText mail = inDialog(hotline, R.id.edittextContactHotlineMail);
        EditText message = inDialog(hotline, R.id.edittextContactHotlineMessage);
        View send = inDialog(hotline, R.id.btnContactHotlineSend);
        // Each row holds the mail, the message and the expected toast, and each fails a different
        // check: empty mail, invalid mail, empty message, short message, and, with both fields
        // valid, no reason picked.
        Object[][] cases = {
                {"", "Un message assez long.", R.string.emailEmpty},
                {"nobody@nowhere", "Un message assez long.", R.string.emailInvalid},
                {"me@example.org", "", R.string.contactHotlineMessageEmpty},
                {"me@example.org", "Trop court", R.string.contactHotlineMessageInvalid},
                {"me@example.org", "Un message assez long.", R.string.contactHotlineReasonEmpty},
        };
        for (Object[] c : cases) {
            mail.setText((String) c[0]);
            message.setText((String) c[1]);
            click(send);
            assertEquals(app.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
        }
        // After every refusal the dialog stays open and its send button stays enabled.
        assertTrue(hotline.isAdded());
        assertTrue(send.isEnabled());
    }
}
