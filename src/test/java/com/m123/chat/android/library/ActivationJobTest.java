/*
 * Sets an account's activation reminder count or state bits on the server, then checks each way
 * into the app. Those are the sign-in form, saved credentials from the home screen, and the menu
 * restoring a session, and each must end logged out with a message. Logout is proven by calling
 * MenuJobTest.callWithSession with the old session identifier and expecting 1001 back. The pseudo
 * field remembers the account so that the @After method can put both server values back to 0.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.VipEntranceActivity;
import com.m123.chat.android.library.application.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An account not activated outside the app (e-mail link, moderators) is locked out. */
public class ActivationJobTest extends AppTestBase {

    /**
     * Set by each test right after registration; while it is null the reset below is skipped.
     */
    private String pseudo;

    @After
    public void activated() {
        if (pseudo != null) {
            server.setActivationReminderCount(pseudo, 0);
            server.setAccountState(pseudo, 0);
        }
    }

    /** A reminder count of 4 or -4 logs out at sign-in and tells why, from the login form and from saved credentials. */
    @Test
    public void signInOfAnAccountLeftUnactivatedLogsOut() {
        pseudo = registerOtherUser("dormant", Constants.USER_SEX_WOMAN);
        server.setActivationReminderCount(pseudo, 4);
        // First path: typing the credentials into the sign-in form.
        VipEntranceActivity vip = loginForm();
        type(vip, R.id.pseudoVipEditText, pseudo);
        type(vip, R.id.passwordAccountEditText, "secret1");
        click(vip.findViewById(R.id.validateVipButton));
        waitUntil("the activation message", () -> showsNotActivated(vip));
        waitUntil("the form again", () -> vip.findViewById(R.id.validateVipButton).isEnabled());
        assertNull(shadowOf(vip).getNextStartedActivity());
        // Every test here expects this same 1001 once the account has been logged out.
        assertEquals(1001, MenuJobTest.callWithSession(manager().getSessionIdentifier()));

        // The negative count must lock the account out the same way; this time the entry is
        // through saved credentials and the home screen's connection button.
        server.setActivationReminderCount(pseudo, -4);
        saveCredentials(pseudo, "secret1");
        MainActivity main = openHome();
        click(main.findViewById(R.id.buttonMainConnection));
        waitUntil("the toast", () -> notActivated().equals(ShadowToast.getTextOfLatestToast()));
        // The toast is followed by the sign-in screen, which must show the same message.
        assertTrue(showsNotActivated(followStartedActivity(main, VipEntranceActivity.class)));
        assertEquals(1001, MenuJobTest.callWithSession(manager().getSessionIdentifier()));
    }

    /** The menu, restoring the session of such an account, logs out and opens the sign-in screen that tells why. */
    @Test
    public void theMenuRestoringAnAccountLeftUnactivatedOpensTheSignIn() {
        pseudo = registerOtherUser("restored", Constants.USER_SEX_MAN);
        server.setActivationReminderCount(pseudo, 4);
        AppPreferences preferences = new AppPreferences(app);
        // Only the saved login and password are set, with no sign-in step, so building the menu
        // has to restore the session by itself.
        preferences.setStringPrefs("PREFERENCES_LOGIN", pseudo);
        preferences.setStringPrefs("PREFERENCES_PASSWORD", "secret1");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        waitUntil("the toast", () -> notActivated().equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(showsNotActivated(followStartedActivity(menu, VipEntranceActivity.class)));
        assertEquals(1001, MenuJobTest.callWithSession(manager().getSessionIdentifier()));
    }

    /** State bit 0x200 shows the full-screen alert with the e-mail at once; its button disconnects. */
    @Test
    public void theMenuOfAnAccountToActivateShowsTheAlertThatDisconnects() {
        pseudo = registerOtherUser("pending", Constants.USER_SEX_MAN);
        server.setAccountState(pseudo, 0x200);
        MenuActivity menu = signIn(pseudo, "secret1");
        // The identifier is read before the alert's button is used, so that the closed session can
        // still be tested afterwards.
        String session = manager().getSessionIdentifier();
        // The wait also requires the disconnect button, so another dialog shown first cannot
        // satisfy it.
        waitUntil("the activation alert", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.buttonDisconnect) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        TextView message = alert.findViewById(R.id.textViewMessage);
        assertTrue(message.getText().toString().contains(pseudo + "@example.org"));
        click(alert.findViewById(R.id.buttonDisconnect));
        waitUntil("the menu to close", menu::isFinishing);
        // Disconnecting from the alert also turns off auto login.
        assertFalse(new AppPreferences(app).getBooleanPrefs("PREFERENCES_AUTO_LOGIN"));
        assertEquals(1001, MenuJobTest.callWithSession(session));
    }

    private String notActivated() {
        return app.getString(R.string.activationAccountNotActivated);
    }

    private boolean showsNotActivated(VipEntranceActivity vip) {
        TextView error = vip.findViewById(R.id.errorAccountTextView);
        // The message string holds HTML, so it is compared as Html.fromHtml renders it, which is
        // how the view shows it.
        return error.getVisibility() == View.VISIBLE
                && Html.fromHtml(notActivated()).toString().equals(error.getText().toString());
    }
}
