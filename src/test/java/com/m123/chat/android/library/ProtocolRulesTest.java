/*
 * Checks, against the in-process stub chat server that AppTestBase sets up, how requests encode
 * their parameters, how they report error codes, and how each SAX handler maps answer XML onto the
 * beans. The network tests send real requests with synchronousSend and then inspect what the
 * server recorded or what the request parsed. The parsing tests skip the network and feed literal
 * answer bodies through the parse helper, which builds the reader the same way Request does. The
 * Probe subclass pins down the order inside Request: parsing first, then afterParsing, then the
 * error code is read. The bean test round-trips Parcelables through a real Parcel and renders one
 * through an ArrayAdapter, as the screens do.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.http.Localization;
import com.m123.chat.android.library.http.SendMailHotline;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.live.message.MarkMessageAsRead;
import com.m123.chat.android.library.http.live.message.SendMessage;
import com.m123.chat.android.library.http.rtdn.GetLastRTDNTypeByProduct;
import com.m123.chat.android.library.http.rtdn.SetRTDNPurchaseToken;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxConfigurationHandler;
import com.m123.chat.android.library.http.saxHandler.SaxContentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxDialogsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxGetContentHandler;
import com.m123.chat.android.library.http.saxHandler.SaxGetCountriesHandler;
import com.m123.chat.android.library.http.saxHandler.SaxGetProfileHandler;
import com.m123.chat.android.library.http.saxHandler.SaxGetUserToLiveHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;
import com.m123.chat.android.library.http.saxHandler.SaxLoginProfileHandler;
import com.m123.chat.android.library.http.saxHandler.SaxLongHandler;
import com.m123.chat.android.library.http.saxHandler.SaxPseudoAndPwdHandler;
import com.m123.chat.android.library.http.saxHandler.SaxSendMessageHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import chatserver.ChatServer;

/**
 * The rules the jobs rest on: how http.core.Request encodes, reports and posts; how the SAX
 * handlers read the server's answers (protocol.md 1.5 and 3); the beans' rules the screens use.
 */
public class ProtocolRulesTest extends AppTestBase {

    /**
     * Covers encoding: null parameters are left out, markup passes through unescaped, and a
     * String[] parameter becomes one element per value.
     */
    @Test
    public void requestOmitsNullValuesRepeatsArraysKeepsMarkupAndEscapesText() {
        // null latitude and longitude are left out: the server refuses a "null" number
        Localization localization = new Localization(config(), null);
        // Localization is built with a null handler, so only the fields it fills after the
        // synchronous call are checked.
        localization.synchronousSend();
        assertEquals(0, localization.getErrorCode());
        assertEquals("FRA", localization.getCountryCode());

        // plain text is escaped, a value starting with '<' goes as it is
        int sent = server.mails().size();
        new SendMailHotline(config(), null, null, "me@example.org", "hotline@example.org", "Bug <2> & co",
                "<![CDATA[<b>gras</b> & plus]]>", "app", "18.05", "id", "1x1", "1", "35", "model", "wifi").synchronousSend();
        // The index is taken before sending, so this picks the mail this request added and not one
        // left by an earlier test.
        ChatServer.Mail mail = server.mails().get(sent);
        assertEquals("Bug <2> & co", mail.subject());
        // The CDATA wrapper is not part of the body the server stores, so the markup arrived raw
        // while the plain subject arrived intact.
        assertTrue(mail.body().startsWith("<b>gras</b> & plus\n"));

        // a String[] gives one element per value
        String pseudo = registerOtherUser("rtdn", Constants.USER_SEX_MAN);
        Manager other = new Manager(config());
        // A login result of 0 means success; the profile id is needed below, because purchase
        // tokens are tied to a user.
        assertEquals(0, other.login(pseudo, "secret1", "FRA"));
        int userId = other.getUser().getProfileId();
        String token = newPseudo("token");
        new SetRTDNPurchaseToken(config(), userId, token).synchronousSend();
        server.notifyPurchase(token, "premium_1m", 4);
        server.notifyPurchase(token, "voice_1m", 5);
        // Two notifications went to one token, one per product, so a single request naming both
        // products must return both pairs, in the order the products were passed.
        GetLastRTDNTypeByProduct last = new GetLastRTDNTypeByProduct(config(), userId, new String[] { "premium_1m", "voice_1m" });
        last.synchronousSend();
        assertEquals("[premium_1m-4, voice_1m-5]", last.getLastRTDNTypeByProducts().toString());
    }

