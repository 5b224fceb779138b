/*
 * Tests profile editing end to end. Each test registers a fresh user, signs in through
 * MenuActivity and reaches the profile detail through the drawer header and Settings. It then
 * works on the profile through views and through dialog fragments found by tag. Results are
 * checked on screen and also through a second device signed in with the same pseudo, which reads
 * what the server stored. Gallery picks are simulated by answering the ACTION_PICK intent, through
 * the Robolectric shadow, with a file Uri. newUser sets pseudo and openMyProfile sets menu, and
 * the later helpers read both, so tests call them in that order.
 */
package com.m123.chat.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.MyProfileFragment;
import com.m123.chat.android.library.fragment.ProfileDetailFragment;
import com.m123.chat.android.library.fragment.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** My profile: opened from Settings, with its picture, description, preferences and albums. */
public class ProfileJobTest extends AppTestBase {

    /**
     * Set by openMyProfile; detail, dialog and the view helpers read it afterwards.
     */
    private MenuActivity menu;
    /**
     * Set by newUser; every later sign-in and server check relies on it.
     */
    private String pseudo;

    /** Registers a user; the returned Manager is a second device signed in as that user. */
    private Manager newUser() {
        pseudo = registerOtherUser("prof", Constants.USER_SEX_MAN);
        // Tests use this second device to upload pictures directly, before the profile is opened
        // on screen.
        return loggedInDevice(pseudo);
    }

    /** My profile as the server now sends it to its owner, albums included. */
    private User serverProfile() {
        Manager other = loggedInDevice(pseudo);
        // Calls loggedInDevice again on each call, so every check reads the profile as it stands
        // after the latest change.
        return other.getProfileVIPUser(other.getUser());
    }

    private static Bitmap picture(int color) {
        // A 40 by 30 bitmap filled with one color; the same color gives the same picture, which
        // pictureUploadRulesAreShown relies on to trigger the duplicate check.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private ProfileDetailFragment openMyProfile() {
        menu = signIn(pseudo, "secret1");
        // The drawer header opens Settings, where the profile row lives.
        click(menu.findViewById(R.id.headerLeftDrawerRelativeLayout));
        waitUntil("the settings", () -> currentFragment(menu) instanceof SettingsFragment);
        click(menu.findViewById(R.id.relativeSettingsLayoutMyProfile));
        // detail stays null until MyProfileFragment has put its child in detail_frame; waiting for
        // resumed also ensures its views exist.
        waitUntil("my profile", () -> detail() != null && detail().isResumed());
        return detail();
    }

    private ProfileDetailFragment detail() {
        Fragment top = currentFragment(menu);
        // Null when the top fragment is not MyProfileFragment, so the waits can keep polling.
        return top instanceof MyProfileFragment
                ? (ProfileDetailFragment) top.getChildFragmentManager().findFragmentById(R.id.detail_frame) : null;
    }

