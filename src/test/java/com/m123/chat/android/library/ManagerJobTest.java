/*
 * Runs the account, search, contact, messaging and picture jobs straight through business.Manager
 * against the test chat server, with no screen involved. The app's own Manager signs in as the
 * current user. Each other account is registered, then connected as a second Manager, so one test
 * can check what the other side sees. Helpers sign in, look users up by nickname, and unwrap
 * Success results. Most checks come in pairs: what the acting Manager reports at once, and what
 * the server gives back on a later call.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.UserIdentifiers;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.result.Success;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The Manager/Request/server path of the jobs, through business.Manager as the screens call it,
 * against the server replacement; other accounts are second Managers signed in as other devices.
 */
public class ManagerJobTest extends AppTestBase {

    /**
     * The sex codes that registerOtherUser and the search criteria take.
     */
    private static final int MAN = Constants.USER_SEX_MAN;
    private static final int WOMAN = Constants.USER_SEX_WOMAN;

    @Test
    public void anAccountIsCreatedThenSignsInAndAWrongPasswordIsRefused() {
        Manager m = manager();
        String pseudo = newPseudo("carla");
        String email = pseudo + "@example.org";
        // The address is built from the pseudo, so each run checks a different address.
        assertTrue(m.checkDnsAndDomainEmailValid(email));
        // An error code of 0 is the success the test expects. GregorianCalendar months count from
        // 0, so the birth date is 3 March 1992.
        assertEquals(0, m.createProfile(pseudo, "secret1", email, WOMAN, new GregorianCalendar(1992, 2, 3).getTime(),
                "FRA", "75", true, Constants.DATING_INFORMATIONS_SEX_MAN, 3, 3, false).getErrorCode());

        // the code VipEntranceActivity and SignInActivity turn into passwordNotMatch
        CallResult wrong = signIn(m, pseudo, "wrong99");
        // A wrong password must give this exact code, not just a failure, because that code is
        // what the sign-in screens react to.
        assertTrue(wrong.is(Constants.HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2));

        assertTrue(signIn(m, pseudo, "secret1").isSuccess());
        assertEquals(pseudo, me().getNickname());
        // A positive volatile id shows that live/connect ran after the login and gave this session
        // its id.
        assertTrue(me().getVolatileId() > 0);
        // live/connect made the session visible: another account lists it as connected
        User seen = find(connectOther(registerOtherUser("bob", MAN)), pseudo);
        assertTrue(seen.getConnected());
        assertEquals(me().getVolatileId(), seen.getVolatileId());
    }

    @Test
    public void usersAreListedWithCriteriaThenAddedAndRemovedAsBuddyAndBlocked() {
        // bob and eve are connected before alice signs in, so both are live when her searches run.
        String bob = registerOtherUser("bob", MAN);
        String eve = registerOtherUser("eve", WOMAN);
        connectOther(bob);
        connectOther(eve);
        Manager m = signInApp(registerOtherUser("alice", WOMAN));

        CriteriaUser men = new CriteriaUser();
        men.setSex(MAN);
        men.setNickname(bob);
        // Page 0, sex MAN and nickname bob must answer 0 and put bob in the live list. The country
        // code "FRA" comes back as the label "France".
        assertEquals(0, m.getUsersAndBotsWithCriteriaToLive(0, men, "FRA"));
        User b = named(m.getUsersWithCriteriaToLiveList(), bob);
        assertEquals("France", b.getCountryLabel());
        // Same criteria with eve's nickname: eve is a woman, so the sex filter must leave the list
        // empty.
        men.setNickname(eve);
        assertEquals(0, m.getUsersAndBotsWithCriteriaToLive(0, men, "FRA"));
        assertTrue(m.getUsersWithCriteriaToLiveList().isEmpty());
        // Found without a sex filter, so eve's User object can be blocked.
        User e = find(m, eve);

        m.addContact(Constants.TYPE_CONTACT_BUDDY, b);
        m.addContact(Constants.TYPE_CONTACT_BLOCKED, e);
        assertTrue(m.isBuddy(b.getPersistentId()) && m.isBlocked(e.getPersistentId()));
        // named throws when the nickname is missing, so these two lines assert membership.
        named(m.getContacts(Constants.TYPE_CONTACT_BUDDY, "FRA"), bob);
        named(m.getContacts(Constants.TYPE_CONTACT_BLOCKED, "FRA"), eve);

        // The local flags clear at once. The server side only settles later, hence the wait below,
        // where a null list means no contact of that type is left.
        m.removeContact(Constants.TYPE_CONTACT_BUDDY, b, null, 0);
        m.removeContact(Constants.TYPE_CONTACT_BLOCKED, e, null, 0);
        assertFalse(m.isBuddy(b.getPersistentId()) || m.isBlocked(e.getPersistentId()));
        waitUntil("the server to drop both contacts", () -> m.getContacts(Constants.TYPE_CONTACT_BUDDY, "FRA") == null
                && m.getContacts(Constants.TYPE_CONTACT_BLOCKED, "FRA") == null);
    }