    /**
     * Covers when a request sets its error code relative to afterParsing, and the value it takes
     * when the call fails.
     */
    @Test
    public void errorCodeIsSetBeforeAfterParsingAndFailuresGiveOne() {
        List<android.os.Message> posted = new ArrayList<>();
        // The copy is needed because the looper recycles a Message after dispatch, which would
        // clear its what and data before the asserts read them.
        Handler ui = new Handler(Looper.getMainLooper(), msg -> posted.add(android.os.Message.obtain(msg)));

        // a refused send: afterParsing already sees the server's code and posts it with the pseudo
        new SendMessage(config(), ui, "no-such-session", 0, "TchatchePass1", "Salut", 0, null, "bob", (short) 0)
                .synchronousSend();
        // Robolectric's main looper only runs posted messages when idled, so without this the list
        // stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        // The session id is unknown to the server, so the first posted message carries the
        // invalid-session code, plus the receiver pseudo in its Bundle.
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID, posted.get(0).what);
        assertEquals("bob", posted.get(0).getData().getString("messageReceiverPseudo"));

        // without a handler, sendMessage does nothing
        MarkMessageAsRead read = new MarkMessageAsRead(config(), "no-such-session", 1);
        read.synchronousSend();
        assertEquals(Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID, read.getErrorCode());

