/*
 * Drives the app's start in Robolectric, from the application object and launcher activity to the
 * home screen of MainActivity and the ways out of it. The tests run against the shared fake
 * `server` and helpers inherited from AppTestBase. `openHome`, `waitUntil`, `settle`, `click` and
 * `followStartedActivity` move the flow forward and wait for its asynchronous steps. The location
 * check gates the four home buttons, and the consent answer is passed on to the ad vendors. A
 * newer server version raises an update prompt when a home button is used. Saved credentials or
 * the VIP form sign in, and a subscription put on hold raises a dialog before the menu opens. The
 * version set on the server is reset after every test.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.m123.android.BuildConfig;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.VipEntranceActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.ogury.cm.OguryChoiceManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start of the app: process, launcher checks, consent, update prompt, auto-login, on-hold gate. */
public class StartJobTest extends AppTestBase {

    /**
     * These are the four home entries whose enabled state follows the access checks; the
     * permission test checks every one of them while the permission is refused and again once it
     * is granted.
     */
    private static final int[] HOME_BUTTONS = {R.id.buttonMainConnection, R.id.buttonMainCreateAccount,
            R.id.linearLayoutMainFacebookLogin, R.id.linearLayoutMainGoogleLogin};

    /**
     * Puts the server back to having no newer version after each test, so a prompt arranged by one
     * test cannot show up in the next.
     */
    @After
    public void noNewVersion() {
        server.setLastVersion(null, false);
    }

    /** The manifest's application class is created first; the launcher intent opens MainActivity. */
    @Test
    public void processStartsChatApplicationThenTheLauncherActivity() {
        // The running application must be the manifest's ChatApplication, and its static instance
        // must point at that same object.
        assertTrue(app instanceof ChatApplication);
        assertSame(app, ChatApplication.getInstance());
        // The launch intent is resolved from the manifest's launcher entry, so it also checks that
        // MainActivity is the launcher and that the package id matches the build.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(BuildConfig.APPLICATION_ID, app.getPackageName());
        // setup() takes the activity through create, start and resume, as a real launch would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Each home button must show its string with markup: a StyleSpan on the connection text
        // and an underline on the create-account text.
        assertShowsMarkup(main.findViewById(R.id.buttonMainConnection), R.string.vipEntranceConnect, StyleSpan.class);
        assertShowsMarkup(main.findViewById(R.id.buttonMainCreateAccount), R.string.vipEntranceCreateAccount, UnderlineSpan.class);
    }

