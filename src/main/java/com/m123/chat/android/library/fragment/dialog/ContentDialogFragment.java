/*
 * Shows a dialog that replaces the profile picture or an album image with a picture from the
 * camera or the gallery, and can delete the profile picture. A row click starts the matching
 * activity for result, and onActivityResult decodes the image at imageUri with downsampling and
 * rotation before uploadContent sends it through the Manager on a background thread. The upload
 * and delete threads each post a Message to a Handler on the main looper. Its updateView
 * re-enables the rows, hides the progress bar, then shows an error or broadcasts the event and
 * dismisses. contentStatus 0 selects profile mode, any other value album mode.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This fragment is a Dialog that allows user to add image from camera or gallery.
 */
public class ContentDialogFragment extends DialogFragment {

    /**
     * Tag of current fragment
     */
    private final static String TAG = ContentDialogFragment.class.getSimpleName();

    /**
     * Weak reference Handler reference
     */
    private WeakRefHandler weakRefHandler;

    /**
     * A Uri image.
     */
    private Uri imageUri;

    /**
     * Reference of ProgressBar
     */
    private ProgressBar progressBarWait;

    /**
     * Reference of Button
     */
    private Button buttonClose;

    /**
     * Reference of Manager to use API
     */
    private Manager manager;

    /**
     * Reference of selected User
     */
    private User selectedUser;

    /**
     * Reference of RelativeLayout
     */
    private RelativeLayout
            relativeLayoutContentFromGallery,
            relativeLayoutImageFromCamera,
            relativeLayoutContentDelete;

    /**
     * Maximum size accepted for image.
     */
    private final static int IMAGE_DIMENSION_MAX = 1000;

    /**
     * Thread messages
     */
    private static final int
            MSG_TYPE_TOAST_ERROR        = 1,
            MSG_TYPE_UPLOAD_PICTURE_PROFILE    = 2,
            MSG_TYPE_DELETE_PICTURE_PROFILE    = 4;

    /**
     * Request codes
     */
    private static final int CAPTURE_IMAGE_REQUEST_CODE = 100;

    /**
     * Request code for the gallery pick. onActivityResult tells it apart from the camera code so
     * it can choose the error text and read the Uri from the result intent instead of from the
     * saved imageUri.
     */
    private static final int CHOOSE_IMAGE_REQUEST_CODE = 101;

    /**
     * Passed to ActivityCompat.requestPermissions in checkPermission, which asks for the storage
     * permission only below Android 10 (API 29).
     */
    private static final int PERMISSION_REQUEST_CODE = 11;

    /**
     * Album/Profile image content status
     */
    private int contentStatus;

    /**
     * Creates a new instance of ContentDialogFragment.
     *
     * @return Return an instance of ContentDialogFragment.
     */
    public static ContentDialogFragment newInstance() {
        // No arguments are set, so onCreate leaves contentStatus at 0 and the dialog opens in
        // profile picture mode.
        return new ContentDialogFragment();
    }

