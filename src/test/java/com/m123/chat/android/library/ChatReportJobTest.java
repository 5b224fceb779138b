/*
 * Each test signs me in with bob live on another device, then either taps a report button with a
 * test reCAPTCHA token and checks that no report dialog opens, or shows the report dialog directly
 * and waits for the in-process server's report list to hold the expected line. Those lines read
 * "<my persistent id> reports message|content|user <id>", with ": <reason>" for messages and
 * content. The token is a static setting, so it is set only in tapThroughFailingCaptcha and
 * cleared after every test.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.safetynet.SafetyNet;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.fragment.ChatFragment;
import com.m123.chat.android.library.fragment.dialog.AlbumDialogFragment;
import com.m123.chat.android.library.fragment.dialog.ReportAbuseDialogFragment;
import com.m123.chat.android.library.fragment.dialog.ReportAbuseMessageDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Reports of a message, a photo and a profile. The reCAPTCHA gate stays in force: with a
 * token, MenuActivity's own siteverify call cannot reach google.com here, so the tests show the
 * gate holding and start the report dialogs behind it, as the gate would.
 */
public class ChatReportJobTest extends ChatPagesTestBase {

    @After
    public void clearCaptcha() {
        // Resets the static token so that a later test does not start with the gate fed by a
        // token.
        SafetyNet.setRecaptchaTokenForTest(null);
    }

    private Message stored(String text) {
        // Finds the message as my app keeps it, whose id is the one the server report names; get()
        // throws if no message has that text, so call it only after bobSends has waited for
        // arrival.
        return manager().getDialog(bobUser.getPersistentId()).getMessages().stream()
                .filter(m -> text.equals(m.getText())).findFirst().get();
    }

    /** Taps a report button with a reCAPTCHA token: the server-side check fails, no report opens. */
    private void tapThroughFailingCaptcha(View button, String reportTag) {
        SafetyNet.setRecaptchaTokenForTest("token-from-the-test");
        click(button);
        // The button coming back enabled is taken as the end of the check; only then is the
        // missing dialog meaningful.
        waitUntil("the siteverify answer", button::isEnabled);
        assertNull(menu.getSupportFragmentManager().findFragmentByTag(reportTag));
    }

    private void waitForReport(String report) {
        // The report is sent by background work, so this polls for up to twenty seconds rather
        // than asserting at once.
        waitUntil("the report on the server", () -> server.reports().contains(report));
    }

