/*
 * Drives the account screens end to end under Robolectric, against the chat server kept by the
 * base class. It covers the sign-in screen's empty-pseudo and wrong-password errors, the lost
 * identifiers dialog, the location tip, Google and Facebook sign-in, and both sign-up forms. Each
 * test builds or opens an activity and acts through the shared click and type helpers. Because
 * server answers come back asynchronously, each test then waits on a visible condition rather than
 * asserting at once. The social sign-in hooks are static, shared state, so they are reset after
 * each test, and waitForCountry is also reused by AccountRulesTest.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.CreateSocialAccountActivity;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.VipEntranceActivity;
import com.m123.chat.android.library.application.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import chatserver.ChatServer;

/** Signing in on the pseudo screen, lost identifiers, social sign-in and account creation. */
public class AccountJobTest extends AppTestBase {

    /**
     * Both hooks are static, so an account left set by one test would sign in on the next test's
     * clicks; clearing them gives the cancelled default that the Facebook and first Google
     * attempts expect.
     */
    @After
    public void resetSocialAccounts() throws Exception {
        GoogleSignIn.setSignedInAccountForTest(null);
        LoginManager.setAccountForTest(null);
    }

    /** An empty pseudo is not sent; a wrong password is refused by the server and the sign-in screen says so. */
    @Test
    public void wrongPasswordShowsTheErrorOnTheSignInScreen() {
        // The registered account is only needed on the server here; the test never succeeds in
        // signing it in.
        String pseudo = registerOtherUser("denis", Constants.USER_SEX_MAN);
        VipEntranceActivity vip = Robolectric.buildActivity(VipEntranceActivity.class).setup().get();
        click(vip.findViewById(R.id.validateVipButton));
        // String.valueOf turns a null error into "null", so a missing field error fails the
        // comparison instead of throwing.
        assertEquals(app.getString(R.string.loginEmpty),
                String.valueOf(((TextInputLayout) vip.findViewById(R.id.pseudoVipTextInputLayout)).getError()));
        type(vip, R.id.pseudoVipEditText, pseudo);
        type(vip, R.id.passwordAccountEditText, "wrong12");
        click(vip.findViewById(R.id.validateVipButton));
        TextView error = vip.findViewById(R.id.errorAccountTextView);
        // The refusal comes back from the server after the click returns, so the error text is
        // awaited rather than read at once.
        waitUntil("the error text", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.passwordNotMatch), error.getText().toString());
        // The button is disabled while the request runs; waiting for it to be enabled again shows
        // the request has ended before checking that no user was stored and no screen opened.
        waitUntil("the button again", () -> vip.findViewById(R.id.validateVipButton).isEnabled());
        assertNull(me());
        assertNull(shadowOf(vip).getNextStartedActivity());
    }

    /** The lost identifiers dialog says when the e-mail is unknown, and has the server mail them otherwise. */
    @Test
    public void lostIdentifiersAreMailedToTheAccountAddress() {
        String pseudo = registerOtherUser("elise", Constants.USER_SEX_WOMAN);
        VipEntranceActivity vip = Robolectric.buildActivity(VipEntranceActivity.class).setup().get();
        click(vip.findViewById(R.id.lostIdButton));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.emailAccountEditText);
        TextView error = dialog.findViewById(R.id.errorlostIdTextView);
        // Prefixing the registered pseudo gives an address that matches no account, so the server
        // must answer with the unknown e-mail error.
        email.setText("nobody-" + pseudo + "@example.org");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("the inline error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.emailUnknown), error.getText().toString());

        // The mailbox size is taken first so the new mail is found by index, whatever earlier
        // tests already sent.
        int before = server.mails().size();
        email.setText(pseudo + "@example.org");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The same dialog stayed open after the unknown address, so it closing now shows the
        // server accepted this one.
        waitUntil("the dialog to close", () -> !dialog.isShowing());
        assertEquals(app.getString(R.string.sendIdentifiers), ShadowToast.getTextOfLatestToast());
        ChatServer.Mail mail = server.mails().get(before);
        assertEquals(pseudo + "@example.org", mail.to());
        // The mail must carry both identifiers: the pseudo and the password the helper registered,
        // which the other tests also sign in with.
        assertTrue(mail.body().contains(pseudo) && mail.body().contains("secret1"));
    }

    /** With no location provider on, the tip dialog opens the location settings and can be silenced. */
    @Test
    public void gpsTipOpensTheLocationSettingsUntilSilenced() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off before the activity is built, because the tip is shown
        // while the screen starts up.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        VipEntranceActivity vip = Robolectric.buildActivity(VipEntranceActivity.class).setup().get();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(app.getString(R.string.activateGPS), ((TextView) tip.findViewById(R.id.textViewMessage)).getText().toString());
        // Clicking the label, not the box itself, must tick the "do not show" box.
        click(tip.findViewById(R.id.textViewNotShow));
        assertTrue(((CheckBox) tip.findViewById(R.id.checkBoxNotShow)).isChecked());
        click(tip.getButton(DialogInterface.BUTTON_POSITIVE));
        // The settings screen is opened for a result, so it is read with
        // getNextStartedActivityForResult rather than getNextStartedActivity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(vip).getNextStartedActivityForResult().intent.getAction());

        // Providers are still off here; the latest dialog still being the same object shows that
        // the second screen created no new tip.
        Robolectric.buildActivity(VipEntranceActivity.class).setup();
        assertSame("silenced, the tip does not come again", tip, ShadowDialog.getLatestDialog());
    }

    /** With no Google account the attempt fails back to the home screen; a known e-mail signs in. */
    @Test
    public void googleSignInWithAKnownEmailOpensTheMenu() {
        MainActivity main = openHome();
        click(main.findViewById(R.id.linearLayoutMainGoogleLogin));
        // With no account set, the click starts the sign-in intent; answering it with
        // RESULT_CANCELED and no data plays a user backing out.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // Idling the main looper runs the queued result handling before the toast and the button
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.httpFailure), ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.linearLayoutMainGoogleLogin).isEnabled());

        String pseudo = registerOtherUser("fanny", Constants.USER_SEX_WOMAN);
        // The account carries the registered pseudo's e-mail, so the server recognises it and
        // signs in straight to the menu.
        GoogleSignIn.setSignedInAccountForTest(new GoogleSignInAccount(pseudo + "@example.org", "Fanny"));
        click(main.findViewById(R.id.linearLayoutMainGoogleLogin));
        followStartedActivity(main, MenuActivity.class);
        assertEquals(pseudo, me().getNickname());
        assertTrue(manager().isUserFromSns());
        // The pseudo, not the e-mail, is what gets saved as the login preference.
        assertEquals(pseudo, new AppPreferences(app).getStringPrefs("PREFERENCES_LOGIN"));
    }

    /** Facebook is cancelled by default; a Facebook profile with an unknown e-mail opens the social sign-up, filled in. */
    @Test
    public void facebookSignInWithAnUnknownEmailOpensTheSocialSignUp() throws Exception {
        MainActivity main = openHome();
        View facebook = main.findViewById(R.id.linearLayoutMainFacebookLogin);
        // The button is disabled as soon as the click is handled, and it is enabled again only
        // once the queued cancellation has run on the main looper.
        facebook.performClick();
        assertFalse(facebook.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("cancelled, the home buttons come back", facebook.isEnabled());

        // newPseudo gives a name that was never registered, so this e-mail is unknown to the
        // server.
        String email = newPseudo("gina") + "@example.org";
        // The fields id, first_name, email and gender feed the social form; "female" must tick the
        // woman box.
        LoginManager.setAccountForTest(new JSONObject().put("id", "42").put("first_name", "Gina")
                .put("email", email).put("gender", "female"));
        click(facebook);
        CreateSocialAccountActivity social = followStartedActivity(main, CreateSocialAccountActivity.class);
        assertEquals(email, ((EditText) social.findViewById(R.id.emailCreateAccountEditText)).getText().toString());
        // The suggested pseudo is the first name plus four digits with no leading zero, e.g.
        // Gina4821; the pattern allows 1000 to 9999.
        assertTrue(((EditText) social.findViewById(R.id.pseudoCreateAccountEditText)).getText().toString().matches("Gina[1-9][0-9]{3}"));
        assertTrue(((CheckBox) social.findViewById(R.id.genderWomanCreateAccountCheckBox)).isChecked());
        waitForCountry(social);
    }

    /** The sign-up form, filled in, creates the account, signs in and opens the menu. */
    @Test
    public void createAccountWithEmailOpensTheMenu() {
        MainActivity main = openHome();
        click(main.findViewById(R.id.buttonMainCreateAccount));
        CreateAccountActivity form = followStartedActivity(main, CreateAccountActivity.class);
        // fillAccountForm derives the e-mail from this pseudo, which is why the stored mail is
        // checked as the pseudo at example.org.
        String pseudo = newPseudo("hugo");
        fillAccountForm(form, pseudo);
        // fillAccountForm leaves the password out, so it is typed here.
        type(form, R.id.passwordCreateAccountEditText, "secret1");
        click(form.findViewById(R.id.createAccountButton));
        followStartedActivity(form, MenuActivity.class);
        // Waiting for the button to come back ensures the form's request has ended before the
        // stored user is read.
        waitUntil("the form's end", () -> form.findViewById(R.id.createAccountButton).isEnabled());
        assertEquals(pseudo, me().getNickname());
        assertEquals(pseudo + "@example.org", me().getMail());
        // A sign-up made with a password turns on auto login.
        assertTrue(new AppPreferences(app).getBooleanPrefs("PREFERENCES_AUTO_LOGIN"));
    }

    /** After a Google sign-in with an unknown e-mail, the social sign-up creates the account and opens the menu. */
    @Test
    public void socialSignUpCreatesTheAccountAndOpensTheMenu() {
        // An unknown e-mail makes the Google sign-in lead to the social sign-up rather than to the
        // menu.
        String email = newPseudo("ines") + "@example.org";
        GoogleSignIn.setSignedInAccountForTest(new GoogleSignInAccount(email, "Ines"));
        MainActivity main = openHome();
        click(main.findViewById(R.id.linearLayoutMainGoogleLogin));
        CreateSocialAccountActivity social = followStartedActivity(main, CreateSocialAccountActivity.class);
        // The pseudo that the form suggested is kept as it is, and is then checked to be the new
        // account's nickname.
        String pseudo = ((EditText) social.findViewById(R.id.pseudoCreateAccountEditText)).getText().toString();
        click(social.findViewById(R.id.genderWomanCreateAccountCheckBox));
        waitForCountry(social);
        // The social form's search boxes have their own ids with the SocialAccount infix; the
        // plain sign-up ids would not be found here.
        click(social.findViewById(R.id.genderManSearchCreateSocialAccountCheckBox));
        click(social.findViewById(R.id.datingTypeChatSearchCreateSocialAccountCheckBox));
        click(social.findViewById(R.id.cguCreateAccountCheckBox));
        click(social.findViewById(R.id.privacyPolicyCreateAccountCheckBox));
        click(social.findViewById(R.id.createAccountButton));
        followStartedActivity(social, MenuActivity.class);
        waitUntil("the form's end", () -> social.findViewById(R.id.createAccountButton).isEnabled());
        assertEquals(pseudo, me().getNickname());
        assertEquals(email, me().getMail());
        assertTrue(manager().isUserFromSns());
    }

    /** When the localization fails, the sign-up form lists every country, so the account can still be made. */
    @Test
    public void aFailedLocalizationStillListsTheCountries() {
        // failNext makes the next localization request fail, so the form falls back to its own
        // country list.
        server.failNext("localization");
        CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        waitForCountry(form);
        // A count above one shows the spinner holds the full list rather than a single localized
        // country.
        assertTrue(((Spinner) form.findViewById(R.id.countryCreateAccountSpinner)).getCount() > 1);
    }

    /** The terms and privacy policy links of the sign-up form open the browser on the app's pages. */
    @Test
    public void termsAndPrivacyLinksOpenTheBrowser() {
        CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        waitForCountry(form);
        // Both link strings carry an {app_name} placeholder, so the expected URLs get the same
        // replacement as the form applies.
        String appName = app.getString(R.string.app_name);
        click(form.findViewById(R.id.cguCreateAccountTextView));
        // Started intents are taken in order, so the terms intent must be read before the privacy
        // link is clicked.
        Intent terms = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(app.getString(R.string.cguLink).replace("{app_name}", appName), terms.getDataString());
        click(form.findViewById(R.id.privacyPolicyCreateAccountTextView));
        Intent privacy = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app.getString(R.string.privacyPolicyLink).replace("{app_name}", appName), privacy.getDataString());
    }

    /** Fills every field of the sign-up form but the password, with a man looking for women, by chat. */
    static void fillAccountForm(Activity form, String pseudo) {
        // Every box the form's checks require is ticked, in the order AccountRulesTest shows they
        // are validated, so only the password is left for the caller.
        click(form.findViewById(R.id.genderManCreateAccountCheckBox));
        waitForCountry(form);
        type(form, R.id.emailCreateAccountEditText, pseudo + "@example.org");
        type(form, R.id.pseudoCreateAccountEditText, pseudo);
        click(form.findViewById(R.id.genderWomanSearchCreateAccountCheckBox));
        click(form.findViewById(R.id.datingTypeChatSearchCreateAccountCheckBox));
        click(form.findViewById(R.id.cguCreateAccountCheckBox));
        click(form.findViewById(R.id.privacyPolicyCreateAccountCheckBox));
    }

    /** The localized country, then its departments, are loaded into the form's spinners. */
    static void waitForCountry(Activity form) {
        Spinner country = form.findViewById(R.id.countryCreateAccountSpinner);
        Spinner department = form.findViewById(R.id.departmentCreateAccountSpinner);
        // Departments load after the country, so requiring both to be non-empty prevents returning
        // while the second request is still running.
        waitUntil("the country and departments", () -> country.getCount() > 0 && department.getCount() > 0);
    }
}
