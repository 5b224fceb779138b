/*
 * Shows a confirmation dialog that deletes the user's profile through the shared Manager. Pressing
 * OK disables the button, shows a progress bar and runs the delete on a worker thread. The worker
 * posts the result to a main-looper handler that holds the fragment only weakly. The handler
 * restores the controls, and on a zero result it broadcasts a DeleteProfileEvent intent and
 * dismisses the dialog. onCreateView sets up the views before the handler and the click listeners,
 * because the listeners use the buttons and the worker posts to the handler.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class DeleteProfileDialogFragment extends DialogFragment {

    /**
     * Tag stored in arg1 so updateView can tell a delete result apart from other messages; arg2
     * carries the Manager's return value.
     */
    private static final int MSG_TYPE_DELETE_PROFILE = 1;
    private Manager manager;
    private Button buttonOk;
    private Button buttonClose;
    private ProgressBar progressBarWait;

    /**
     * Kept across view re-creations: initHandler reuses it and only repoints its weak target at
     * this fragment.
     */
    private WeakRefHandler weakRefHandler;

    public static DeleteProfileDialogFragment newInstance() {
        return new DeleteProfileDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // A window feature has to be requested before content is added, so this runs before
            // the layout is inflated.
            if (getDialog() != null && getDialog().getWindow() != null){
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (NullPointerException npe){
            // the window is null... 
        }
        View rootView = inflater.inflate(R.layout.dialog_fragment_delete_profile,
                container);

        initComponents(rootView);
        initHandler();
        onClickListener();

        return rootView;
    }

    private void initComponents(View rootView) {

        TextView textViewTitle = (TextView)rootView.findViewById(R.id.textViewDeleteProfileTitle);
        TextView textViewDeleteProfile = (TextView)rootView.findViewById(R.id.textViewDeleteProfile);

        buttonOk = (Button)rootView.findViewById(R.id.buttonOk);
        buttonClose = (Button)rootView.findViewById(R.id.buttonClose);

        // These strings are HTML-formatted resources, so Html.fromHtml renders their markup
        // instead of showing the tags.
        textViewTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.textViewDeleteProfileTitle)));
        buttonOk.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.buttonDeleteProfile)));

        progressBarWait = (ProgressBar)rootView.findViewById(R.id.progressBarWait);

        //change font
        ArrayList<TextView> viewList = new ArrayList<>(Arrays.asList(textViewTitle, textViewDeleteProfile, buttonOk));
        ViewUtils.updateTypeFace(viewList);
        viewList.clear();
    }

    private void onClickListener(){
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteProfile();
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception from dismiss is ignored, so tapping close never propagates an
                    // error.
                    dismiss();
                } catch (Exception e) {
                    // do nothings
                }
            }
        });
    }

    /**
     * delete profile in a background thread, then notify the handler
     *
     */
    private void deleteProfile() {

        // Blocks a second delete while one is running; updateView re-enables the button whatever
        // the result.
        buttonOk.setEnabled(false);
        ViewUtils.activeProgressBar(progressBarWait, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Zero counts as success both here and in updateView; any other value leaves
                    // the dialog open for another try.
                    int returnValue = manager.deleteProfile();

                    // getActivity is null once the fragment is detached, and then the analytics
                    // event is skipped but the result message is still sent. The cast requires the
                    // host activity to be a MenuActivity.
                    if (returnValue == 0 && getActivity() != null){

                        // firebase
                        Bundle analyticsParam = null;
                        ((MenuActivity)getActivity()).getFirebaseAnalytics().logEvent("settings_account_delete", analyticsParam);
                    }

                    // The message is sent whatever deleteProfile returned and carries the result,
                    // so the dialog closes and the broadcast goes out only on success.
                    Message message = new Message();
                    message.arg1 = MSG_TYPE_DELETE_PROFILE;
                    message.arg2 = returnValue;
                    getHandler().sendMessage(message);
                } catch (Exception e) {
                    // If deleteProfile throws, no message is posted, so updateView does not run
                    // for this attempt.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //region handler
    private void initHandler() {
        // The first call creates the handler; later calls after the view is rebuilt only swap its
        // target.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Being static, the handler holds no implicit reference to the fragment, so a pending message
     * does not keep a dismissed fragment alive.
     */
    private static class WeakRefHandler extends Handler {

        private WeakReference<DeleteProfileDialogFragment> weakReference;

        private WeakRefHandler(DeleteProfileDialogFragment deleteProfileDialogFragment) {
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(deleteProfileDialogFragment);
        }

        private void setTarget(DeleteProfileDialogFragment deleteProfileDialogFragment) {
            // The old reference is cleared before a new one is made, so the handler points only at
            // the current fragment.
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(deleteProfileDialogFragment);
        }

        @Override
        public void handleMessage(Message msg) {

            DeleteProfileDialogFragment fragment = this.weakReference.get();
            // The reference is null once the fragment has been collected, and the message is then
            // dropped.
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    private void updateView(Message msg) {

        if (msg != null && msg.arg1 == MSG_TYPE_DELETE_PROFILE) {

            // The controls are restored before the result is checked, so a failed delete still
            // lets the user retry.
            buttonOk.setEnabled(true);
            ViewUtils.activeProgressBar(progressBarWait, false);

            if (msg.arg2 != 0) {
                return;
            }

            Intent clientIntent = new Intent("com.m123.chat.android.library.DeleteProfileEvent");
            if (getActivity() != null){
                getActivity().sendBroadcast(clientIntent);
            }

            // remove dialog
            try {
                dismiss();
            } catch (Exception e) {
                // do nothings
            }

        }
    }

    private Handler getHandler(){
        return weakRefHandler;
    }
    //endregion
}
