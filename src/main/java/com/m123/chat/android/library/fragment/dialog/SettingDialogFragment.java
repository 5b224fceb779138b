/*
 * Edits the current user's dating preferences through five checkboxes: sought gender (man, woman)
 * and kind of service (chat, fun, serious). onCreateView takes the user from the manager, and
 * loadData turns its service type, dating type and sex codes into ticked boxes. The update button
 * runs saveData, which turns the boxes back into those codes, and updatePreferencesProfile sends
 * them from a worker thread. A main-thread handler then re-enables the button, broadcasts
 * ChangeUserDatingInfosEvent and dismisses. The codes follow the code's own comments: serviceType
 * 1 chat, 2 dating, 3 both; datingType 1 fun, 2 serious, 3 both; sex 1 man, 2 woman, 3 both.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class SettingDialogFragment extends DialogFragment {

    /**
     * Created in initHandlerMessage before any click can start the worker thread. The worker
     * reaches it through getHandler.
     */
    private Handler handlerMessage;
    private Manager manager;
    private User selectedUser;
    private Button buttonClose;
    private Button datingUpdateButton;
    private CheckBox genderManDatingUpdateCheckBox;
    private CheckBox genderWomanDatingUpdateCheckBox;
    private CheckBox datingTypeChatUpdateCheckBox;
    private CheckBox datingTypeFunUpdateCheckBox;
    private CheckBox datingTypeSeriousUpdateCheckBox;
    private ProgressBar progressBarWait;
    /**
     * Placed in Message.arg1 by the worker thread once the update call has returned.
     */
    private static final int MSG_TYPE_CHANGE_INFORMATIONS = 1;

    /**
     * Créé une nouvelle instance.
     *
     * @return l'instance
     */
    public static SettingDialogFragment newInstance() {
        SettingDialogFragment registerDialogFragment = new SettingDialogFragment();
        return registerDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Enlève le titre
        try {
            if ((getDialog() != null) && (getDialog().getWindow() != null))
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException exception) {
            // Selon le level Android, il peut y avoir une erreur quand il n'y a pas de title
        }

        View parentView = inflater.inflate(R.layout.dialog_fragment_setting, container);

        // The user is read once, when the view is created. loadData and the worker thread both use
        // this same object.
        selectedUser = manager.getUser();

        initComponents(parentView);
        initHandlerMessage();
        loadData();
        onClickListener();

        return parentView;
    }

    /**
     * Initialise et configure les controls.
     *
     * @param view
     *         par défaut
     */
    private void initComponents(View view) {

        LinearLayout genderDatingLinearLayout = view.findViewById(R.id.genderDatingLinearLayout);
        TextView datingTitleTextView = view.findViewById(R.id.datingTitleTextView);
        TextView genderDatingUpdateTextView = view.findViewById(R.id.genderDatingUpdateTextView);
        TextView datingUpdateTextView = view.findViewById(R.id.datingUpdateTextView);

        genderManDatingUpdateCheckBox = view.findViewById(R.id.genderManDatingUpdateCheckBox);
        genderWomanDatingUpdateCheckBox = view.findViewById(R.id.genderWomanDatingUpdateCheckBox);

        datingTypeChatUpdateCheckBox = view.findViewById(R.id.datingTypeChatUpdateCheckBox);
        datingTypeFunUpdateCheckBox = view.findViewById(R.id.datingTypeFunUpdateCheckBox);
        datingTypeSeriousUpdateCheckBox = view.findViewById(R.id.datingTypeSeriousUpdateCheckBox);

        buttonClose = view.findViewById(R.id.buttonClose);
        datingUpdateButton = view.findViewById(R.id.datingUpdateButton);
        progressBarWait = view.findViewById(R.id.progressBarWait);

        // The preference label is upper-cased before HTML parsing, so any markup in the string is
        // upper-cased too.
        datingTitleTextView.setText(Html.fromHtml((ChatApplication.getInstance().getString(R.string.profilePreferenceLabel)).toUpperCase()));

        // Charge et applique la police d'écriture sur certains éléments
        List<TextView> listTextView = new ArrayList<>(
                Arrays.asList(datingTitleTextView, genderDatingUpdateTextView,
                        datingUpdateTextView, genderManDatingUpdateCheckBox,
                        genderWomanDatingUpdateCheckBox, datingTypeChatUpdateCheckBox,
                        datingTypeFunUpdateCheckBox, datingTypeSeriousUpdateCheckBox,
                        datingUpdateButton));
        ViewUtils.updateTypeFace(listTextView);
        listTextView.clear();


        // When the app is only for men the gender row is hidden, and saveData forces sex to 1
        // whatever the boxes show.
        if (manager.isAppOnlyForMan()) {
            genderDatingLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Initialise le handle de callback de gestion de la popup
     */
    private void initHandlerMessage() {
        handlerMessage = new Handler(Looper.getMainLooper()) {

            // Utilisé pour permettre à une action worker thread de mettre à jour la vue. L'instance est
            // crée au niveau du UI Thread.
            @Override
            public void handleMessage(Message msg) {

                // Runs only after the worker thread has finished its update call without throwing.
                if ((msg != null) && (msg.arg1 == MSG_TYPE_CHANGE_INFORMATIONS)) {

                    // Réactive le bouton
                    datingUpdateButton.setEnabled(true);
                    ViewUtils.activeProgressBar(progressBarWait, false);

                    // Envoi une notification
                    Intent intent = new Intent("com.m123.chat.android.library.ChangeUserDatingInfosEvent");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    try {
                        dismiss();
                    } catch (Exception exception) {
                    }
                }
            }
        };
    }

    /**
     * Charge les données dans les controls.
     */
    private void loadData() {

        // When the user is null or has no positive serviceType, nothing is ticked, including
        // gender, because the sex block is inside this condition.
        if (selectedUser != null && selectedUser.getServiceType() != null && selectedUser
                .getServiceType() > 0) {
            Integer serviceType = selectedUser.getServiceType();

            // serviceType 3 satisfies both tests, so it ticks chat and also reads the dating type.
            if (serviceType == 1 || serviceType == 3) {
                datingTypeChatUpdateCheckBox.setChecked(true);
            }
            if (serviceType == 2 || serviceType == 3) {

                if (selectedUser.getDatingInformations() != null
                        && selectedUser.getDatingInformations().getType() != null) {
                    // The boxed dating type is compared with Objects.equals: 2 ticks serious, 1
                    // ticks fun, 3 ticks both. Any other value leaves both unticked.
                    if (Objects.equals(selectedUser.getDatingInformations().getType(),
                            Integer.valueOf(2))) {
                        datingTypeSeriousUpdateCheckBox.setChecked(true);
                    } else if (Objects.equals(selectedUser.getDatingInformations().getType(),
                            Integer.valueOf(1))) {
                        datingTypeFunUpdateCheckBox.setChecked(true);
                    } else if (Objects.equals(selectedUser.getDatingInformations().getType(),
                            Integer.valueOf(3))) {
                        datingTypeFunUpdateCheckBox.setChecked(true);
                        datingTypeSeriousUpdateCheckBox.setChecked(true);
                    }
                }
            }

            if (selectedUser.getDatingInformations() != null
                    && selectedUser.getDatingInformations().getSex() != null) {

                // Unboxing is safe here because getSex was checked for null just above.
                int sex = selectedUser.getDatingInformations().getSex();

                // For example, sex 3 ticks both gender boxes, and a value outside 1 to 3 ticks
                // neither.
                if (sex == 1) {
                    genderManDatingUpdateCheckBox.setChecked(true);
                } else if (sex == 2) {
                    genderWomanDatingUpdateCheckBox.setChecked(true);
                } else if (sex == 3) {
                    genderWomanDatingUpdateCheckBox.setChecked(true);
                    genderManDatingUpdateCheckBox.setChecked(true);
                }
            }
        }
    }

    /**
     * Ajoute les actions au control.
     */
    private void onClickListener() {

        // The button only starts saveData. Closing happens later, from the handler.
        datingUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                saveData();
            }
        });

        // Closes without saving. dismiss can throw if the fragment is no longer in a valid state,
        // and that exception is swallowed.
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    dismiss();
                } catch (Exception exception) {
                }
            }
        });
    }

    /**
     * Sauvegarde les données du champs.
     */
    private void saveData() {

        // Désactive le bouton pour empêcher les actions multiples
        datingUpdateButton.setEnabled(false);
        ViewUtils.activeProgressBar(progressBarWait, true);

        int sex;

        if (manager.isAppOnlyForMan()) {
            sex = 1;
        } else {
            // Récupère les informations pour le dating si l'option est activées.
            if (genderWomanDatingUpdateCheckBox.isChecked() && genderManDatingUpdateCheckBox
                    .isChecked()) {
                sex = 3;
            } else if (genderManDatingUpdateCheckBox.isChecked()) {
                sex = 1;
            } else if (genderWomanDatingUpdateCheckBox.isChecked()) {
                sex = 2;
            } else {
                sex = 0;
            }
        }

        int serviceType;
        int datingType;

        // Worked cases: chat and fun give serviceType 3 and datingType 1; serious alone gives 2
        // and 2; chat alone gives 1 and 0; nothing ticked gives 0 and 0.
        if (datingTypeChatUpdateCheckBox.isChecked() && (datingTypeFunUpdateCheckBox.isChecked()
                || datingTypeSeriousUpdateCheckBox.isChecked())) {
            // Chat et Dating
            serviceType = 3;

            if (datingTypeFunUpdateCheckBox.isChecked()
                    && datingTypeSeriousUpdateCheckBox.isChecked()) {
                // Fun et Sérieux
                datingType = 3;
            } else if (datingTypeFunUpdateCheckBox.isChecked()) {
                // Fun
                datingType = 1;
            } else {
                // Sérieux
                datingType = 2;
            }
        } else if (datingTypeFunUpdateCheckBox.isChecked()
                || datingTypeSeriousUpdateCheckBox.isChecked()) {
            // Dating uniquement
            serviceType = 2;

            if (datingTypeFunUpdateCheckBox.isChecked()
                    && datingTypeSeriousUpdateCheckBox.isChecked()) {
                // Fun et Sérieux
                datingType = 3;
            } else if (datingTypeFunUpdateCheckBox.isChecked()) {
                // Fun
                datingType = 1;
            } else {
                // Sérieux
                datingType = 2;
            }
        } else if (datingTypeChatUpdateCheckBox.isChecked()) {
            // Chat uniquement
            serviceType = 1;
            datingType = 0;
        } else {
            serviceType = 0;
            datingType = 0;
        }

        updatePreferencesProfile(serviceType, datingType, sex);
    }

    /**
     * Met à jours les préférences de profile en multi-thread.
     *
     * @param serviceType
     *         service de l'utilisateur
     * @param datingType
     *         type de dating de l'utilisateur
     * @param sex
     *         sexe recherché pour le dating
     */
    private void updatePreferencesProfile(final int serviceType, final int datingType,
            final int sex) {
        // The update runs on a plain thread, so the profile call does not run on the UI thread.
        // All results come back through the handler.
        new Thread(new Runnable() {

            public void run() {

                try {
                    // Weight and height default to 0 when the user has none. They are sent back
                    // along with the new preferences.
                    int weight = 0;
                    int height = 0;

                    // Récupère le poids et la taille de l'utilisateur
                    if (selectedUser.getWeight() != null)
                        weight = selectedUser.getWeight();
                    if (selectedUser.getHeight() != null)
                        height = selectedUser.getHeight();

                    int result = manager
                            .updatePersonalInformationsProfile(serviceType, datingType, sex, weight,
                                    height);

                    // A result of 0 is treated as success. Only then are the two analytics
                    // properties updated, which requires the host activity to be a MenuActivity.
                    if (result == 0) {
                        if (getActivity() != null) {
                            AnalyticsUtils.updateAccountUserProperty(
                                    ((MenuActivity) getActivity()).getFirebaseAnalytics(),
                                    manager.getUser(), "user_dating_gender");
                            AnalyticsUtils.updateAccountUserProperty(
                                    ((MenuActivity) getActivity()).getFirebaseAnalytics(),
                                    manager.getUser(), "user_dating_type");
                        }
                    } else if (result == Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID || result == Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED) {
                        // Ré-initialise la session
                        manager.reconnectUser(getActivity(), null);
                    }

                    // Envoi une message pour fermer la popup
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_CHANGE_INFORMATIONS;
                    getHandler().sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * @return l'instance Handler du service.
     */
    private Handler getHandler() {

        return handlerMessage;
    }
}