    private DialogFragment dialog(String tag) {
        // Null when no fragment with that tag is shown, which the waits use to detect a closed
        // dialog.
        return (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static <T extends View> T view(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    private void waitForToast(int message) {
        String expected = app.getString(message);
        // Only the latest toast is compared, so tests reset ShadowToast before expecting the same
        // message again; otherwise an earlier toast would satisfy the wait at once.
        waitUntil(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Chooses a picture in the gallery from the open picture dialog; the gallery answers with a file Uri. */
    private void pickFromGallery(DialogFragment contentDialog, int color) throws IOException {
        // The temp file is removed when the JVM exits.
        File file = File.createTempFile("gallery", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Encoded as JPEG at quality 90, so the gallery Uri points to a real image file.
            picture(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pickFromGallery(contentDialog, Uri.fromFile(file));
    }

    private void pickFromGallery(DialogFragment contentDialog, Uri uri) {
        // Reset so a toast from an earlier pick cannot satisfy a later wait.
        ShadowToast.reset();
        click(view(contentDialog, R.id.relativeLayoutContentFromGallery));
        // The gallery row must start an ACTION_PICK intent; the shadow records it, and the picked
        // Uri is sent back as a RESULT_OK result.
        Intent pick = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole response body of a plain GET.
            return in.readAllBytes();
        }
    }

    @Test
    public void myProfileShowsMyPseudoAndMyAlbumFromTheServer() {
        Manager mine = newUser();
        // uploadAlbumImage returns 0 here on success. Album 2 is the public one and album 1 the
        // private one, as the public child count below and getContentsAlbums in later tests show.
        assertEquals(0, mine.uploadAlbumImage(picture(Color.RED), 2, 0));
        ProfileDetailFragment detail = openMyProfile();
        // The login is compared ignoring case.
        assertTrue(pseudo.equalsIgnoreCase(((TextView) menu.findViewById(R.id.textViewLogin)).getText().toString()));
        assertEquals(View.VISIBLE, view(detail, R.id.editTextDescription).getVisibility());
        assertEquals(1, ((LinearLayout) view(detail, R.id.linearLayoutAlbumPhotoPublicContent)).getChildCount());
        // A count label shows only for an empty album: the public one has a photo, the private one
        // has none.
        assertEquals(View.GONE, view(detail, R.id.textViewAlbumPublicNr).getVisibility());
        assertEquals(View.VISIBLE, view(detail, R.id.textViewAlbumPrivateNr).getVisibility());
    }

    @Test
    public void uploadedProfilePictureIsServedBackInMyProfile() throws IOException {
        newUser();
        openMyProfile();
        click(menu.findViewById(R.id.imageViewProfilPictureEdit));
        DialogFragment pictureDialog = dialog("fragment_picture_profile");
        pickFromGallery(pictureDialog, Color.GREEN);
        waitForToast(R.string.textViewImageCaptureUploaded);
        // A successful upload closes the picture dialog.
        assertFalse(pictureDialog.isAdded());

        Content content = loggedInDevice(pseudo).getUser().getContent();
        assertNotNull(content);
        byte[] served = fetch(content.getExternalUrl());
        // A JPEG starts with the bytes FF D8, so the server must return the uploaded image as
        // JPEG.
        assertTrue(served.length > 2 && (served[0] & 0xff) == 0xff && (served[1] & 0xff) == 0xd8);
    }

    @Test
    public void pictureUploadRulesAreShown() throws IOException {
        newUser();
        openMyProfile();
        // The picture itself opens the same dialog as the edit icon.
        click(menu.findViewById(R.id.imageViewProfil));
        DialogFragment pictureDialog = dialog("fragment_picture_profile");
        pickFromGallery(pictureDialog, Color.GREEN);
        waitForToast(R.string.textViewImageCaptureUploaded);

        click(menu.findViewById(R.id.imageViewProfil));
        pictureDialog = dialog("fragment_picture_profile");
        pickFromGallery(pictureDialog, Color.GREEN);
        // The same green picture a second time is refused, and the dialog stays open.
        waitForToast(R.string.uploadPictureAlreadyExist);
        assertTrue(pictureDialog.isAdded());

        // A Uri to a missing file gives the invalid-gallery toast; it is checked at once, with no
        // wait.
        pickFromGallery(pictureDialog, Uri.fromFile(new File("/nonexistent/picture.jpg")));
        assertEquals(app.getString(R.string.textViewImageGalleryInvalid), ShadowToast.getTextOfLatestToast());

        // With no camera feature reported, the camera row only shows the no-camera toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        click(view(pictureDialog, R.id.relativeLayoutImageFromCamera));
        assertEquals(app.getString(R.string.textViewNoCamera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingMyPictureRestoresTheAvatarAndDisablesDelete() {
        // The picture is uploaded before sign-in, so me() already has content when the profile
        // opens.
        newUser().uploadPictureProfile(picture(Color.BLUE));
        openMyProfile();
        assertNotNull(me().getContent());
        click(menu.findViewById(R.id.imageViewProfil));
        click(view(dialog("fragment_picture_profile"), R.id.relativeLayoutContentDelete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits for both the local content to clear and the dialog to close before asking the
        // server.
        waitUntil("the deletion", () -> me().getContent() == null && dialog("fragment_picture_profile") == null);
        assertNull(loggedInDevice(pseudo).getUser().getContent());

        click(menu.findViewById(R.id.imageViewProfil));
        // With no picture left, the delete row is disabled.
        assertFalse(view(dialog("fragment_picture_profile"), R.id.relativeLayoutContentDelete).isEnabled());
    }

    @Test
    public void descriptionIsSavedThenDeleted() {
        newUser();
        ProfileDetailFragment detail = openMyProfile();
        EditText description = view(detail, R.id.editTextDescription);
        // Accents, an ampersand and angle brackets must come back from the server unchanged.
        description.setText("Bonjour à tous & <bienvenue>");
        click(view(detail, R.id.buttonValidateDescription));
        waitForToast(R.string.descriptionValidateVIP);
        assertEquals("Bonjour à tous & <bienvenue>", loggedInDevice(pseudo).getUser().getComment());

        ShadowToast.reset();
        description.setText("");
        click(view(detail, R.id.buttonValidateDescription));
        // Saving an empty description shows a different toast from a non-empty one.
        waitForToast(R.string.descriptionValidate);
        assertTrue(loggedInDevice(pseudo).getUser().getComment() == null || loggedInDevice(pseudo).getUser().getComment().isEmpty());
    }

    @Test
    public void descriptionRules() {
        newUser();
        ProfileDetailFragment detail = openMyProfile();
        EditText description = view(detail, R.id.editTextDescription);
        View validate = view(detail, R.id.buttonValidateDescription);
        ShadowToast.reset();
        // Neither the placeholder text nor an empty field, with no description saved yet, may give
        // any toast, and the button stays enabled.
        description.setText(app.getString(R.string.editPresentation));
        click(validate);
        description.setText("");
        click(validate);
        settle(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(validate.isEnabled());

        // 2001 characters must show the invalid-comment error and leave the server comment null.
        description.setText(new String(new char[2001]).replace('\0', 'a'));
        click(validate);
        waitUntil("the error", () -> view(detail, R.id.errorUpdateDescriptionTextView).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.commentInvalid), text(detail, R.id.errorUpdateDescriptionTextView));
        assertNull(loggedInDevice(pseudo).getUser().getComment());
    }

    /** Ticks the given boxes of the preferences dialog, saves, and waits for the dialog to close. */
    private void savePreferences(int... boxes) {
        click(view(detail(), R.id.buttonEditSetting));
        DialogFragment settings = dialog("fragment_setting");
        // All five boxes are cleared first so that only the given ones end up ticked, whatever the
        // dialog opened with.
        for (int box : new int[] {R.id.genderManDatingUpdateCheckBox, R.id.genderWomanDatingUpdateCheckBox,
                R.id.datingTypeChatUpdateCheckBox, R.id.datingTypeFunUpdateCheckBox, R.id.datingTypeSeriousUpdateCheckBox}) {
            ((CheckBox) view(settings, box)).setChecked(false);
        }
        for (int box : boxes) {
            ((CheckBox) view(settings, box)).setChecked(true);
        }
        click(view(settings, R.id.datingUpdateButton));
        // The dialog closing marks the save as done.
        waitUntil("the saved preferences", () -> dialog("fragment_setting") == null);
    }

    @Test
    public void datingPreferencesAreSavedAndShown() {
        newUser();
        ProfileDetailFragment detail = openMyProfile();
        savePreferences(R.id.genderWomanDatingUpdateCheckBox, R.id.datingTypeChatUpdateCheckBox,
                R.id.datingTypeSeriousUpdateCheckBox);
        // The label puts the gender line first, then the types joined by " / "; the chat box is
        // shown as searchTypeFriend.
        assertEquals(app.getString(R.string.profileDatingSearchGender) + " " + app.getString(R.string.woman) + "\n"
                        + app.getString(R.string.profileDatingSearchType) + " " + app.getString(R.string.searchTypeFriend)
                        + " / " + app.getString(R.string.searchTypeSerious),
                text(detail, R.id.textViewSettingLabel));
        User saved = loggedInDevice(pseudo).getUser();
        // Woman, chat and serious give service type 3, dating type 2 and sex 2.
        assertEquals(Integer.valueOf(3), saved.getServiceType());
        assertEquals(Integer.valueOf(2), saved.getDatingInformations().getType());
        assertEquals(Integer.valueOf(2), saved.getDatingInformations().getSex());
    }

    @Test
    public void datingPreferenceBoxesMapToServiceTypeAndSex() {
        newUser();
        openMyProfile();
        int man = R.id.genderManDatingUpdateCheckBox;
        int woman = R.id.genderWomanDatingUpdateCheckBox;
        int chat = R.id.datingTypeChatUpdateCheckBox;
        int fun = R.id.datingTypeFunUpdateCheckBox;
        int serious = R.id.datingTypeSeriousUpdateCheckBox;
        // Each row holds the boxes, then the expected service type, dating type and sex. The rows
        // fit sums: sex is man 1 plus woman 2; dating type is fun 1 plus serious 2, with chat
        // adding nothing; service type is 1 for chat plus 2 when fun or serious is ticked. For
        // example man, chat and fun give 3, 1 and 1, and no box gives 0, 0 and 0.
        Object[][] cases = {
                {new int[] {man, chat}, 1, 0, 1},
                {new int[] {woman, fun}, 2, 1, 2},
                {new int[] {man, woman, fun, serious}, 2, 3, 3},
                {new int[] {man, chat, fun}, 3, 1, 1},
                {new int[] {}, 0, 0, 0},
        };
        for (Object[] c : cases) {
            savePreferences((int[]) c[0]);
            // All rows run one after another in the same session; me() is read after each save.
            User user = me();
            assertEquals(c[1], user.getServiceType());
            assertEquals(c[2], user.getDatingInformations().getType());
            assertEquals(c[3], user.getDatingInformations().getSex());
        }
    }

    @Test
    public void heightAndWeightAreSavedAndShown() {
        newUser();
        ProfileDetailFragment detail = openMyProfile();
        click(view(detail, R.id.buttonEditPersonalData));
        DialogFragment personal = dialog("fragment_setting");
        SeekBar height = view(personal, R.id.seekBarHeight);
        SeekBar weight = view(personal, R.id.seekBarWeight);
        // Maximum height is shown as 2.20 and stored as 220, and weight progress 30 is shown and
        // stored as 70.
        height.setProgress(height.getMax());
        weight.setProgress(30);
        click(view(personal, R.id.buttonOk));
        waitUntil("the saved data", () -> dialog("fragment_setting") == null);
        // DecimalFormat "0.00" formats 2.2 the same way the label is expected to show the height.
        assertEquals(app.getString(R.string.profileSize, new DecimalFormat("0.00").format(2.2f)) + " - " + app.getString(R.string.profileWeight, "70"),
                text(detail, R.id.textViewPersonalDataLabel));
        User saved = loggedInDevice(pseudo).getUser();
        assertEquals(Integer.valueOf(220), saved.getHeight());
        assertEquals(Integer.valueOf(70), saved.getWeight());
    }

    @Test
    public void photoIsAddedToMyPrivateAlbum() throws IOException {
        newUser();
        ProfileDetailFragment detail = openMyProfile();
        click(view(detail, R.id.buttonAlbumPrivateHelp));
        assertEquals(app.getString(R.string.dialogHelpAlbumPrivateMsg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The help alert is dismissed so that later lookups of the latest alert do not find it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        click(view(detail, R.id.buttonEditAlbumPrivate));
        DialogFragment albumDialog = dialog("fragment_picture_profile");
        // The album dialog hides the delete row.
        assertEquals(View.GONE, view(albumDialog, R.id.relativeLayoutContentDelete).getVisibility());
        pickFromGallery(albumDialog, Color.YELLOW);
        waitForToast(R.string.textViewImageCaptureUploaded);
        User saved = serverProfile();
        // The photo lands in album 1, the private one, and album 2 stays empty.
        assertEquals(1, saved.getContentsAlbums(1, 0).size());
        assertEquals(0, saved.getContentsAlbums(2, 0).size());
    }

    private LinearLayout publicPhotos() {
        return view(detail(), R.id.linearLayoutAlbumPhotoPublicContent);
    }

    private LinearLayout privatePhotos() {
        return view(detail(), R.id.linearLayoutAlbumPhotoPrivateContent);
    }

    private static void touch(View thumbnail, long pressMillis) {
        // Both events are at 0,0, and a pause between down and up turns the touch into a long
        // press; 0 ms gives a tap.
        thumbnail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        if (pressMillis > 0) {
            try {
                Thread.sleep(pressMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that Thread.sleep cleared.
                Thread.currentThread().interrupt();
            }
        }
        thumbnail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs the main looper so the handlers the touch posted take effect before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a thumbnail and taps one row of the album item dialog. */
    private void manage(View thumbnail, int row) {
        touch(thumbnail, 600);
        // As the tests use them, row 1 sets the photo as the profile picture, row 2 moves it to
        // the private album and row 3 deletes it after a confirmation.
        click(view(dialog("fragment_contentalbum"), row));
    }

    @Test
    public void albumItemIsMovedSetAsPictureAndDeleted() {
        Manager mine = newUser();
        mine.uploadAlbumImage(picture(Color.RED), 2, 0);
        mine.uploadAlbumImage(picture(Color.BLUE), 2, 0);
        openMyProfile();
        assertEquals(2, publicPhotos().getChildCount());

        manage(publicPhotos().getChildAt(0), R.id.relativeLayoutContentAlbumDialog2);
        waitUntil("the move", () -> privatePhotos().getChildCount() == 1);
        assertEquals(1, publicPhotos().getChildCount());
        assertEquals(1, serverProfile().getContentsAlbums(1, 0).size());

        // The id of the remaining public photo is kept so it can be compared with the profile
        // picture set from it.
        String remaining = serverProfile().getContentsAlbums(2, 0).get(0).getId();
        manage(publicPhotos().getChildAt(0), R.id.relativeLayoutContentAlbumDialog1);
        waitForToast(R.string.textViewImageCaptureUploaded);
        assertEquals(remaining, loggedInDevice(pseudo).getUser().getContent().getId());

        manage(privatePhotos().getChildAt(0), R.id.relativeLayoutContentAlbumDialog3);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The private count label comes back once the private album is empty.
        waitUntil("the deletion", () -> view(detail(), R.id.textViewAlbumPrivateNr).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, privatePhotos().getVisibility());
        waitUntil("the deletion on the server", () -> serverProfile().getContentsAlbums(1, 0).isEmpty());
        assertEquals(1, serverProfile().getContentsAlbums(2, 0).size());
    }

    @Test
    public void settingTheSamePictureTwiceIsAlreadyInModeration() {
        newUser().uploadAlbumImage(picture(Color.RED), 2, 0);
        openMyProfile();
        manage(publicPhotos().getChildAt(0), R.id.relativeLayoutContentAlbumDialog1);
        waitForToast(R.string.textViewImageCaptureUploaded);
        manage(publicPhotos().getChildAt(0), R.id.relativeLayoutContentAlbumDialog1);
        // Setting the same photo again gives the moderation toast, and the album dialog stays
        // open.
        waitForToast(R.string.uploadPictureAlreadyModeration);
        assertNotNull(dialog("fragment_contentalbum"));
    }

    @Test
    public void tappingAThumbnailOpensTheAlbumAtThatPhoto() {
        Manager mine = newUser();
        mine.uploadAlbumImage(picture(Color.RED), 2, 0);
        mine.uploadAlbumImage(picture(Color.BLUE), 2, 0);
        openMyProfile();
        // Tapping the second of two thumbnails must open the album at index 1, with two dots and
        // no abuse button.
        touch(publicPhotos().getChildAt(1), 0);
        DialogFragment album = dialog("fragment_album");
        assertNotNull(album);
        ViewPager pager = view(album, R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, ((LinearLayout) view(album, R.id.linearLayoutDot)).getChildCount());
        assertEquals(View.GONE, view(album, R.id.buttonAbuse).getVisibility());
    }

    @Test
    public void interestsAreComingSoonAndMyPositionIsOnTheMap() {
        newUser();
        ProfileDetailFragment detail = openMyProfile();
        click(view(detail, R.id.buttonEditInterests));
        assertEquals(app.getString(R.string.comingSoon), ShadowToast.getTextOfLatestToast());

        assertEquals(View.VISIBLE, view(detail, R.id.relativeLayoutMap).getVisibility());
        // Runs the main looper two seconds ahead before looking up the map fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SupportMapFragment mapFragment = (SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.frameLayoutMap);
        List<GoogleMap> maps = new ArrayList<>();
        // getMapAsync hands the map to the callback, which stores it in the list that the wait
        // polls.
        mapFragment.getMapAsync(maps::add);
        waitUntil("the map", () -> !maps.isEmpty());
        // Exactly one marker is expected, within 0.001 of latitude 48.8566.
        assertEquals(1, maps.get(0).getMarkersForTest().size());
        assertEquals(48.8566, maps.get(0).getMarkersForTest().get(0).getPosition().latitude, 0.001);
    }
}