    /** The gate holds on the three report buttons: message, photo and profile. */
    @Test
    public void captchaGateHoldsForEveryReport() {
        meAndBob();
        assertEquals(0, bob.uploadAlbumImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 2, 0));
        bobSends("Regarde", bob.getContentsUploaded().get(0));
        ChatFragment page = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        View row = row(page, R.id.textViewMessageLeft, "Regarde");
        // The message report button sits in the received row and the profile report button in the
        // page itself.
        tapThroughFailingCaptcha(row.findViewById(R.id.buttonWarning), "fragment_reportabuse_message");
        tapThroughFailingCaptcha(page.getView().findViewById(R.id.buttonAbuse), "fragment_reportabuse_profile");
        // The photo's report button lives in the album viewer, so the thumbnail must be tapped to
        // open it first.
        click(row.findViewById(R.id.imageViewMessageLeft));
        AlbumDialogFragment viewer = shown(menu, AlbumDialogFragment.class, "fragment_album");
        tapThroughFailingCaptcha(viewer.getView().findViewById(R.id.buttonAbuse), "fragment_reportabuse_media");
    }

    /** A reported message reaches moderation; its sender is blocked and the chat emptied. */
    @Test
    public void reportedMessageReachesModeration() {
        meAndBob();
        bobSends("Insulte", null);
        ChatFragment page = openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        Message insult = stored("Insulte");
        // Shown directly, as the gate would after a successful check.
        ReportAbuseMessageDialogFragment.newInstance(insult, bobUser.getNickname())
                .show(menu.getSupportFragmentManager(), "fragment_reportabuse_message");
        ReportAbuseMessageDialogFragment report = shown(menu, ReportAbuseMessageDialogFragment.class, "fragment_reportabuse_message");
        click(report.getView().findViewById(R.id.btnReportAbuseMessage));
        // With the spinner untouched the first reason is sent, so the expected line ends with its
        // text.
        waitForReport(me().getPersistentId() + " reports message " + insult.getId() + ": "
                + app.getString(R.string.reportAbuseMessageReason1));
        // Reporting also blocks bob, which empties this conversation's list.
        waitUntil("the chat emptied", () -> rows(page).isEmpty());
        assertEquals(app.getString(R.string.reportAbuseMessageSendOk), ShadowToast.getTextOfLatestToast());
        assertTrue(manager().isBlocked(bobUser.getPersistentId()));
    }

    /** The free reason (5) needs at least 3 characters, and is what is sent. */
    @Test
    public void freeReportReasonNeedsThreeCharacters() {
        meAndBob();
        bobSends("Spam", null);
        openPager(Constants.DISPLAY_MODE_CHAT, 0, bobUser);
        String reported = me().getPersistentId() + " reports message " + stored("Spam").getId() + ": ";
        ReportAbuseMessageDialogFragment.newInstance(stored("Spam"), bobUser.getNickname())
                .show(menu.getSupportFragmentManager(), "fragment_reportabuse_message");
        View report = shown(menu, ReportAbuseMessageDialogFragment.class, "fragment_reportabuse_message").getView();
        ((Spinner) report.findViewById(R.id.spinnerReportAbuseMessageReason)).setSelection(4);
        ((EditText) report.findViewById(R.id.edittextReportAbuseMessageReason)).setText("ab");
        click(report.findViewById(R.id.btnReportAbuseMessage));
        // "ab" has two characters, one short of three, so only the error toast shows and nothing
        // reaches the server.
        assertEquals(app.getString(R.string.reportAbuseMessageReason5Error), ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.edittextReportAbuseMessageReason)).setText("abc");
        click(report.findViewById(R.id.btnReportAbuseMessage));
        waitForReport(reported + "abc");
        // Exactly one matching report proves the rejected "ab" tap sent nothing.
        assertEquals(1, server.reports().stream().filter(r -> r.startsWith(reported)).count());
    }

    /** A reported photo reaches moderation. */
    @Test
    public void reportedPhotoReachesModeration() {
        meAndBob();
        assertEquals(0, bob.uploadAlbumImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 2, 0));
        Content photo = bob.getContentsUploaded().get(0);
        // No pager is needed here: the dialog takes bob and the photo directly.
        ReportAbuseDialogFragment.newInstance(bobUser, photo).show(menu.getSupportFragmentManager(), "fragment_reportabuse_media");
        click(shown(menu, ReportAbuseDialogFragment.class, "fragment_reportabuse_media").getView().findViewById(R.id.btnReportAbusProfile));
        // A content report carries the fixed reason "Signalement".
        waitForReport(me().getPersistentId() + " reports content " + photo.getId() + ": Signalement");
        waitUntil("the toast", () -> app.getString(R.string.reportAbuseSendOk).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A reported profile reaches moderation. */
    @Test
    public void reportedProfileReachesModeration() {
        meAndBob();
        openPager(Constants.DISPLAY_MODE_PROFILE, 0, bobUser);
        // A null content makes this the profile report rather than a photo report.
        ReportAbuseDialogFragment.newInstance(bobUser, null).show(menu.getSupportFragmentManager(), "fragment_reportabuse_profile");
        click(shown(menu, ReportAbuseDialogFragment.class, "fragment_reportabuse_profile").getView().findViewById(R.id.btnReportAbusProfile));
        // A profile report names bob by his volatile id, not his persistent one.
        waitForReport(me().getPersistentId() + " reports user " + bobUser.getVolatileId());
        waitUntil("the toast", () -> app.getString(R.string.reportAbuseSendOk).equals(ShadowToast.getTextOfLatestToast()));
    }
}