    /**
     * Creates a new instance of ContentDialogFragment.
     *
     * @param contentStatus Album / Picture profile content status.
     *
     * @return a new instance of ContentDialogFragment.
     */
    public static ContentDialogFragment newInstance(int contentStatus) {
        ContentDialogFragment contentDialogFragment = new ContentDialogFragment();
        // The status travels in the arguments Bundle so it comes back with the fragment after
        // recreation; the key must match the one read in onCreate.
        Bundle args = new Bundle();
        args.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS",
                contentStatus);
        contentDialogFragment.setArguments(args);
        return contentDialogFragment;
    }

    // *********************************************************************************************
    // ****************************** LIFE CYCLE **********************************************
    // ********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, which again selects profile picture mode.
            contentStatus = getArguments().getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
        }

        if (savedInstanceState != null) {
            // Restores the Uri that captureImage inserted before the camera activity started, so a
            // fragment recreated while the camera ran can still decode the captured picture in
            // onActivityResult.
            imageUri = savedInstanceState.getParcelable("STATE_IMAGE_URI");
        }

        // The Manager is fetched here, before onCreateView, because onCreateView reads the current
        // user from it.
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending capture Uri, which may be null when no capture was started, so
        // onCreate can restore it.
        outState.putParcelable("STATE_IMAGE_URI", imageUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Asks for a dialog window without a title bar. The null checks and the catch let the view
        // still be built when there is no dialog or window.
        try {
            // Without a title
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }

        } catch (NullPointerException exception) {
            // Do nothing
        }


        View dialogView = inflater.inflate(R.layout.dialog_fragment_content, container);

        // The user is read before initComponents, which greys out and disables the delete row when
        // this user has no profile content.
        selectedUser = manager.getUser();

        // Order matters: the views are looked up first because onClickListener attaches to the
        // fields that initComponents sets, and the handler must exist before any thread can post a
        // result.
        initComponents(dialogView);

        initHandler();

        onClickListener();

        return dialogView;
    }

    /**
     * Initialize components
     *
     * @param dialogView Contains View.
     */
    private void initComponents(View dialogView) {

        TextView
                textViewContentTitle        = (TextView) dialogView.findViewById(R.id.textViewContentTitle),
                textViewContentFromGallery  = (TextView) dialogView.findViewById(R.id.textViewContentFromGallery),
                textViewImageFromCamera     = (TextView) dialogView.findViewById(R.id.textViewImageFromCamera),
                textViewContentDelete       = (TextView) dialogView.findViewById(R.id.textViewContentDelete),
                textViewTipContent          = (TextView) dialogView.findViewById(R.id.textViewTipContent);

        View viewTipContent             = dialogView.findViewById(R.id.viewTipContent);

        buttonClose                     = (Button) dialogView.findViewById(R.id.buttonClose);

        relativeLayoutContentFromGallery= (RelativeLayout) dialogView.findViewById(R.id.relativeLayoutContentFromGallery);
        relativeLayoutImageFromCamera   = (RelativeLayout) dialogView.findViewById(R.id.relativeLayoutImageFromCamera);
        relativeLayoutContentDelete     = (RelativeLayout) dialogView.findViewById(R.id.relativeLayoutContentDelete);

        progressBarWait                 = (ProgressBar) dialogView.findViewById(R.id.progressBarWait);

        // Status 0 is profile mode: it shows the profile title and keeps the delete row, disabled
        // when there is nothing to delete. Any other status is album mode, where the delete row is
        // removed from the layout.
        if (contentStatus == 0) {
            textViewContentTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.textViewPictureProfileTitle).toUpperCase()));

            // Do not allow to delete if no picture profile available
            if (selectedUser != null && selectedUser.getContent() == null) {
                textViewContentDelete.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.hint_title));
                relativeLayoutContentDelete.setEnabled(false);
            }

        } else {
            textViewContentTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.textViewPictureAlbumTitle).toUpperCase()));

            // Do not allow to delete picture album
            relativeLayoutContentDelete.setVisibility(View.GONE);
        }

        // Tip shown only for the picture profile
        if (contentStatus > 0) {
            textViewTipContent.setVisibility(View.GONE);
            viewTipContent.setVisibility(View.GONE);
        } else {
            textViewTipContent.setVisibility(View.VISIBLE);
            viewTipContent.setVisibility(View.VISIBLE);
        }

        // Gathers the text views so ViewUtils can apply the shared typeface in one call; the list
        // is used only here and is cleared afterwards.
        ArrayList<TextView> alTV = new ArrayList<>(Arrays.asList(
                textViewContentTitle,
                textViewContentFromGallery,
                textViewImageFromCamera,
                textViewContentDelete,
                textViewTipContent
        ));
        ViewUtils.updateTypeFace(alTV);
        alTV.clear();
    }

    /**
     * initialize a Weak reference Handler
     */
    private void initHandler() {
        // If onCreateView runs again on the same fragment, the existing handler is pointed at this
        // instance instead of being replaced, so the handler field keeps the same object.
        if (weakRefHandler != null) {
            weakRefHandler.setTarget(this);
        } else {
            weakRefHandler = new WeakRefHandler(this);
        }
    }

    /**
     * Calls OnClickListener of different clickable components.
     */
    private void onClickListener() {

        // Button close
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // dismiss is wrapped so that an exception from a click arriving at an awkward
                    // lifecycle moment is ignored.
                    dismiss();
                } catch (Exception exception) {
                    // Do nothing
                }
            }
        });

        // Delete the picture profile
        relativeLayoutContentDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only asks for confirmation; the deletion itself starts from the
                // confirmation's positive button.
                showDialogDeletePictureProfile();
            }
        });

        // Capture an image from the camera
        relativeLayoutImageFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path goes through the permission check first, while the gallery path
                // below does not.
                checkPermission();
            }
        });

        // Choose an image from the gallery
        relativeLayoutContentFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImageFromGallery();
            }
        });
    }

    /**
     * Check permission before to capture an image from the camera.
     */
    private void checkPermission() {

        // Below API 29, a missing WRITE_EXTERNAL_STORAGE permission is requested and no capture
        // starts from this method. From API 29 on, or once the permission is granted, captureImage
        // runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(ChatApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (getActivity() != null) {
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                        .PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST_CODE);
                }
            }
        }
        else {
            captureImage();
        }
    }

    /**
     * Open Camera to capture a picture.
     */
    private void captureImage() {
        // Without a camera, or while detached, an alert is shown and nothing else happens.
        if (!isDeviceSupportCamera()) {
            ViewUtils.alert(ChatApplication.getInstance().getString(R.string.textViewNoCamera));

        } else if (getActivity() != null
                && getActivity().getContentResolver() != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "capture_picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "from_camera");
            // Inserts an empty MediaStore row first so the camera app writes the photo to a known
            // Uri. The Uri is kept in imageUri because the camera branch of onActivityResult reads
            // it from there, not from the result intent.
            imageUri = getActivity().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If the insert returned null, no camera is launched and imageUri stays null.
            if (imageUri != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, CAPTURE_IMAGE_REQUEST_CODE);
            }
        }
    }

    /**
     * Check if the device supports a Camera
     * @return Return true if the device support Camera.
     */
    private boolean isDeviceSupportCamera() {
        // Returns false while the fragment is detached. FEATURE_CAMERA_ANY is true for a front,
        // back or external camera.
        return (getActivity() != null) && ChatApplication.getInstance().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Choose an image from the gallery.
     */
    private void chooseImageFromGallery() {
        try {
            // ACTION_PICK on the images collection, limited to image MIME types; the picked item's
            // Uri comes back as the result intent's data. Any exception, such as having no app to
            // handle the intent, is swallowed, so the click then does nothing.
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, CHOOSE_IMAGE_REQUEST_CODE);

        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bitmap bitmapProfilePhoto;

        // Both branches follow one rule: RESULT_OK decodes and uploads, RESULT_CANCELED is silent,
        // and any other result code shows that branch's error text.
        if (requestCode == CAPTURE_IMAGE_REQUEST_CODE) {

            // The picture is taken
            if (resultCode == Activity.RESULT_OK) {

                // In the camera branch, decodeFile reads the imageUri set in captureImage or
                // restored in onCreate.
                bitmapProfilePhoto = decodeFile();
                if (bitmapProfilePhoto == null) {
                    ViewUtils.alert(ChatApplication.getInstance()
                            .getString(R.string.textViewImageCaptureFailed));
                } else {
                    uploadContent(bitmapProfilePhoto);
                }

            }   else if (resultCode != Activity.RESULT_CANCELED) {
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string
                        .textViewImageCaptureFailed));
            }

        } else if  (requestCode == CHOOSE_IMAGE_REQUEST_CODE) {

            // The picture is chosen
            if (resultCode == Activity.RESULT_OK) {

                //Get the Uri of the selected file
                imageUri = intent.getData();

                // decodeFile works from imageUri, which has just been replaced by the picked
                // item's Uri from the result data.
                bitmapProfilePhoto = decodeFile();
                if  (bitmapProfilePhoto == null) {
                    ViewUtils.alert(ChatApplication.getInstance().getString(R.string
                            .textViewImageGalleryInvalid));
                }   else {
                    uploadContent(bitmapProfilePhoto);
                }

            } else if (resultCode != Activity.RESULT_CANCELED) {
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string
                        .textViewImageGalleryInvalid));
            }
        }
    }

    /**
     * Calculate the sample size to save space.
     *
     * @param options It contains image matrix (height & width)
     *
     * @return Return the sample size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options) {

        // Uses the bounds filled in by the first decode pass. The factor is the larger of the
        // rounded height and width ratios to IMAGE_DIMENSION_MAX. Height 3000 and width 2000 give
        // max(3, 2) = 3, and height 1600 and width 800 give max(2, 1) = 2. Height 1400 and width
        // 900 give max(1, 1) = 1, so an image only slightly over the limit is decoded at full
        // size. Images within 1000 on both sides keep 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > IMAGE_DIMENSION_MAX || width > IMAGE_DIMENSION_MAX) {
            inSampleSize = Math.max(Math.round((float) height /IMAGE_DIMENSION_MAX),
                    Math.round((float) width /IMAGE_DIMENSION_MAX));
        }

        return inSampleSize;
    }

    /**
     * Decodes image and scales it to reduce memory consumption.
     *
     * @return Return the Bitmap decoded from the file
     */
    private Bitmap decodeFile() {
        // Returns null on any failure: no attached activity, an unreadable Uri, an image that will
        // not decode, or a NullPointerException during decoding or rotation.
        Bitmap bitmapDecodeFile = null;
        Bitmap bitmapResult = null;

        try {
            try {
                // Without an attached activity and its resolver nothing is opened and the method
                // returns null.
                if (getActivity() != null
                        && getActivity().getContentResolver() != null) {
                    // Open the image
                    ParcelFileDescriptor fileDescriptor = getActivity().getContentResolver().
                            openFileDescriptor(imageUri, "r");
                    // Both decode passes read from this one descriptor, which is closed after the
                    // second pass.
                    FileDescriptor fd = fileDescriptor.getFileDescriptor();

                    // Decode image size
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass decodes only the bounds. It fills outHeight and outWidth
                    // without allocating pixels, which gives calculateInSampleSize its input
                    // cheaply; the second pass then decodes the downsampled pixels.
                    options.inJustDecodeBounds = true;
                    bitmapDecodeFile = BitmapFactory.decodeFileDescriptor(
                            fd, null, options);

                    // The new size we want to scale to
                    // Find the correct scale value
                    options.inSampleSize = calculateInSampleSize(options);

                    // Decode with inSampleSize
                    options.inJustDecodeBounds = false;

                    // Decode the file
                    bitmapDecodeFile = BitmapFactory.decodeFileDescriptor(
                            fd, null, options);

                    // Close parcel descriptor
                    fileDescriptor.close();
                }

            } catch (IOException exception) {
                // An IOException, including the FileNotFoundException that openFileDescriptor can
                // throw, is logged and leaves the result null.
                exception.printStackTrace();
            }

            if (bitmapDecodeFile != null) {
                // Rotation uses the MediaStore orientation of the same Uri, so a photo stored
                // sideways is turned upright before upload.
                bitmapResult = rotate(bitmapDecodeFile, getRotation(getActivity(), imageUri));
            }

        } catch (NullPointerException nullException) {
            nullException.printStackTrace();
        }

        return bitmapResult;
    }

    /**
     * Get the orientation of the image
     *
     * @param context Contains the context
     * @param photoUri Contains the URI of the Picture
     * @return orientation of the image
     */
    private static int getRotation(Context context, Uri photoUri) {

        // Stays 0 when the query throws, returns no row or has no usable orientation value. With
        // 0, rotate returns the bitmap unchanged.
        int rotation = 0;

        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor cursorPhoto = null;
        try {
            cursorPhoto = context.getContentResolver().query(photoUri, projection, null, null, null);

            if (cursorPhoto != null && cursorPhoto.moveToFirst()) {
                rotation = cursorPhoto.getInt(cursorPhoto.getColumnIndex(projection[0]));
            }

        } catch (Exception exception) {
            // Do nothing
        } finally {
            // The cursor is closed in finally so it is released whether or not the query
            // succeeded.
            if (cursorPhoto != null) {
                cursorPhoto.close();
            }
        }

        return rotation;
    }

    /**
     * Change the Bitmap orientation
     *
     * @param bitmap Contains the original Bitmap
     * @param rotation Rotation to apply, in degrees
     * @return the rotated Bitmap
     */
    private static Bitmap rotate(Bitmap bitmap, int rotation) {

        // A rotation of 0 or a null bitmap returns the input unchanged. Otherwise a new filtered
        // bitmap is built through the rotation matrix; for 90 or 270 degrees its width and height
        // are swapped.
        if (rotation != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
        }

        return bitmap;
    }

    /**
     * Upload a content to the server.
     *
     * @param bitmapToUpload Bitmap to upload.
     */
    private void uploadContent(final Bitmap bitmapToUpload) {
        // Disables all three rows and shows the progress bar so no second upload or delete starts
        // while this one runs; updateView undoes both when the result arrives.
        ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                relativeLayoutContentFromGallery,
                relativeLayoutImageFromCamera,
                relativeLayoutContentDelete
                        )),    false);

        ViewUtils.activeProgressBar(progressBarWait, true);

        // The network call runs off the main thread. Its outcome reaches the main thread only as a
        // Message, because views must not be touched from here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String errorMessage     = "";
                    int responseCode;

                    // Upload the new profile picture or album image
                    if (contentStatus == 0) {
                        // Profile uploads are logged to analytics through the host activity, which
                        // this cast expects to be a MenuActivity.
                        if(getActivity()!=null) {
                            // Firebase Analytics
                            ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent("settings_picture_add",null);
                        }
                        responseCode =  manager.uploadPictureProfile(bitmapToUpload);
                    } else  {
                        // Album uploads pass contentStatus on to the Manager together with a
                        // trailing 0.
                        responseCode = manager.uploadAlbumImage(bitmapToUpload, contentStatus,0);
                    }

                    // 0 is success and leaves errorMessage empty. The three known upload codes map
                    // to their own texts, and any other code maps to the generic HTTP failure
                    // text.
                    switch(responseCode) {
                        case 0:
                            // Do nothing
                            break;

                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_EXIST: // Picture already exist
                            errorMessage = getString(R.string.uploadPictureAlreadyExist);
                            break;

                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION: // Picture already waiting for moderation
                            errorMessage = getString(R.string.uploadPictureAlreadyModeration);
                            break;

                        case Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_MAX_MEDIA: // Maximum number of medias reached
                            errorMessage = getString(R.string.uploadPictureMaxMedia);
                            break;

                        default:
                            errorMessage = getString(R.string.httpFailure);
                            break;
                    }

                    // arg1 carries the message type and obj the error text. A successful album
                    // upload is also sent as MSG_TYPE_UPLOAD_PICTURE_PROFILE, and updateView tells
                    // the two apart by contentStatus.
                    Message message = new Message();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        message.obj = errorMessage;
                        message.arg1 = MSG_TYPE_TOAST_ERROR;

                    } else {
                        message.arg1 = MSG_TYPE_UPLOAD_PICTURE_PROFILE;
                    }

                    // The handler is read when the message is sent, so a handler rebound by
                    // setTarget delivers to the current fragment.
                    if (getHandler() != null) {
                        getHandler().sendMessage(message);
                    }

                } catch (Exception e) {
                    // Any exception, for example from getString or the cast, is logged and ends
                    // the thread without sending a message.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Updates View according to the message type.
     * @param message Contains a generic Message.
     */
    private void updateView(Message message) {
        // Runs on the main thread through WeakRefHandler. Every non-null message first re-enables
        // the rows and hides the progress bar, whatever its type.
        if (message != null) {
            ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                    relativeLayoutContentFromGallery,
                    relativeLayoutImageFromCamera,
                    relativeLayoutContentDelete
            )),    true);

            ViewUtils.activeProgressBar(progressBarWait, false);

            switch (message.arg1) {
                case MSG_TYPE_TOAST_ERROR:
                    // An empty error text shows no alert, but the controls have already been
                    // restored.
                    String toastString = (String) message.obj;
                    if (!TextUtils.isEmpty(toastString)) {
                        ViewUtils.alert(toastString);
                    }
                    break;

                case MSG_TYPE_UPLOAD_PICTURE_PROFILE:
                    // Broadcast the upload
                    Intent broadcastIntent;
                    // A positive contentStatus broadcasts the album event, carrying the status
                    // under the same key used in the arguments; otherwise the profile upload event
                    // is sent.
                    if (contentStatus > 0) {
                        broadcastIntent = new Intent(
                                "com.m123.chat.android.library.ContentAlbumUploadEvent");

                        broadcastIntent.putExtra("BUNDLE_DATA_ALBUM_CONTENT_STATUS",
                                contentStatus);

                    } else {
                        broadcastIntent = new Intent(
                                "com.m123.chat.android.library.PictureProfileUploadEvent");
                    }

                    // The broadcast is skipped while detached, but the dialog is still dismissed.
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(broadcastIntent);
                    }

                    // Close dialog
                    try {
                        this.dismiss();
                    } catch (Exception exception) {
                        // Do nothing
                    }
                    break;

                // Sent only by deletePictureProfile, after the Manager returns 0.
                case MSG_TYPE_DELETE_PICTURE_PROFILE:
                    // Broadcast the deletion
                    broadcastIntent = new Intent("com.m123.chat.android.library.PictureProfileDeleteEvent");

                    if (getActivity() != null) {
                        getActivity().sendBroadcast(broadcastIntent);
                    }

                    // Close dialog
                    try {
                        this.dismiss();
                    } catch (Exception exception) {
                        // Do nothing
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns the Handler related to this Dialog.
     * @return Return a WeakRefHandler.
     */
    private Handler getHandler() {
        // Null until initHandler runs in onCreateView, which is why both worker threads check it
        // before sending.
        return weakRefHandler;
    }

    /**
     * WeakRefHandler
     */
    private static class WeakRefHandler extends Handler {
        /**
         * Holds the fragment weakly, so a pending message or a worker thread holding this handler
         * does not keep a dismissed fragment alive. The nested class is static, so it has no
         * implicit reference to the fragment.
         */
        private WeakReference<ContentDialogFragment> weakReference;
        private WeakRefHandler(ContentDialogFragment contentDialogFragment) {
            // Bound to the main looper, so handleMessage, and with it updateView, runs on the UI
            // thread whichever thread sends the message.
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(contentDialogFragment);
        }

        private void setTarget(ContentDialogFragment contentDialogFragment) {
            // The old reference is cleared before it is replaced, so later messages reach only the
            // newly given fragment.
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(contentDialogFragment);
        }

        @Override
        public void handleMessage(Message message) {
            // get() returns null once the fragment has been collected; the message is then dropped.
            ContentDialogFragment fragment = this.weakReference.get();
            if (fragment != null) {
                fragment.updateView(message);
            }
        }
    }

    /**
     * Delete a picture profile.
     */
    private void deletePictureProfile() {
        ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                relativeLayoutContentFromGallery,
                relativeLayoutImageFromCamera,
                relativeLayoutContentDelete
        )),    false);

        ViewUtils.activeProgressBar(progressBarWait, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String errorString     = "";
                    // Runs on the background thread. 0 means the picture was deleted, and any
                    // other code becomes the generic HTTP failure text.
                    int responseCode =  manager.deleteProfilePicture();

                    switch(responseCode) {
                        case 0:
                            // Firebase Analytics
                            if(getActivity()!=null) {
                                // On success the analytics user property is set to false, which
                                // also requires a MenuActivity host.
                                AnalyticsUtils.updateUserProperty(((MenuActivity)getActivity()).getFirebaseAnalytics(), "user_with_photo", Boolean.FALSE.toString());
                            }
                            break;

                        default:
                            errorString = getString(R.string.httpFailure);
                            break;
                    }

                    // Uses the same message protocol as uploadContent: the error text with
                    // MSG_TYPE_TOAST_ERROR, or MSG_TYPE_DELETE_PICTURE_PROFILE on success.
                    Message message = new Message();
                    if (!TextUtils.isEmpty(errorString)) {
                        message.obj = errorString;
                        message.arg1 = MSG_TYPE_TOAST_ERROR;
                    } else {
                        message.arg1 = MSG_TYPE_DELETE_PICTURE_PROFILE;
                    }

                    if (getHandler() != null) {
                        getHandler().sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Show a Dialog to confirm profile picture deletion.
     */
    private void showDialogDeletePictureProfile() {

        // Title
        String dialogTitle = getString(R.string.dialogDeletePictureProfileTitle);
        // Message
        String message = getString(R.string.dialogDeletePictureProfile);
        // Negative button Text
        String negativeButtonText = getString(
                R.string.dialogDeletePictureProfileNo);
        // Positive button Text
        String positiveButtonText = getString(
                R.string.dialogDeletePictureProfileYes);

        // Click listener on negative button
        DialogInterface.OnClickListener onCancelClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes only the confirmation; this dialog stays open.
                        dialog.cancel();
                    }
                };

        // Click listener on positive button
        DialogInterface.OnClickListener onDeleteClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete the profile picture
                deletePictureProfile();

                // deletePictureProfile only starts the thread, so the confirmation closes at once
                // while this dialog shows the progress bar.
                dialog.cancel();
            }
        };

        // Without an attached activity no confirmation is shown and the delete click does nothing.
        if (getActivity() != null) {
            AlertDialog dialog = DialogUtils.
                    createStandardAlertDialog(getActivity(),
                            dialogTitle,
                            message,
                            positiveButtonText,
                            onDeleteClickListener,
                            negativeButtonText,
                            onCancelClickListener,
                            false);

            if (dialog != null) {
                dialog.show();
            }
        }
    }
}