    /** While the checks run the buttons are off; a refused location permission is asked again; granted, all four come up. */
    @Test
    public void accessChecksEnableTheHomeButtonsOnceLocationIsGranted() {
        // The permission is denied first, so the access checks have to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Straight after setup the checks are still running, so the buttons are still off.
        assertFalse(main.findViewById(R.id.buttonMainConnection).isEnabled());
        // The permission request is made asynchronously, so the test waits until Robolectric
        // records one.
        waitUntil("the location permission request", () -> shadowOf(main).getLastRequestedPermission() != null);
        // Robolectric shows no system permission screen, so the refusal is fed straight to the
        // activity's result callback using the recorded request code.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a refusal the app shows its own dialog asking again, which is identified here by
        // its title.
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.locationPermissionRequiredTitle), shadowOf(again).getTitle().toString());
        for (int id : HOME_BUTTONS) {
            assertFalse(main.findViewById(id).isEnabled());
        }
        // The permission is granted before clicking the dialog's positive button, so the new
        // request and the granted result agree.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The buttons need a short settle before they are enabled; checking them right away could
        // catch them still off.
        settle(100);
        for (int id : HOME_BUTTONS) {
            assertTrue(main.findViewById(id).isEnabled());
        }
    }

    /** The consent prompt answers no consent; the refusal reaches the vendors and the flow goes on. */
    @Test
    public void refusedConsentIsPassedOnAndTheFlowContinues() {
        // Consent starts as true, so a false afterwards can only come from the start flow passing
        // the refusal on.
        AppLovinPrivacySettings.setHasUserConsent(true, app);
        openHome();
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app));
        assertTrue("the answer can be edited later from the settings", OguryChoiceManager.isEditAvailable());
    }

    /** A newer version on the server prompts; optional lets the user go on, forced only offers the store. */
    @Test
    public void newerServerVersionPromptsForTheUpdate() {
        // The second argument picks the kind of prompt: with true the "not now" button is visible
        // and the user can go on; with false it is GONE and only the update button is left. "99.0"
        // only has to be newer than the app's version.
        server.setLastVersion("99.0", true);
        MainActivity main = openHome();
        // The prompt appears when a home button is used, not when the screen opens.
        click(main.findViewById(R.id.buttonMainCreateAccount));
        Dialog prompt = waitForDialogWith(R.id.buttonUpdateVersion);
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.buttonNotNow).getVisibility());
        click(prompt.findViewById(R.id.buttonNotNow));
        // "Not now" lets the chosen action go ahead, here the account creation screen.
        assertNotNull(followStartedActivity(main, CreateAccountActivity.class));

        server.setLastVersion("99.0", false);
        MainActivity forced = openHome();
        click(forced.findViewById(R.id.buttonMainCreateAccount));
        prompt = waitForDialogWith(R.id.buttonUpdateVersion);
        assertEquals(View.GONE, prompt.findViewById(R.id.buttonNotNow).getVisibility());
        // The update button opens the store page of the app as an ACTION_VIEW intent.
        click(prompt.findViewById(R.id.buttonUpdateVersion));
        Intent store = shadowOf(forced).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.m123.amitie.android", store.getDataString());
        // In the forced case the prompt stays open and MainActivity does not finish, so the user
        // cannot get past the home screen.
        assertTrue(prompt.isShowing());
        assertFalse(forced.isFinishing());
    }

    /** "Connection" with saved credentials signs in; a stale saved password shows its error and re-enables. */
    @Test
    public void connectionWithSavedCredentialsSignsIn() {
        String pseudo = registerOtherUser("bruno", Constants.USER_SEX_MAN);
        // The other user's password is "secret1", so "oldpass1" stands for a saved password that
        // no longer matches.
        saveCredentials(pseudo, "oldpass1");
        MainActivity main = openHome();
        click(main.findViewById(R.id.buttonMainConnection));
        waitUntil("the error toast", () -> app.getString(R.string.passwordNotMatch).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the buttons have to come back on, or the second click below would do
        // nothing.
        waitUntil("the buttons again", () -> main.findViewById(R.id.buttonMainConnection).isEnabled());

        saveCredentials(pseudo, "secret1");
        click(main.findViewById(R.id.buttonMainConnection));
        // With the right saved password the connection goes on to MenuActivity and MainActivity
        // finishes behind it.
        MenuActivity menu = followStartedActivity(main, MenuActivity.class);
        assertEquals(pseudo, me().getNickname());
        assertTrue(main.isFinishing());
        assertNotNull(menu);
    }

    /** A subscription the store put on hold (RTDN type 5) is offered for repair after sign-in; "later" goes on. */
    @Test
    public void subscriptionOnHoldShowsTheDialogAfterSignIn() {
        String pseudo = registerOtherUser("chloe", Constants.USER_SEX_WOMAN);
        // The user's own device session gets the purchase token, so the server notification below
        // can be tied to that account.
        Manager device = loggedInDevice(pseudo);
        String token = "token-" + pseudo;
        device.setRTDNPurchaseToken(token);
        String sku = app.getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID);
        // Type 5 is the store's on-hold notification, sent for the premium subscription sku.
        server.notifyPurchase(token, sku, 5);

        VipEntranceActivity vip = loginForm();
        type(vip, R.id.pseudoVipEditText, pseudo);
        type(vip, R.id.passwordAccountEditText, "secret1");
        click(vip.findViewById(R.id.validateVipButton));
        // String.valueOf keeps a dialog with no title from throwing while the wait polls.
        waitUntil("the on-hold dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && app.getString(R.string.subscriptionOnHoldTitle).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        // The negative button is "later", which lets sign-in go on to the menu.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNotNull(followStartedActivity(vip, MenuActivity.class));
    }

    /**
     * The update prompt is recognised by a view it contains, here the update button, rather than
     * by a title; the latest dialog must also be showing, so one that was dismissed earlier does
     * not count.
     */
    private static Dialog waitForDialogWith(int viewId) {
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }
}
