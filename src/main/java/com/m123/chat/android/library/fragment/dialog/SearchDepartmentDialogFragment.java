/*
 * Shows the departments of one country as a list of checkboxes, lets the user tick some of them
 * and broadcasts the chosen identifiers and labels. newInstance stores the country and a
 * comma-separated list of already chosen identifiers as arguments, and onCreate reads them back.
 * onCreateView builds the main-thread handler first and then starts loadDepartments, which fetches
 * the list on a worker thread and posts a message to that handler. The handler enables OK, hides
 * the progress bar and calls updateView, which builds one checkbox per department. Checkbox clicks
 * edit two parallel lists, identifiers and labels, which the OK button joins into the broadcast
 * before closing the dialog.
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

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class SearchDepartmentDialogFragment extends DialogFragment {

    private LinearLayout linearLayoutContent;
    /**
     * Identifiers of the ticked departments. The argument string seeds it in updateView, and each
     * checkbox click adds or removes one entry together with its label in
     * departementsSelectedLabel.
     */
    private List<String> departementsSelected = new ArrayList<>();
    /**
     * Labels of the ticked departments. Entries are added and removed at the same points as the
     * identifiers, so OK can send both lists.
     */
    private List<String> departementsSelectedLabel = new ArrayList<>();
    private Button buttonOk;
    private Manager manager;
    private Handler handlerMessage;
    /**
     * Written by the loading thread and read on the main thread by updateView once the handler
     * receives MSG_TYPE_END_LOAD_DEPARTMENTS.
     */
    private ArrayList<Department> departments;
    private String searchSelectedDepartmentsIdentifier;
    private String searchSelectedCountry;
    private ProgressBar progressBarWait;
    /**
     * Carried in Message.arg1 rather than Message.what, and the handler ignores messages with any
     * other arg1.
     */
    private static final int MSG_TYPE_END_LOAD_DEPARTMENTS = 1;

    /**
     * searchSelectedDepartments is a comma-separated list of department identifiers, for example
     * "75,92". Either argument may be null.
     */
    public static SearchDepartmentDialogFragment newInstance(String countrySelected,
            String searchSelectedDepartments) {
        SearchDepartmentDialogFragment searchDialogFragment = new SearchDepartmentDialogFragment();
        // S'il y a des éléments à comparer avec ceux liste
        Bundle params = new Bundle();
        params.putString("SEARCH_COUNTRY_SELECTED", countrySelected);
        params.putString("SEARCH_DPT_SELECTED_IDENTIFIER", searchSelectedDepartments);
        searchDialogFragment.setArguments(params);
        return searchDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Récupère les arguments
        if (getArguments() != null) {

            // A null or empty country makes loadDepartments fall back to "FRA".
            searchSelectedCountry = getArguments().getString("SEARCH_COUNTRY_SELECTED");
            searchSelectedDepartmentsIdentifier = getArguments()
                    .getString("SEARCH_DPT_SELECTED_IDENTIFIER");
        }

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Enlève le titre
        try {
            // The no-title feature is requested before the layout is inflated and returned, while
            // the dialog window can still accept it.
            if ((getDialog() != null) && (getDialog().getWindow() != null))
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException exception) {
            // Selon le level Android, il peut y avoir une erreur quand il n'y a pas de title
        }

        View parentView = inflater.inflate(R.layout.dialog_fragment_search_departments, container);
        initComponents(parentView);

        // The handler has to exist before loadDepartments starts its thread. Otherwise getHandler
        // returns null, the end message is dropped, and OK stays disabled with the progress bar
        // showing.
        initHandlerMessage();

        loadDepartments();
        onClickListener();
        return parentView;
    }

    private void initComponents(View view) {
        linearLayoutContent = view.findViewById(R.id.linearLayoutDepartmentContent);

        TextView textViewSearchDepartmentTitle = view
                .findViewById(R.id.textViewSearchDepartmentTitle);
        buttonOk = view.findViewById(R.id.buttonOk);

        // Affiche le titre de la popup
        textViewSearchDepartmentTitle.setText(Html.fromHtml(ChatApplication.getInstance()
                .getString(R.string.textViewSearchDepartmentTitle)));
        buttonOk.setText(Html.fromHtml(ChatApplication.getInstance()
                .getString(R.string.searchDepartmentOk)));

        // Récupère les controls pour les cacher
        progressBarWait = view.findViewById(R.id.progressBarWait);

        // Charge et applique la police d'écriture sur certains éléments
        List<TextView> listTextView = new ArrayList<>(
                Arrays.asList(textViewSearchDepartmentTitle, buttonOk));
        ViewUtils.updateTypeFace(listTextView);
        listTextView.clear();
    }

    /**
     * Charge en multi thread les départements.
     */
    private void loadDepartments() {

        // OK stays disabled until the handler has built the list, so the user cannot confirm
        // before the checkboxes exist.
        buttonOk.setEnabled(false);

        ViewUtils.activeProgressBar(progressBarWait, true);

        Thread threadLoadDepartments = new Thread(new Runnable() {

            @Override
            public void run() {

                // A failure in getDepartments is only printed. The list is still read afterwards,
                // and a null or empty result makes updateView alert the user and dismiss the
                // dialog.
                try {
                    // Récupère les départements du pays sélectionné, la France par défaut
                    if (searchSelectedCountry != null && searchSelectedCountry.length() > 0)
                        manager.getDepartments(searchSelectedCountry);
                    else
                        manager.getDepartments("FRA");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                departments = manager.getDepartmentList();

                // Appel le callback message handler pour signaler la fin du chargement
                Message msg = new Message();
                msg.arg1 = MSG_TYPE_END_LOAD_DEPARTMENTS;
                // The message is sent only when the handler exists, which initHandlerMessage
                // guarantees when it runs before loadDepartments.
                if (getHandler() != null)
                    getHandler().sendMessage(msg);
            }
        });
        // Lance la tache sur un thread séparé
        threadLoadDepartments.start();
    }

    /**
     * Met à jour la liste des départements.
     */
    private void updateView() {
        // A null or empty department list shows the departmentListEmpty alert and closes the
        // dialog instead of building checkboxes.
        if (departments != null && departments.size() > 0) {
            if (searchSelectedDepartmentsIdentifier != null
                    && searchSelectedDepartmentsIdentifier.length() > 0) {

                // Splits on commas only, so "75,92" gives "75" and "92". Tokens are not trimmed,
                // so a space after a comma stays part of the identifier and will not match any
                // department.
                StringTokenizer departmentStringTokenizer = new StringTokenizer(
                        searchSelectedDepartmentsIdentifier, ",");
                while (departmentStringTokenizer.hasMoreTokens()) {
                    departementsSelected.add(departmentStringTokenizer.nextToken());
                }
            }

            // Clears the container before adding checkboxes, so the list is not added twice on top
            // of existing children.
            linearLayoutContent.removeAllViews();

            for (Department departement : departments) {
                // Once the fragment is detached there is no context for new checkboxes, so the
                // remaining departments are skipped.
                if (getActivity() == null)
                    continue;

                final CheckBox checkBoxDpt = new CheckBox(getActivity());

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // setMargins takes raw pixels, not density-independent units.
                layoutParams.setMargins(5, 5, 0, 5);
                checkBoxDpt.setLayoutParams(layoutParams);

                checkBoxDpt.setText(departement.toString());
                if (departementsSelected != null && departementsSelected.size() > 0) {

                    // Labels of the preselected departments are collected here, so OK reports them
                    // even if the user changes nothing.
                    if (departementsSelected.contains(departement.getIdentifier())) {
                        checkBoxDpt.setChecked(true);
                        departementsSelectedLabel.add(departement.getLabel());
                    }
                }

                checkBoxDpt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // CheckBox has already toggled its state when onClick runs, so isChecked
                        // gives the new state. Unticking a listed department removes it; every
                        // other click tries to add it. For example, with six ticked, a seventh
                        // tick shows the departmentSelect alert and is unticked again.
                        if (!checkBoxDpt.isChecked()
                                && departementsSelected.contains(departement.getIdentifier())) {
                            departementsSelected.remove(departement.getIdentifier());
                            departementsSelectedLabel.remove(departement.getLabel());
                        } else {
                            if (departementsSelected != null && departementsSelected.size() >= 6) {
                                ViewUtils.alert(ChatApplication.getInstance()
                                        .getString(R.string.departmentSelect));
                                checkBoxDpt.setChecked(false);
                            } else {
                                if (departementsSelected == null)
                                    departementsSelected = new ArrayList<>();
                                departementsSelected.add(departement.getIdentifier());
                                departementsSelectedLabel.add(departement.getLabel());
                            }
                        }
                    }
                });

                linearLayoutContent.addView(checkBoxDpt);
            }

        } else {
            // Reached when loading failed or returned no departments. dismiss can throw if the
            // fragment is no longer in a valid state, and that exception is swallowed.
            ViewUtils.alert(
                    ChatApplication.getInstance().getString(R.string.departmentListEmpty));
            try {
                dismiss();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Ajoute les actions au control.
     */
    private void onClickListener() {
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String departmentListSelected = null;
                String departmentListLabelSelected = null;

                // Joins the identifiers in tick order, so ["75","92"] becomes "75,92". When
                // nothing is ticked the extra is sent as null.
                if (departementsSelected != null && departementsSelected.size() > 0) {

                    StringBuilder departmentStringBuilder = new StringBuilder();
                    for (String dpt : departementsSelected) {
                        if (departmentStringBuilder.length() > 0)
                            departmentStringBuilder.append(",");
                        departmentStringBuilder.append(dpt);
                    }

                    departmentListSelected = departmentStringBuilder.toString();
                }

                // Labels are joined the same way and in the same order as the identifiers.
                if (departementsSelectedLabel != null && departementsSelectedLabel.size() > 0) {

                    StringBuilder departmentLabelStringBuilder = new StringBuilder();
                    for (String dptLabel : departementsSelectedLabel) {
                        if (departmentLabelStringBuilder.length() > 0)
                            departmentLabelStringBuilder.append(",");
                        departmentLabelStringBuilder.append(dptLabel);
                    }

                    departmentListLabelSelected = departmentLabelStringBuilder.toString();
                }

                // Envoi une notification faire les traitements
                Intent intent = new Intent("com.m123.chat.android.library.SearchDepartmentsInfosEvent");
                intent.putExtra("SEARCH_DPT_SELECTED_IDENTIFIER", departmentListSelected);
                intent.putExtra("SEARCH_DPT_SELECTED_LABEL", departmentListLabelSelected);

                // When no country was given, the broadcast carries France, matching the "FRA"
                // default used for loading. When a country was given, this extra is not set.
                if (searchSelectedCountry == null)
                    intent.putExtra("SEARCH_COUNTRY_SELECTED",
                            new Country("FRA", "France"));

                // The broadcast is skipped when the fragment is detached, but the dialog is still
                // dismissed.
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
                try {
                    dismiss();
                } catch (Exception exception) {
                }
            }
        });
    }

    /**
     * Initialise le handle de callback de gestion de la popup
     */
    private void initHandlerMessage() {
        // Bound to the main looper, so updateView and the button changes run on the UI thread even
        // though the message comes from the loading thread.
        handlerMessage = new Handler(Looper.getMainLooper()) {

            // Utilisé pour permettre à une action worker thread de mettre à jour la vue. L'instance est
            // crée au niveau du UI Thread.
            @Override
            public void handleMessage(Message msg) {

                if ((msg != null) && (msg.arg1 == MSG_TYPE_END_LOAD_DEPARTMENTS)) {
                    // Réactive le bouton
                    buttonOk.setEnabled(true);

                    ViewUtils.activeProgressBar(progressBarWait, false);

                    updateView();
                }
            }
        };
    }

    /**
     * @return l'instance Handler du service.
     */
    private Handler getHandler() {

        return handlerMessage;
    }
}
