/*
 * Shows a dialog that plays the first content attached to a chat message as audio, together with
 * the message's send date, a play/pause button and a progress bar. onCreate reads the Message from
 * the arguments. onCreateView binds the views, and loadContentInformations then formats the date
 * and starts preparing a MediaPlayer in the background; the player starts playing as soon as it is
 * prepared. A runnable on the main looper polls the player every 100 ms to move the SeekBar and
 * the time label, sharing the player, handler and last position with the click listener through
 * fields. releaseMediaPlayer stops the polling and frees the player; it runs on completion, on
 * pause and on view destruction, and completion and pause also dismiss the dialog.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VoiceMessageDialogFragment extends DialogFragment {


    // Button Play Pause Voice Message
    Button buttonPlay;
    // SeekBar playback progress
    SeekBar seekbarProgressPlay;
    // Playback progress text
    TextView textProgressPlay;

    // TextView Date
    TextView textDate;
    // RelativeLayout playback progress
    RelativeLayout relativeProgress;

    // Runnable Update Seek Bar Progress
    private Handler seekBarHandler;
    /**
     * Last position in milliseconds read by the polling runnable; the play button restores the
     * SeekBar to it when playback resumes.
     */
    private double currentPositionTime = 0;
    /**
     * Created on the first prepare and reused afterwards; releaseMediaPlayer sets its pause flag
     * and the next prepare clears it.
     */
    RunnableUpdateSeekBarProgress runnableUpdateSeekBarProgress=null;

    /**
     * Track length in milliseconds taken from the prepared player; it is both the SeekBar maximum
     * and the right half of the progress label.
     */
    long durationTime;

    // Content
    private Message message=null;
    /**
     * First entry of the message's content list; it stays null when that list is missing or empty,
     * and then no player is created.
     */
    private Content content=null;

    // Media Player
    private MediaPlayer mediaPlayer=null;

    /**
     * Passes the message through the argument Bundle under the "message" key, so it is restored
     * with the fragment and read back in onCreate.
     */
    public static VoiceMessageDialogFragment newInstance(Message message) {
        VoiceMessageDialogFragment fragment = new VoiceMessageDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message=getArguments().getParcelable("message");
            // Only the first content is used; any further contents of the message are ignored.
            if(message!=null && message.getContents()!=null && message.getContents().size()>0){
                content=message.getContents().get(0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Hide title dialog fragment
            if(getDialog()!=null && getDialog().getWindow()!=null) {
                // The feature request must come before the dialog's content is set, which is why
                // it runs before the layout is inflated; a missing dialog or window is tolerated.
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }catch (NullPointerException ignored){

        }

        View view = inflater.inflate(R.layout.dialog_fragment_voice_message, container);
        // Order matters: the views must be bound before the date is written into textDate and
        // before the player callbacks and the click listener use the button and SeekBar.
        initComponents(view);
        loadContentInformations();
        onClickListener();

        // Logs a listened event every time the view is created, whether or not playback later
        // succeeds.
        AnalyticsUtils.trackVoiceMessageListenedEvent(FirebaseAnalytics.getInstance(getContext()));

        return view;
    }

    private void initComponents(View view){

        textDate=(TextView)view.findViewById(R.id.textDate);
        relativeProgress=(RelativeLayout)view.findViewById(R.id.relativeProgress);
        buttonPlay = (Button) view.findViewById(R.id.buttonPlay);
        seekbarProgressPlay=(SeekBar)view.findViewById(R.id.seekbarProgressPlay);
        textProgressPlay=(TextView)view.findViewById(R.id.textProgressPlay);

        // buttonPlay is a Button, which extends TextView, so it can share the typeface update; the
        // temporary list is cleared once the update is applied.
        ArrayList<TextView> textViewList=new ArrayList<>(Arrays.asList(textDate,buttonPlay,textProgressPlay));
        ViewUtils.updateTypeFace(textViewList);
        textViewList.clear();
    }


    private void loadContentInformations(){

        // Date
        if(message!=null && message.getDate()!=null) {
            // Any parse or format failure in this block falls to the catch below, which hides the
            // date view instead of showing partial text.
            try {

                SimpleDateFormat getDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Turns the stored instant into wall-clock text in the device's default zone.
                String dateInitLessTimeZone = getDataFormat.format(message.getDate());

                SimpleDateFormat parseDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                TimeZone timeZoneUTC = TimeZone.getTimeZone("Europe/Paris");
                TimeZone timeZoneLocal = TimeZone.getDefault();
                parseDataFormat.setTimeZone(timeZoneUTC);

                // Reparses that text as Europe/Paris time, formats the result in the local zone
                // and reparses it with the default-zone formatter, which moves a Paris wall-clock
                // time to local time: 14:00 in Paris shows as 13:00 on a device set to London in
                // winter.
                Date formatedDateUTC = parseDataFormat.parse(dateInitLessTimeZone);
                parseDataFormat.setTimeZone(timeZoneLocal);
                Date formatedDate = getDataFormat.parse(parseDataFormat.format(formatedDateUTC));

                // ISO 639-2 three-letter code of the UI language, compared without case below.
                String locale = getResources().getConfiguration().locale.getISO3Language();
                SimpleDateFormat dateFormat;
                // French, Spanish and Italian get a day-first 24-hour pattern; all other languages
                // get a month-first pattern where KK runs from 00 to 11, followed by an AM/PM
                // marker.
                if(!TextUtils.isEmpty(locale) && (locale.equalsIgnoreCase("FRA") || locale.equalsIgnoreCase("SPA") || locale.equalsIgnoreCase("ITA"))){
                    dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                }else {
                    dateFormat = new SimpleDateFormat("MM/dd/yyyy KK:mm a");
                }
                // Display the date
                textDate.setText(dateFormat.format(formatedDate));
                textDate.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Hide date
                textDate.setVisibility(View.GONE);
            }
        }

        // Voice Message
        if(content!=null && content.getExternalUrl()!=null){
            // The player prepares asynchronously; if the source cannot be set the player stays
            // null and no progress updates are scheduled.
            mediaPlayer = new MediaPlayer();
            try {
                // The activity context is used to resolve the Uri, and a failure here is caught so
                // the dialog still opens.
                mediaPlayer.setDataSource(getActivity(), Uri.parse(content.getExternalUrl()));
            } catch (Exception e) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            seekbarProgressPlay.setClickable(false);
            if(mediaPlayer!=null) {
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Play Sound
                        mp.start();
                        // On completion release the player and close the dialog
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Release Media Player
                                releaseMediaPlayer();
                                // Close dialog
                                dismiss();
                            }
                        });

                        // Init Seekbar
                        seekbarProgressPlay.setProgress(0);
                        // The duration is in milliseconds, the same unit as getCurrentPosition, so
                        // progress maps directly: 21000 of 30000 fills 70% of the bar.
                        durationTime= mp.getDuration();
                        seekbarProgressPlay.setMax((int) durationTime);

                        // Init Handler
                        seekBarHandler=new Handler(Looper.getMainLooper());
                        // If the player is prepared again, the existing runnable is unpaused
                        // instead of replaced, so a runnable paused by releaseMediaPlayer resumes
                        // polling.
                        if(runnableUpdateSeekBarProgress!=null){
                            runnableUpdateSeekBarProgress.setPause(false);
                        }else {
                            runnableUpdateSeekBarProgress = new RunnableUpdateSeekBarProgress();
                        }
                        // The first tick comes after 100 ms, and each run then schedules the next
                        // one.
                        seekBarHandler.postDelayed(runnableUpdateSeekBarProgress, 100);
                    }
                });
                // Preparation runs in the background and calls onPrepared when it finishes, so the
                // view is returned before playback starts.
                mediaPlayer.prepareAsync();
            }
        }
    }

    /**
     * Runnable Update SeekBar Progress
     */
    public class RunnableUpdateSeekBarProgress implements Runnable {

        private boolean pause=false;

        @Override
        public void run() {
            // When paused or without a player, a tick does nothing but still reschedules itself,
            // so the loop continues until releaseMediaPlayer removes it from the handler.
            if(mediaPlayer!=null  && !pause) {
                try{

                    // Calling the player in an invalid state throws IllegalStateException;
                    // catching it here keeps one bad tick from breaking the loop.
                    currentPositionTime = mediaPlayer.getCurrentPosition();
                    seekbarProgressPlay.setProgress((int) currentPositionTime);

                    // The label reads current/total; for example, 12500 ms of a 30000 ms track
                    // shows as 00:12/00:30.
                    textProgressPlay.setText(String.format("%s/%s",timeConversion((long) currentPositionTime),timeConversion(durationTime)));
                }catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
            }
            seekBarHandler.postDelayed(this, 100);
        }

        public void setPause(boolean pause) {
            this.pause = pause;
        }
    }

    // Convert time position
    private String timeConversion(long value) {
        // Keeps only the seconds within the current minute and prints them after a fixed 00 minute
        // field: 42500 % 60000 = 42500, and / 1000 = 42, so the result is 00:42.
        int millisecond = (int) value % 60000 / 1000;
        return String.format(Locale.getDefault(), "00:%02d" , millisecond);
    }

    /**
     * Release Media Player
     */
    private void releaseMediaPlayer(){
        // Stop Handler
        if(seekBarHandler!=null){
            // Removing the pending callbacks and setting the pause flag work together to stop the
            // polling; any tick still queued then finds the pause flag set.
            seekBarHandler.removeCallbacks(runnableUpdateSeekBarProgress);
        }
        if(runnableUpdateSeekBarProgress!=null){
            runnableUpdateSeekBarProgress.setPause(true);
        }

        // Nulling the field tells later callers (the runnable, the click listener, a second
        // release from onDestroyView) that no player exists; if stop throws, the field is left as
        // it was.
        if(mediaPlayer!=null) {
            try{
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer=null;
            }catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // Releasing and dismissing here means the dialog closes whenever the fragment pauses; to
        // hear the message again, a new dialog has to be opened.
        super.onPause();

        // Stop Sound
        releaseMediaPlayer();

        // Close dialog
        dismiss();
    }


    @Override
    public void onDestroyView() {
        // This release also runs after the one in onPause; releaseMediaPlayer tolerates repeat
        // calls because each step checks its field for null.
        super.onDestroyView();
        // Stop Sound
        releaseMediaPlayer();
    }

    /**
     * On Click Listener.
     */
    private void onClickListener() {
        // Application-level resources and theme resolve the play and pause drawables without using
        // the fragment's context.
        final Resources resources = ChatApplication.getInstance().getResources();
        final Resources.Theme theme = ChatApplication.getInstance().getTheme();

        // Button Play
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A player that exists and is not playing is started; in every other case,
                // including a null player, the else branch pauses the player if there is one and
                // shows the play icon.
                if (mediaPlayer!=null && !mediaPlayer.isPlaying()){
                    // Play Sound
                    mediaPlayer.start();
                    // Change Background Play Pause Sound
                    buttonPlay.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.sound_pause, theme));

                    // Init Seekbar
                    seekbarProgressPlay.setProgress((int)currentPositionTime);
                    // Restarts the polling after a resume; from then on the runnable posts itself
                    // again.
                    seekbarProgressPlay.postDelayed(runnableUpdateSeekBarProgress,100);
                }else {
                    // Pause Sound
                    if(mediaPlayer!=null) {
                        mediaPlayer.pause();
                    }
                    // Change Background Play Pause Sound
                    buttonPlay.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.sound_play, theme));
                }
            }
        });
    }
}
