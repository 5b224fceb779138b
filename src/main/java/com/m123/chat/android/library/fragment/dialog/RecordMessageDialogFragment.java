/*
 * Records a voice message of up to 15 seconds for a selected user inside a dialog, lets the sender
 * play it back, then uploads it and dismisses. The buttons follow the cycle record, stop, play or
 * validate. enableAndVisibilityViews switches the controls between the idle, recording, stopped,
 * playing and uploading states. A CountDownTimer drives the on-screen countdown and stops the
 * recorder at the limit, while a Handler on the main looper polls playback position for the seek
 * bar. The upload runs on a worker thread and reports back through WeakRefHandler, whose messages
 * land in updateView on the main thread.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class RecordMessageDialogFragment extends DialogFragment {

    private static final String TAG = "RecordMessageFragment";

    private static final String RECORD_FILE_PREFIX = "Audio";
    private static final String RECORD_FILE_EXTENSION = ".mp4";
    /**
     * Used both as the MediaRecorder maximum duration and as the CountDownTimer length, so the
     * recorder and the countdown end together.
     */
    private static final int RECORD_MAX_DURATION = 15 * 1000; // 15 secondes

    /**
     * Values placed in Message.arg1 by the upload thread and switched on in updateView.
     */
    private static final int MSG_TYPE_TOAST_ERROR = 1;
    private static final int MSG_TYPE_SOUND_UPLOADED = 2;
    /**
     * Public so the hosting activity can match this code in its permission-result callback,
     * because the request is made through the activity.
     */
    public static final int REQUEST_AUDIO_PERMISSION_CODE = 1;

    /**
     * Static, so the path of the last recording is shared by all instances and outlives a
     * recreated fragment; onResume relies on this to re-enable playback when the file still
     * exists.
     */
    private static String recorderFileName;

    ImageView imageDatingSearch;
    ImageView imagePicture;
    ImageView imageRecord;
    MediaRecorder mediaRecorder;
    ImageView imagePlay;
    MediaPlayer mediaPlayer;
    TextView textPseudo;
    TextView textGenderAndAge;
    TextView textLocalization;
    TextView textCurrentProgressPlay;
    TextView textTotalProgressPlay;
    LinearLayout linearStop;
    ImageView imageStop;
    TextView textStop;
    TextView textRecord;
    TextView textPlay;
    TextView textTimer;
    SeekBar seekbarProgressPlay;
    Button buttonValidate;
    LinearLayout linearRecord;
    LinearLayout linearProgressPlay;
    LinearLayout linearPlay;
    ProgressBar progressBarWait;

    private Handler seekBarHandler = null;
    RunnableUpdateSeekBarProgress runnableUpdateSeekBarProgress = null;

    private User selectedUser;
    private Manager manager;

    private WeakRefHandler weakRefHandler;

    CountDownTimer countDownTimer;

    /**
     * Countdown display state; second is decremented on each timer tick, and minute is never
     * changed, so it always prints as 0.
     */
    int second = 0;
    int minute = 0;

    /**
     * Playback position and length in milliseconds, used to drive the seek bar and its labels.
     */
    double current_pos, total_duration;

    /**
     * Passes the user through the arguments Bundle under "USER", so onCreate can read it back
     * after the fragment is recreated.
     */
    public static RecordMessageDialogFragment newInstance(User selectedUser) {
        RecordMessageDialogFragment fragment = new RecordMessageDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("USER", selectedUser);
        fragment.setArguments(args);
        return fragment;
    }

    public RecordMessageDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager supplies the current user for the file name and location text, and performs
        // the upload.
        this.manager = ChatApplication.getInstance().getManager();
        if (getArguments() != null) {
            selectedUser = getArguments().getParcelable("USER");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_message, container, false);

        // Setup order matters: views must be bound before the handler, user data and listeners use
        // them, and the final call puts the controls in the idle state with only record enabled.
        setHasOptionsMenu(true);

        initComponents(view);
        initHandler();
        loadUser();
        onClickListener();
        enableAndVisibilityViews(true, false, false, false,false ,false);

        return view;
    }

    private void initComponents(View view) {
        this.linearStop = (LinearLayout)view.findViewById(R.id.linearStop);
        this.imageStop = (ImageView)view.findViewById(R.id.imageStop);
        this.linearRecord = (LinearLayout)view.findViewById(R.id.linearRecord);
        this.linearProgressPlay = (LinearLayout)view.findViewById(R.id.linearProgressPlay);
        this.linearPlay = (LinearLayout)view.findViewById(R.id.linearPlay);
        this.imagePicture = (ImageView)view.findViewById(R.id.imagePicture);
        this.imageDatingSearch = (ImageView)view.findViewById(R.id.imageDatingSearch);
        this.imageRecord = (ImageView)view.findViewById(R.id.imageRecord);
        this.imagePlay  = (ImageView)view.findViewById(R.id.imagePlay);
        this.textPseudo = (TextView)view.findViewById(R.id.textPseudo);
        this.textGenderAndAge = (TextView)view.findViewById(R.id.textGenderAndAge);
        this.textLocalization = (TextView)view.findViewById(R.id.textLocalization);
        this.textCurrentProgressPlay = (TextView)view.findViewById(R.id.textCurrentProgressPlay);
        this.textTotalProgressPlay = (TextView)view.findViewById(R.id.textTotalProgressPlay);
        this.textStop = (TextView)view.findViewById(R.id.textStop);
        this.textRecord = (TextView)view.findViewById(R.id.textRecord);
        this.textPlay = (TextView)view.findViewById(R.id.textPlay);
        this.textTimer = (TextView)view.findViewById(R.id.textTimer);
        this.seekbarProgressPlay = (SeekBar)view.findViewById(R.id.seekbarProgressPlay);
        this.buttonValidate = (Button)view.findViewById(R.id.buttonValidate);
        this.progressBarWait = (ProgressBar)view.findViewById(R.id.progressBarWait);

        // Shows "00:15" before any recording starts.
        textTimer.setText(timeConversion(RECORD_MAX_DURATION));
        // Set one above the limit, 16, because each onTick decrements before displaying, so the
        // first tick shows 15.
        second = (RECORD_MAX_DURATION / 1000)  + 1;

        ArrayList<TextView> listConfigure = new ArrayList<>(Arrays.asList(
                textPseudo,
                textGenderAndAge,
                textLocalization,
                textCurrentProgressPlay,
                textTotalProgressPlay,
                textStop,
                textRecord,
                textPlay,
                textTimer,
                buttonValidate));
        // Applies the shared typeface to every text-bearing view; the list is only a carrier and
        // is cleared right after.
        ViewUtils.updateTypeFace(listConfigure);
        listConfigure.clear();
    }

    private void initHandler() {
        // On a recreated view, the existing handler is re-pointed at this instance rather than
        // replaced, so a message from an upload still in flight reaches the live fragment.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        }
        else {
            weakRefHandler.setTarget(this);
        }
    }

    private Handler getHandler() {
        return weakRefHandler;
    }

    private void loadUser() {
        // A user with content gets a picture loaded at 90 dp; otherwise an avatar is shown
        // instead.
        if (selectedUser.getContent() != null) {
            PictureLoader pictureLoader = PictureLoader.getInstance(getActivity());
            int size = PixelUtil.dpToPx(90);
            UserUtils.updateProfilePictureImageView(selectedUser, size, pictureLoader, imagePicture);
        } else {
            UserUtils.updateProfileWithAvatarImageView(selectedUser, imagePicture);
        }

        UserUtils.updatePseudoTextView(selectedUser, textPseudo);
        UserUtils.updateGenderAndAgeTextView(manager, selectedUser, textGenderAndAge);
        UserUtils.updateLocationInformationsTextView(selectedUser, manager.getUser(), textLocalization);
        UserUtils.updateDatingSexImageView(selectedUser, imageDatingSearch);
    }

    private void onClickListener() {

        imageRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecord();
            }
        });

        imageStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecord();
            }
        });

        imagePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRecord();
            }
        });

        buttonValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateRecord();
            }
        });
    }

    /**
     * The six flags, in order, are: record enabled, stop enabled, play enabled, validate shown,
     * countdown shown, playback progress shown. Callers pass fixed patterns, for example (false,
     * true, false, false, true, false) while recording.
     */
    private void enableAndVisibilityViews(boolean enableLinearRecord, boolean enableLinearStop, boolean enableLinearPlay, boolean buttonValidateVisibility,
                                          boolean timerRecordVisibility, boolean progressPlayVisibility) {
        imageRecord.setEnabled(enableLinearRecord);
        imageRecord.setBackgroundResource(enableLinearRecord ? R.drawable.record_enable : R.drawable.record_disable);
        imageStop.setEnabled(enableLinearStop);
        imageStop.setBackgroundResource(enableLinearStop ? R.drawable.stop_enable : R.drawable.stop_disable);
        imagePlay.setEnabled(enableLinearPlay);
        imagePlay.setBackgroundResource(enableLinearPlay ? R.drawable.play_enable : R.drawable.play_disable);

        buttonValidate.setVisibility(buttonValidateVisibility ? View.VISIBLE : View.INVISIBLE);
        textTimer.setVisibility(timerRecordVisibility ? View.VISIBLE : View.GONE);
        linearProgressPlay.setVisibility(progressPlayVisibility ? View.VISIBLE : View.GONE);

        // When neither the countdown nor the progress row is shown, the timer becomes INVISIBLE
        // instead of GONE, so it still reserves its space and the layout does not jump.
        if (textTimer.getVisibility() == View.GONE && linearProgressPlay.getVisibility() == View.GONE) {
            textTimer.setVisibility(View.INVISIBLE);
        }
    }

    private void startRecord() {
        // Without the permission, the request is made and this method returns; recording only
        // starts on a later tap once the permission is granted.
        if (checkPermission()) {
            // The controls switch to the recording state before prepare, so the stop button is
            // live even if prepare or start throws below.
            enableAndVisibilityViews(false, true, false, false,true , false);
            mediaRecorderReady();
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                Log.d(TAG,"Start record file " + recorderFileName);
            } catch (IllegalStateException e) {
                Log.e(TAG, "mediaRecorder.start() is called before mediaRecorder.prepare()");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "mediaRecorder.prepare() failed");
                e.printStackTrace();
            }
            // The countdown is reset on every recording, so a second take starts again from 15.
            second = (RECORD_MAX_DURATION / 1000)  + 1;
            textTimer.setText(timeConversion(RECORD_MAX_DURATION));
            showTimer();
        } else {
            requestPermission();
        }
    }

    private boolean checkPermission() {
        // Below API 23, permissions are granted at install time, so no runtime check is needed;
        // otherwise a detached fragment counts as not granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (getActivity() != null &&
            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        if (getActivity() != null) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION_CODE);
        }
    }

    /**
     * Builds a fresh MediaRecorder for each take. MediaRecorder requires this setter order: audio
     * source, then output format, then encoder, and the output file must be set before prepare.
     */
    private void mediaRecorderReady() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setMaxDuration(RECORD_MAX_DURATION);

        // The previous take is deleted first, so at most one recording from this flow stays in the
        // cache at a time.
        if (!TextUtils.isEmpty(recorderFileName)) {
            File file = new File(recorderFileName);
            if (file.exists()) {
                file.delete();
            }
        }

        recorderFileName = null;
        String publicOrPrivate;
        // The external cache is used when storage is mounted, else the internal cache;
        // deleteAllFiles makes the same choice so it searches the same directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            publicOrPrivate = getActivity().getExternalCacheDir().getAbsolutePath() + "/";
        } else {
            publicOrPrivate = getActivity().getCacheDir().getAbsolutePath() + "/";
        }
        String identifier = manager.getUser().getProfileId() + "A" + selectedUser.getProfileId() + "A";
        // The name joins the prefix, both profile ids separated by "A", and the epoch seconds;
        // users 12 and 34 at second 1000 give "Audio12A34A1000.mp4". The prefix and extension are
        // what deleteAllFiles filters on.
        recorderFileName = publicOrPrivate + RECORD_FILE_PREFIX + identifier + (System.currentTimeMillis() / 1000) + RECORD_FILE_EXTENSION;
        Log.d(TAG, "recorderFileName: " + recorderFileName);
        mediaRecorder.setOutputFile(recorderFileName);
    }

    private void showTimer() {
        // Ticks once per second for 15 seconds; onFinish stops the recording, matching the
        // recorder's own max duration.
        countDownTimer = new CountDownTimer(RECORD_MAX_DURATION, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                second--;
                textTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", minute, second));
            }

            @Override
            public void onFinish() {
                stopRecord();
            }
        }.start();
    }

    private void stopRecord() {
        // Moves to the stopped state, where record, play and validate are available, then
        // finalises the file by stopping the recorder.
        enableAndVisibilityViews(true, false, true, true,false , false);
        releaseMediaRecorder();
        Log.d(TAG, "Stop record file: " + recorderFileName);
    }

    private void playRecord() {
        enableAndVisibilityViews(false, false, false, false,false , true);
        // A new player is created for each playback; the completion listener returns the controls
        // to the stopped state and releases the player, which also stops the seek-bar polling.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(recorderFileName);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    enableAndVisibilityViews(true, false, true, true, false , false);
                    releaseMediaPlayer();
                }
            });
            Log.d(TAG, "Play record file: " + recorderFileName);
        } catch (IOException e) {
            Log.e(TAG, "mediaPlayer.prepare() failed");
        }
        // Runs after the try block, so the seek bar is set up from whatever duration the player
        // reports.
        setAudioProgress();
    }

    private void setAudioProgress() {
        //reset the current position
        current_pos = 0;
        // getDuration is in milliseconds; the seek bar max uses the same unit, so positions map to
        // it directly.
        total_duration = mediaPlayer.getDuration();
        seekbarProgressPlay.setProgress(0);
        //display the total duration and the current position
        textTotalProgressPlay.setText(timeConversion((long) total_duration));
        textCurrentProgressPlay.setText(timeConversion((long) current_pos));
        //set the maximum value of the SeekBar
        seekbarProgressPlay.setMax((int) total_duration);

        // A new main-looper handler is made on each play. The existing runnable is reused and
        // unpaused, so releaseMediaPlayer can later remove it by identity.
        seekBarHandler = new Handler(Looper.getMainLooper());
        if (runnableUpdateSeekBarProgress != null) {
            runnableUpdateSeekBarProgress.setPause(false);
        } else {
            runnableUpdateSeekBarProgress = new RunnableUpdateSeekBarProgress();
        }
        // First poll runs after 100 ms; the runnable then reschedules itself.
        seekBarHandler.postDelayed(runnableUpdateSeekBarProgress, 100);
    }

    /**
     * Polls the player every 100 ms to move the seek bar and current-time label. It reschedules
     * itself even while paused, and only removeCallbacks in releaseMediaPlayer stops the loop.
     */
    public class RunnableUpdateSeekBarProgress implements  Runnable {

        private boolean pause;

        @Override
        public void run () {
            // The pause flag and the null check skip the UI update after release without ending
            // the loop; getCurrentPosition can throw IllegalStateException on a player in the
            // wrong state, which is caught and logged.
            if (mediaPlayer != null && !pause) {
                try {
                    current_pos = mediaPlayer.getCurrentPosition();
                    textCurrentProgressPlay.setText(timeConversion((long) current_pos));
                    seekbarProgressPlay.setProgress((int) current_pos);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // Posts to whatever handler the field holds at that moment, which is the one created
            // by the latest setAudioProgress.
            seekBarHandler.postDelayed(this, 100);
        }

        public void setPause(boolean pause) {
            this.pause = pause;
        }
    }

    /**
     * Milliseconds to "mm:ss", reduced modulo one minute, with the minute field fixed at 0: 15000
     * gives 15000 % 60000 / 1000 = 15, printed as "00:15". The cast applies to value before the
     * modulo.
     */
    private String timeConversion(long value) {
        int seconds = (int) value % 60000 / 1000;
        return String.format(Locale.getDefault(),"%02d:%02d", 0, seconds);
    }

    private void validateRecord() {
        // 1°) Disable buttons during processing
        enableAndVisibilityViews(false, false, false, false, false , false);
        // The recorder must be stopped before reading, so the MPEG-4 file is finalised; this also
        // cancels the countdown if validation happens mid-recording.
        releaseMediaRecorder();

        // 2°) Upload the sound
        final File recorderFile = new File(recorderFileName);
        InputStream tmp = null;
        try {
            tmp = new FileInputStream(recorderFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A final copy is needed for the anonymous Runnable; if the file could not be opened,
        // nothing is uploaded and the controls stay disabled.
        final InputStream inputStream = tmp;
        if (inputStream != null) {
            ViewUtils.activeProgressBar(progressBarWait, true);
            final String httpFailureText = getString(R.string.httpFailure);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocking network call on the worker thread; a result of 0 is treated as
                    // success and any other value as failure.
                    int result = manager.uploadSound(inputStream, recorderFile.getName());
                    Log.d(TAG, "validateRecord - uploadSound " + recorderFile.getName() + ": " + result);
                    Message msg = new Message();
                    if (result == 0) {
                        msg.arg1 = MSG_TYPE_SOUND_UPLOADED;
                    } else {
                        msg.arg1 = MSG_TYPE_TOAST_ERROR;
                        // The text was read on the main thread before the upload started.
                        msg.obj = httpFailureText;
                    }
                    // Sending through the handler moves the result back to the main thread, where
                    // updateView touches the views.
                    if (getHandler() != null) {
                        getHandler().sendMessage(msg);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Runs on the main thread through WeakRefHandler. Both outcomes hide the spinner and restore
     * the stopped state. Failure shows the text carried in msg.obj.
     */
    private void updateView(Message msg) {
        if (msg != null) {
            switch(msg.arg1) {
                case MSG_TYPE_TOAST_ERROR :
                    ViewUtils.activeProgressBar(progressBarWait, false);
                    enableAndVisibilityViews(true, false, true, true,false , false);
                    ViewUtils.alert((String) msg.obj);
                    break;
                case MSG_TYPE_SOUND_UPLOADED :
                    ViewUtils.activeProgressBar(progressBarWait, false);
                    enableAndVisibilityViews(true, false, true, true,false , false);
                    // Success is announced with a broadcast using this action string, so receivers
                    // registered for that action can react to the new sound.
                    Intent intent = new Intent("com.m123.chat.android.library.SoundUploadedEvent");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    try {
                        Log.d(TAG, "dismiss");
                        // Cached recordings are removed before closing; any exception from
                        // deleting or dismissing, for example if the fragment is already detached,
                        // is swallowed so the message handling does not crash.
                        deleteAllFiles();
                        dismiss();
                    } catch (Exception e) {
                        //no op
                    }
                    break;
            }
        }
    }

    private void releaseMediaRecorder() {
        // The countdown is cancelled first so its onFinish cannot call stopRecord again on a
        // released recorder.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mediaRecorder != null) {
            // stop throws a RuntimeException when no valid audio was captured, such as a stop
            // right after start; it is caught so callers like onPause continue. In that case
            // release and the null assignment are skipped.
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseMediaPlayer() {
        // Polling is halted before the player is released, so the runnable does not query a
        // released player.
        if (seekBarHandler != null) {
            seekBarHandler.removeCallbacks(runnableUpdateSeekBarProgress);
        }
        if (runnableUpdateSeekBarProgress != null) {
            runnableUpdateSeekBarProgress.setPause(true);
        }
        if (mediaPlayer != null) {
            try {
                // stop can throw IllegalStateException in some player states; the exception is
                // caught and logged, so pause and teardown proceed.
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Assumes the host is a MenuActivity, because it takes its analytics instance.
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(),
                    "Voice Record", this.getClass().getSimpleName());
        }
        // Because the file path is static, a recording made before the pause or recreation keeps
        // play and validate enabled as long as the file is still on disk.
        boolean soundPlayable = !TextUtils.isEmpty(recorderFileName) && new File(recorderFileName).exists();
        if (soundPlayable) {
            enableAndVisibilityViews(true, false, true, true,false , false);
        } else {
            enableAndVisibilityViews(true, false, false, false,false , false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recording and playback are stopped whenever the dialog leaves the foreground, so the
        // microphone and the player are not held in the background.
        releaseMediaRecorder();
        releaseMediaPlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseMediaRecorder();
        releaseMediaPlayer();
        // Teardown also clears every cached recording matching the prefix and extension, not just
        // the current one.
        deleteAllFiles();
    }

    private void deleteAllFiles() {
        String path;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = getActivity().getExternalCacheDir().getAbsolutePath();
        } else {
            path = getActivity().getCacheDir().getAbsolutePath();
        }
        // Matches only names built by mediaRecorderReady, "Audio…" ending in ".mp4", leaving other
        // cache files alone.
        FilenameFilter filter = (dir, name) -> name.startsWith(RECORD_FILE_PREFIX) && name.endsWith(RECORD_FILE_EXTENSION);
        // listFiles returns null if the path is not a readable directory; that case and an empty
        // result both skip deletion.
        File[] result = new File(path).listFiles(filter);
        if (result != null && result.length > 0) {
            for (File file : result) {
                boolean delete = file.delete();
                Log.d(TAG, " Delete file " + file.getAbsolutePath() + ": " + delete);
            }
        }
    }

    /**
     * Static nested class, so it holds no implicit reference to the fragment; the weak reference
     * lets a pending upload result avoid keeping a closed dialog in memory. It is bound to the
     * main looper so updateView always runs on the UI thread.
     */
    private static class WeakRefHandler extends Handler {

        private WeakReference<RecordMessageDialogFragment> weakReference;

        private WeakRefHandler(RecordMessageDialogFragment fragment) {
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(fragment);
        }

        /**
         * Clears the old reference and points at the new instance, which initHandler uses when the
         * view is recreated.
         */
        private void setTarget(RecordMessageDialogFragment fragment) {
            if (this.weakReference != null) {
                this.weakReference.clear();
            }
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment is read at delivery time, so the message goes to the instance set most
            // recently through setTarget.
            RecordMessageDialogFragment fragment = this.weakReference.get();
            fragment.updateView(msg);
        }
    }
}