        // no answer (HTTP 404): code 1, afterParsing still runs, nothing parsed
        Probe probe = new Probe("no/such/function");
        probe.synchronousSend();
        assertEquals(Constants.HTTP_RESPONSE_CODE_FAILURE, probe.getErrorCode());
        // The -1 sentinel was overwritten, so afterParsing ran, and it already saw the failure
        // code.
        assertEquals(Constants.HTTP_RESPONSE_CODE_FAILURE, probe.codeInAfterParsing);
        assertEquals(0, probe.handler.getValue());
        // Still the single message from SendMessage: neither MarkMessageAsRead nor Probe had a
        // handler to post to.
        assertEquals(1, posted.size());
    }

    /**
     * Pure parsing tests: errorCode is read at any depth, strings are URL-decoded, and leaves that
     * are missing keep their defaults.
     */
    @Test
    public void scalarHandlersReadTheCodeAnywhereDecodeStringsAndDefaultMissingLeaves() throws Exception {
        // The errorCode leaf sits inside another element here and is still read.
        assertEquals(2013, parse(new SaxEmptyHandler(), "<a><errorCode>2013</errorCode></a>").getErrorCode());
        // An empty body still parses, because parse wraps it in a root element, and the code stays
        // at its default of 0.
        assertEquals(0, parse(new SaxEmptyHandler(), "").getErrorCode());
        // The handler URL-decodes its leaves: '+' becomes a space and percent escapes become their
        // characters, as the two asserts show.
        SaxPseudoAndPwdHandler ids = parse(new SaxPseudoAndPwdHandler(), "<pseudo>b%C3%A9a+t</pseudo><password>p%26w%3C</password>");
        assertEquals("béa t", ids.getPseudo());
        assertEquals("p&w<", ids.getPassword());

        assertEquals(3, parse(new SaxIntHandler(), "<counter>3</counter>").getValue());
        // An errorCode leaf does not feed the int value, which stays 0; the same holds for the
        // long handler below.
        assertEquals(0, parse(new SaxIntHandler(), "<errorCode>0</errorCode>").getValue());
        assertEquals(0L, parse(new SaxLongHandler(), "<errorCode>0</errorCode>").getValue());
        assertTrue(parse(new SaxBooleanHandler(), "<valid>true</valid>").isValue());
        // no whitespace in leaves: "true " is false, an empty number throws (Request then gives 1)
        assertFalse(parse(new SaxBooleanHandler(), "<valid>true </valid>").isValue());
        // An empty leaf reaches integer parsing as an empty string and throws; inside Request that
        // failure becomes code 1.
        assertThrows(NumberFormatException.class, () -> parse(new SaxIntHandler(), "<counter></counter>"));
    }

    /**
     * Covers the login, live-user and user-list handlers: each nested element fills its own bean,
     * and no leaf overwrites another.
     */
    @Test
    public void userHandlersReadOffsetDatesAndKeepContactsDatingAndContentsApart() throws Exception {
        SaxLoginProfileHandler login = parse(new SaxLoginProfileHandler(), "<sessionIdentifier>S1</sessionIdentifier>"
                + "<newFollowersCounter>2</newFollowersCounter><buddies><persistendIdentification>TchatchePass7</persistendIdentification>"
                + "<nickname>al%C3%AFce</nickname><sex>1</sex><datingInformations><sex>2</sex></datingInformations></buddies><user>"
                + "<persistendIdentification>TchatchePass42</persistendIdentification><nickname>bob</nickname><sex>0</sex>"
                + "<datingInformations><sex>2</sex><type>3</type></datingInformations><birthDate>1990-05-12+00:00</birthDate>"
                + "<connectionDate>2024-05-01T10:00:00+00:00</connectionDate></user>"
                + "<blacklist><persistendIdentification>TchatchePass9</persistendIdentification><nickname>eve</nickname><sex>1</sex></blacklist>");
        User me = login.getUser();
        assertEquals("TchatchePass42", me.getPersistentId());
        assertEquals(0, (int) me.getSex());
        // The outer sex 0 and the nested datingInformations sex 2 land on different beans, even
        // though both use the same leaf name.
        assertEquals(2, (int) me.getDatingInformations().getSex());
        assertEquals("alïce", login.getBuddyList().get(0).getNickname());
        // The buddy keeps its own sex 1; the datingInformations sex 2 inside the buddy does not
        // replace it.
        assertEquals(1, (int) login.getBuddyList().get(0).getSex());
        assertEquals("eve", login.getBlackList().get(0).getNickname());
        assertEquals(2, login.getNbNewFollowers());
        // GregorianCalendar months start at 0, so 4 is May; the date with its "+00:00" suffix is
        // expected to equal local midnight.
        assertEquals(new GregorianCalendar(1990, 4, 12).getTime(), me.getBirthDate());
        // The offset is expected to be dropped, so the connection time is read as 10:00 in the
        // default time zone.
        assertEquals(new GregorianCalendar(2024, 4, 1, 10, 0, 0).getTime(), me.getConnectionDate());
        // No profileId leaf was sent, so the boxed field stays null instead of becoming 0.
        assertNull(me.getProfileId());
        // without a '+' offset the date is kept
        assertEquals(new GregorianCalendar(1990, 4, 12).getTime(),
                parse(new SaxGetUserToLiveHandler(), "<user><birthDate>1990-05-12</birthDate></user>").getUser().getBirthDate());

        // Two users elements make two users; the first also holds two contents and a
        // datingInformations whose sex must not replace its sex 1.
        ArrayList<User> users = parse(new SaxUsersHandler(), "<users><sex>1</sex><contents><id>p7</id><type>0</type>"
                + "<externalUrl>http%3A%2F%2Fh%2Fc%3Fid%3D7</externalUrl></contents><datingInformations><sex>3</sex></datingInformations>"
                + "<contents><id>p8</id></contents></users><users><sex>0</sex></users>").getUsers();
        assertEquals(2, users.size());
        assertEquals(1, (int) users.get(0).getSex());
        assertEquals("http://h/c?id=7", users.get(0).getContent().getExternalUrl());
        // The second user had no contents element, so it has no content object at all.
        assertNull(users.get(1).getContent());
    }

    /**
     * Covers the dialog and send-message handlers: the other user, the messages and their contents
     * each stay in their own beans.
     */
    @Test
    public void dialogAndSendHandlersKeepMessagesContentsAndRecipientApart() throws Exception {
        Dialog dialog = parse(new SaxDialogsHandler(), "<dialogs><otheruser><persistendIdentification>TchatchePass7</persistendIdentification>"
                + "<sex>1</sex><datingInformations><sex>2</sex></datingInformations><connected>true</connected>"
                + "<contents><id>p7</id></contents></otheruser><messages><id>501</id><date>2024-05-01T10:00:00+00:00</date>"
                + "<isRead>false</isRead><indexInDialog>0</indexInDialog><text>Salut+%26+%3Cbise%3E</text><priority>1</priority>"
                + "<contents><id>c9</id><type>2</type></contents></messages></dialogs>").getDialogs().get(0);
        assertEquals(1, (int) dialog.getOtherUser().getSex());
        // The other user's contents become that user's content, kept apart from the message
        // contents further down.
        assertEquals("p7", dialog.getOtherUser().getContent().getId());
        Message message = dialog.getMessages().get(0);
        assertEquals(501L, (long) message.getId());
        // The message text is URL-decoded, so the escaped ampersand and angle brackets come back
        // as literal characters.
        assertEquals("Salut & <bise>", message.getText());
        assertEquals(new GregorianCalendar(2024, 4, 1, 10, 0, 0).getTime(), message.getDate());
        assertEquals(1, message.getPriority());
        // Within a message, contents leaves go to a list on the message; here it holds the single
        // c9 entry of type 2.
        assertEquals("c9", message.getContents().get(0).getId());
        assertEquals(2, (int) message.getContents().get(0).getType());

        // messageId counts only before <recipient>, whose leaves all go to the recipient
        SaxSendMessageHandler sent = parse(new SaxSendMessageHandler(),
                "<messageId>502</messageId><recipient><nickname>alice</nickname><connected>true</connected></recipient>");
        // Here messageId comes before recipient, so it is read; the nickname inside recipient goes
        // to the user.
        assertEquals(502L, sent.getMessageId());
        assertEquals("alice", sent.getUser().getNickname());
        // Once recipient has been entered, a later messageId counts as a recipient leaf, so the
        // message id stays 0.
        assertEquals(0L, parse(new SaxSendMessageHandler(), "<recipient><nickname>a</nickname></recipient><messageId>503</messageId>")
                .getMessageId());
    }

    /**
     * Covers profile/get and the content handlers: the picture, the album metadata and the album
     * contents stay apart.
     */
    @Test
    public void contentHandlersKeepAlbumContentAndDatingLeavesApart() throws Exception {
        SaxGetProfileHandler profile = parse(new SaxGetProfileHandler(), "<showPrivateAlbums>true</showPrivateAlbums><user>"
                + "<persistendIdentification>TchatchePass42</persistendIdentification><sex>0</sex><datingInformations><sex>2</sex>"
                + "</datingInformations><interests>Sport</interests>"
                + "<interests>Cin%C3%A9ma</interests><contents><id>c1</id><type>0</type><databaseId>1</databaseId></contents>"
                + "<contentsAlbums><id>a-2-0</id><status>2</status><type>0</type><contents><id>c2</id><type>0</type></contents>"
                + "<contents><id>c3</id><type>0</type></contents></contentsAlbums>"
                + "<contentsAlbums><contents><id>c4</id><type>1</type></contents><id>a-1-1</id><status>1</status><type>1</type>"
                + "</contentsAlbums></user>");
        User user = profile.getUser();
        assertTrue(profile.isShowPrivateAlbums());
        // The user's own contents element becomes its picture, apart from the contents nested in
        // the albums.
        assertEquals("c1", user.getContent().getId());
        assertEquals(0, (int) user.getSex());
        assertEquals(Arrays.asList("Sport", "Cinéma"), user.getInterests());
        assertEquals("a-2-0", user.getAlbums().get(0).getId());
        // The first album, status 2 and type 0, has two contents, c2 and c3, both filed under it.
        assertEquals(2, user.getContentsAlbums(2, 0).size());
        // In the second album the contents come before its id, status and type, and they are still
        // filed under status 1, type 1.
        assertEquals("c4", user.getContentsAlbums(1, 1).get(0).getId());

        List<Content> uploaded = parse(new SaxContentsHandler(), "<contents><id>c5</id><databaseId>5</databaseId></contents>"
                + "<contents><id>c6</id></contents>").getContents();
        // databaseId is parsed as a number; the second entry has none and keeps only its id.
        assertEquals(5, uploaded.get(0).getDatabaseId());
        assertEquals("c6", uploaded.get(1).getId());
        assertEquals("http://h/content/c2?type=0", parse(new SaxGetContentHandler(), "<content><id>c2</id>"
                + "<externalUrl>http%3A%2F%2Fh%2Fcontent%2Fc2%3Ftype%3D0</externalUrl></content>").getContent().getExternalUrl());
    }

    /**
     * Covers the configuration and country handlers; configuration leaves are only taken once the
     * configuration element is open.
     */
    @Test
    public void configurationHandlerNeedsTheConfigurationFirst() throws Exception {
        Configuration configuration = parse(new SaxConfigurationHandler(), "<configuration><allowConnectiontimeOut>140"
                + "</allowConnectiontimeOut><interstitielRefreshTimerAdmob>5 15 30</interstitielRefreshTimerAdmob>"
                + "<lastVersionConfiguration><optionalUpdate>true</optionalUpdate><versionName>18.05</versionName>"
                + "</lastVersionConfiguration></configuration>").getConfiguration();
        // The leaf allowConnectiontimeOut is exposed under the getter name used here.
        assertEquals(140, configuration.getCheckStateAfterConnectionTime());
        assertEquals(Arrays.asList(5, 10, 15), configuration.getInterstitielRefreshTimeList());
        assertEquals("18.05", configuration.getVersionning().getVersionName());
        // A configuration leaf that comes before the configuration element has no object to go
        // into, so parsing throws.
        assertThrows(NullPointerException.class,
                () -> parse(new SaxConfigurationHandler(), "<allowConnectiontimeOut>140</allowConnectiontimeOut><configuration/>"));

        List<Country> countries = parse(new SaxGetCountriesHandler(), "<countries><iso3166_alpha3Code>CIV</iso3166_alpha3Code>"
                + "<label>C%C3%B4te+d%27Ivoire</label></countries><countries><iso3166_alpha3Code>FRA</iso3166_alpha3Code>"
                + "<label>France</label></countries>").getCountries();
        assertEquals(2, countries.size());
        // The country label is URL-decoded, like the other string leaves.
        assertEquals("Côte d'Ivoire", countries.get(0).getLabel());
    }

    /**
     * Beans that screens pass in Bundles must survive a Parcel round trip and keep their equality
     * rules.
     */
    @Test
    public void beansKeepEqualityLabelsAndParcelsAsTheScreensUseThem() {
        // the country filter is handed over in a Bundle, then matched against a fresh country list
        Bundle arguments = new Bundle();
        // The lower-case code is deliberate: the match against "FRA" below shows that equality
        // ignores the code's case.
        arguments.putParcelableArrayList("LIST_COUNTRIES_FILTERED", new ArrayList<>(List.of(new Country("fra", "France"))));
        Content content = new Content();
        content.setBase("album");
        content.setId("c2");
        content.setExternalUrl("http://h/content/c2?type=0");
        content.setDatabaseId(2);
        Album album = new Album();
        album.setId("a-2-0");
        album.setStatus(2);
        album.setContents(new ArrayList<>(List.of(content)));
        arguments.putParcelable("BUNDLE_DATA_ALBUM_CONTENT", content);
        arguments.putParcelable("ALBUM", album);

        // Writing to and reading back from a real Parcel runs each bean's Parcelable code, which
        // keeping the Bundle in memory would skip.
        Bundle back = marshalled(arguments);
        ArrayList<Country> filtered = back.getParcelableArrayList("LIST_COUNTRIES_FILTERED");
        assertTrue(filtered.contains(new Country("FRA", "France")));
        // Equality compares the country code and ignores the label, so the same label with another
        // code is a different country.
        assertNotEquals(new Country("FRA", "France"), new Country("BEL", "France"));
        assertEquals(new Country("FRA", "x").hashCode(), new Country("fra", "y").hashCode());
        Content contentBack = back.getParcelable("BUNDLE_DATA_ALBUM_CONTENT");
        // The type was never set, so it comes back as null instead of 0 after unparcelling.
        assertEquals("album/c2/2/http://h/content/c2?type=0/null", contentBack.getBase() + "/" + contentBack.getId() + "/"
                + contentBack.getDatabaseId() + "/" + contentBack.getExternalUrl() + "/" + contentBack.getType());
        Album albumBack = back.getParcelable("ALBUM");
        assertEquals("a-2-0", albumBack.getId());
        assertEquals(2, albumBack.getStatus());
        assertEquals("c2", albumBack.getContents().get(0).getId());

        // the department spinners show the label
        Department department = new Department();
        department.setIdentifier("75");
        department.setLabel("Paris");
        // ArrayAdapter shows each item's toString in the TextView, so this checks that a
        // Department renders as its label.
        ArrayAdapter<Department> adapter = new ArrayAdapter<>(app, R.layout.spinner_item, List.of(department));
        assertEquals("Paris", ((TextView) adapter.getView(0, null, new FrameLayout(app))).getText().toString());
    }

    private static String config() {
        // The configuration id string from the app resources, passed to every request built here.
        return app().getString(R.string.HTTP_CONFIGURATION_ID);
    }

    /** Parses an answer body as Request does: namespace-aware SAX into the handler. */
    private static <H extends SaxHandler> H parse(H handler, String body) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is set because Request sets it too, so the handlers see element
        // names the same way they do in the app.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        // Wrapping in response gives the fragments a single root, which SAX requires, and lets an
        // empty body parse.
        reader.parse(new InputSource(new StringReader("<response>" + body + "</response>")));
        return handler;
    }

    private static Bundle marshalled(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        try {
            bundle.writeToParcel(parcel, 0);
            // Resets the read position, which writing left at the end of the data.
            parcel.setDataPosition(0);
            Bundle back = Bundle.CREATOR.createFromParcel(parcel);
            // Without the app's class loader the Bundle could not find the Content and Album
            // classes when it unparcels them.
            back.setClassLoader(Content.class.getClassLoader());
            return back;
        } finally {
            // Recycling in finally returns the Parcel to the pool even when unparcelling throws.
            parcel.recycle();
        }
    }

    /** A request to a function of the test's choice, recording what afterParsing sees. */
    private static final class Probe extends Request {
        /**
         * The same instance is installed in beforeParsing and returned from getSaxHandler, so
         * whatever parsing does shows up here.
         */
        final SaxIntHandler handler = new SaxIntHandler();
        /**
         * The -1 sentinel stays only if afterParsing never runs.
         */
        int codeInAfterParsing = -1;

        Probe(String function) {
            // With a null handler this request never posts an Android message.
            super(null, function, config());
        }

        @Override
        protected void beforeParsing(XMLReader xr) {
            xr.setContentHandler(handler);
        }

        @Override
        protected void afterParsing() {
            // Records the error code as it stands when afterParsing runs, after any parsing and
            // before the caller reads it.
            codeInAfterParsing = errorCode;
        }

        @Override
        protected SaxHandler getSaxHandler() {
            return handler;
        }
    }
}