    @Test
    public void aMessageShowsInTheOtherAccountsDialogsAndIsMarkedRead() {
        String bobPseudo = registerOtherUser("bob", MAN);
        Manager bob = connectOther(bobPseudo);
        Manager m = signInApp(registerOtherUser("alice", WOMAN));
        List<android.os.Message> receipts = new ArrayList<>();
        // Android recycles a Message once the handler returns, so the callback keeps a copy made
        // with obtain.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> receipts.add(android.os.Message.obtain(msg)));

        // as ChatFragment sends: the open dialog's partner, no content
        m.setCurrentDialog(m.getDialog(find(m, bobPseudo)));
        // The text holds & and < to check that it reaches bob byte for byte. A null Content sends
        // plain text, as ChatFragment does.
        m.sendMessage(handler, "Salut Bob & <co>", (Content) null);
        waitUntil("the send receipt", () -> !receipts.isEmpty());
        assertEquals(Constants.NOTIFICATION_MESSAGE_SENT, receipts.get(0).what);
        // The receipt carries the server id of the message, which bob's copy must match below.
        long id = receipts.get(0).getData().getLong("messageId");

        // bob has exactly one unread message before he fetches his dialogs.
        assertEquals(1, (int) ((Success<Integer>) bob.getNewMessagesCounter()).getData());
        assertEquals(1, bob.updateDialogs(dialogs(bob), "FRA"));
        // bob's dialog is keyed by alice's persistent id, and its first message is the one she
        // sent.
        Message received = bob.getDialog(me().getPersistentId()).getMessages().get(0);
        assertEquals("Salut Bob & <co>", received.getText());
        assertEquals(id, (long) received.getId());

        // Marking as read goes to the server. The wait polls bob's counter until it reaches 0, and
        // then alice's own dialog must show the read state.
        bob.markMessageAsRead(id);
        waitUntil("the message to be read", () -> ((Success<Integer>) bob.getNewMessagesCounter()).getData() == 0);
        assertTrue(dialogs(m).get(0).getMessages().get(0).getPropertyMessageStateRead());
    }

    @Test
    public void anUploadedPictureComesBackInTheProfile() throws Exception {
        Manager bob = connectOther(registerOtherUser("bob", MAN));
        Manager m = signInApp(registerOtherUser("alice", WOMAN));
        // A 40x40 picture filled with red is enough to be stored and served back.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);

        // The same URL must show in the uploader's profile and in the profile bob fetches.
        assertEquals(0, m.uploadPictureProfile(picture));
        String url = m.getContentsUploaded().get(0).getExternalUrl();
        assertEquals(url, m.getUserData(me(), "FRA").getContent().getExternalUrl());
        User seen = bob.getUserData(find(bob, me().getNickname()), "FRA");
        assertEquals(url, seen.getContent().getExternalUrl());

        // The URL is fetched for real, and the server must serve it as a non-empty JPEG with
        // status 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/jpeg", connection.getContentType());
        assertTrue(connection.getInputStream().readAllBytes().length > 0);
    }

    private CallResult signIn(Manager m, String pseudo, String password) {
        // blockingGet waits for the sign-in result, so callers check a finished CallResult.
        return m.signInUser(new UserIdentifiers(pseudo, password), app.getResources(),
                (LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).blockingGet();
    }

    /** Signs the app's Manager in (login, then live/connect), as the start screens do. */
    private Manager signInApp(String pseudo) {
        // Every account in these tests signs in with "secret1".
        assertTrue(signIn(manager(), pseudo, "secret1").isSuccess());
        return manager();
    }

    /** A connected user found by nickname, as the search lists it. */
    private static User find(Manager m, String nickname) {
        // Only the nickname is set, so no sex filter applies. named then fails the test if the
        // user is absent.
        CriteriaUser criteria = new CriteriaUser();
        criteria.setNickname(nickname);
        assertEquals(0, m.getUsersAndBotsWithCriteriaToLive(0, criteria, "FRA"));
        return named(m.getUsersWithCriteriaToLiveList(), nickname);
    }

    private static User named(List<User> users, String nickname) {
        // Nicknames are matched exactly, case included.
        for (User user : users) {
            if (nickname.equals(user.getNickname())) {
                return user;
            }
        }
        throw new AssertionError(nickname + " not in " + users);
    }

    private static ArrayList<Dialog> dialogs(Manager m) {
        // Assumes getNewMessages succeeded. Any other result type makes the cast throw.
        return ((Success<ArrayList<Dialog>>) m.getNewMessages()).getData();
    }
}
