/*
 * Shows a dialog in which the user picks a contact reason, enters a mail address and a message,
 * and sends them with device details to a hotline through the Manager. onCreateView finds the
 * views, sets up the handler, prefills the address and attaches the listeners. Pressing send
 * checks mail, then message, then reason, marks the first field that fails, and, when a connection
 * is available, sends on a background thread. That thread posts a Message to a main-looper handler
 * holding the fragment only weakly, which re-enables the form and closes the dialog on success.
 * textViewError and editTextError carry the field to mark from validation to display and are
 * cleared before each attempt.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Contact hotline request dialog fragment
 */
public class ContactHotlineDialogFragment extends DialogFragment {

	/**
	 * Message identifier
	 */
	private static final int MSG_TYPE_END = 1;

	/**
	 * Manager
	 */
	private Manager manager;

	/**
	 * TextView
	 */
	private TextView textViewError;

	/**
	 * TextView
	 */
	private TextView textViewContactHotlineMail;

	/**
	 * TextView
	 */
	private TextView textViewContactHotlineMessage;

	/**
	 * EditText
	 */
	private EditText editTextError;

	/**
	 * EditText
	 */
	private EditText edittextContactHotlineMail;

	/**
	 * EditText
	 */
	private EditText edittextContactHotlineMessage;

	/**
	 * ListView reason
	 */
	private ListView listViewContactHotlineReason;

	/**
	 * Button send
	 */
    private Button btnContactHotlineSend;

	/**
	 * Button close
	 */
	private Button buttonClose;

	/**
	 * ProgressBar wait
	 */
	private ProgressBar progressBarWait;

	/**
	 * WeakRefHandler
	 */
	private WeakRefHandler weakRefHandler;

	/**
	 * Reason
	 */
	private List<String> reasons = new ArrayList<String>();

	/**
	 * Reason selected
	 */
	private String reasonSelected = null;

	/**
	 * appName
	 */
	private String appName;

	/**
	 * appVersion
	 */
	private String appVersion;

	/**
	 * mobileIdentifier
	 */
	private String mobileIdentifier;

	/**
	 * mobileResolutionScreen
	 */
	private String mobileResolutionScreen;

	/**
	 * mobileDensityScreen
	 */
	private String mobileDensityScreen;

	/**
	 * sdkVersion
	 */
	private String sdkVersion;

	/**
	 * mobileModel
	 */
	private String mobileModel;

	/**
	 * mobileConnectionType
	 */
	private String mobileConnectionType;

	/**
	 * Create new ContactHotlineDialogFragment instance
	 *
	 * @return ContactHotlineDialogFragment
	 */
	public static ContactHotlineDialogFragment newInstance ()
	{
		// No arguments are put in a Bundle, so the fragment carries no state into the dialog.
		return new ContactHotlineDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The manager is fetched here because onCreate runs before onCreateView, and
		// initComponents needs it to decide whether the premium reason is listed.
		manager = ChatApplication.getInstance().getManager();
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	// Remove Dialog title
		try {
			// A window feature must be requested before the window's content is set, so the title
			// is removed before the layout is inflated; a NullPointerException is swallowed,
			// leaving the title in place.
			if(getDialog() != null && getDialog().getWindow() != null)
			{
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}
		} 
		catch (NullPointerException e){}

		View view = inflater.inflate(R.layout.dialog_fragment_contacthotline,  container);

		// Init components
		initComponents(view);

		// Init handler
		initHandler();

		// Load user mail
		loadUserMail();

		// Init clickListener
		onClickListener();

		return view;
    }


	/**
	 * Init components
	 * @param view View
	 */
	private void initComponents(View view) {

		// The reason list holds four entries, or five when the premium pack is available.
		// reasonSelected stores the chosen text rather than a position, so this shift does not
		// affect what is sent.
		TextView textViewContactHotlineTitle = (TextView) view.findViewById(R.id.textViewContactHotlineTitle);
		TextView textViewContactHotlineReason = (TextView) view.findViewById(R.id.textViewContactHotlineReason);
		textViewContactHotlineMail = (TextView) view.findViewById(R.id.textViewContactHotlineMail);
		textViewContactHotlineMessage = (TextView) view.findViewById(R.id.textViewContactHotlineMessage);
		edittextContactHotlineMail = (EditText) view.findViewById(R.id.edittextContactHotlineMail);
		edittextContactHotlineMessage = (EditText) view.findViewById(R.id.edittextContactHotlineMessage);
		btnContactHotlineSend = (Button) view.findViewById(R.id.btnContactHotlineSend);
		buttonClose = (Button) view.findViewById(R.id.buttonClose);
		listViewContactHotlineReason = (ListView) view.findViewById(R.id.listViewContactHotlineReason);
		reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason1));
		reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason2));
		if(manager.isPackPremiumAvailable())
		{
			reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason3));
		}
		reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason4));
		reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason5));

		if(getActivity() != null)
		{
			// The adapter is attached only while an activity is present; without one the list
			// stays empty and no reason can be picked, so validation stops at the reason check.
			final ArrayAdapter<String> reasonsAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_single_choice_hint_text, reasons);
			listViewContactHotlineReason.setAdapter(reasonsAdapter);
			// Single choice mode keeps one row checked, matching the single string kept in
			// reasonSelected.
			listViewContactHotlineReason.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		progressBarWait = view.findViewById(R.id.progressBarWait);

		// Set text
		textViewContactHotlineTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.contactHotlineTitle)));
		btnContactHotlineSend.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.contactHotlineSend)));

		// TextView
		ArrayList<TextView> tvs = new ArrayList<>(Arrays.asList(textViewContactHotlineTitle, textViewContactHotlineReason, textViewContactHotlineMail, textViewContactHotlineMessage, btnContactHotlineSend));
		// The title, the three labels and the send button all get the same typeface update; the
		// edit texts and the close button are not in the list.
		ViewUtils.updateTypeFace(tvs);
		tvs.clear();
	}


	/**
	 * Init click listener
	 */
	private void onClickListener()
	{
		buttonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					// Any exception from dismiss is ignored, so a click after the fragment has
					// left its host does nothing.
					dismiss();
				} 
				catch (Exception e) {}
			}
		});


		listViewContactHotlineReason.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only a click sets the reason; it is never reset, so a later click replaces it
				// and nothing clears it back to null.
				reasonSelected = reasons.get(position) ;
			}
		});


        // resetDisplayError runs first so the previous attempt's red mark is removed before a new
        // field can be marked.
        btnContactHotlineSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Reset error color
                resetDisplayError();

                // Validate form
                if(validateForm())
                {

                    // Sending starts only with a connection. The button is disabled and the
                    // progress bar shown until updateView undoes both, which blocks a second send
                    // while one is running.
                    if(ConnectivityUtils.isConnectedAndAvailable())
                    {
                        btnContactHotlineSend.setEnabled(false);
                        ViewUtils.activeProgressBar(progressBarWait, true);

                        // Send mail to hotline
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                // sent stays false if collecting device details or sending throws,
                                // so arg2 carries 0 and the dialog stays open with the form
                                // enabled again.
                                boolean sent = false;
                                try
                                {
                                    // Load mobile info
                                    loadMobileInfos() ;

                                    // Send mail to hotline
                                    manager.sendMailHotline(edittextContactHotlineMail.getText().toString(),
							                                getString(R.string.hotlineMail),
							                                reasonSelected,
							                                edittextContactHotlineMessage.getText().toString(),
                                                            appName,
                                                            appVersion,
                                                            mobileIdentifier,
                                                            mobileResolutionScreen,
                                                            mobileDensityScreen,
                                                            sdkVersion,
                                                            mobileModel,
                                                            mobileConnectionType);
                                    sent = true;
                                }
                                catch (final Exception e) {
                                    e.printStackTrace();
                                }

                                // Send message
                                Message msg = new Message();
                                // arg1 selects the case in updateView and arg2 is 1 for success
                                // and 0 for failure; the Message goes through the main-looper
                                // handler because views may only be changed on the main thread.
                                msg.arg1 = MSG_TYPE_END;
                                msg.arg2 = sent ? 1 : 0;
                                getHandler().sendMessage(msg);
                            }
                        }).start();
                    }
                }
                else
                {
                    // Display error
                    displayError();
                }
            }
        });
	}


    /**
     * Reset display error
     */
    private void resetDisplayError() {

        // Restores the label's normal colour and the grey field background, then nulls both
        // references so a later displayError marks only what the next validation chooses.
        if(textViewError != null) textViewError.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.free_entrance_title_background));
        if(editTextError != null) editTextError.setBackground(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), R.drawable.custom_shape_edittext_grey, ChatApplication.getInstance().getTheme()));
        textViewError = null;
        editTextError = null;
    }


	/**
	 * Activate error display
	 */
	private void displayError() {

		// Fields left null by validation are skipped. A missing reason sets neither field, so only
		// its alert appears. The keyboard opens only for an empty field; a field holding invalid
		// text just takes focus.
		if(textViewError != null) textViewError.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.errorTextColor));
		if(editTextError != null)
		{
			editTextError.setBackground(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), R.drawable.custom_shape_edittext_red, ChatApplication.getInstance().getTheme()));
			editTextError.requestFocus();
			if(TextUtils.isEmpty(editTextError.getText().toString())) KeyboardUtils.open(editTextError);
		}
	}


	/**
	 * Validate form
	 * @return boolean true if valid
	 */
	private boolean validateForm() {

	    // Check mail
        String mail = edittextContactHotlineMail.getText().toString();
        // Checks stop at the first failure: the message is looked at only after the mail passes,
        // and the reason only after the message passes, so at most one field is marked per
        // attempt.
        boolean mailValid = false;

        if(TextUtils.isEmpty(mail))
        {
            edittextContactHotlineMail.requestFocus();
            ViewUtils.alert(ChatApplication.getInstance().getString(R.string.emailEmpty));
            textViewError = textViewContactHotlineMail;
            editTextError = edittextContactHotlineMail;
        }
        else if(Pattern.compile("^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(mail).matches())
        {
            mailValid = true;
        }
        else
        {
            ViewUtils.alert(ChatApplication.getInstance().getString(R.string.emailInvalid));
            textViewError = textViewContactHotlineMail;
            editTextError = edittextContactHotlineMail;
        }

        // Check message
        if(mailValid)
        {
            String message = edittextContactHotlineMessage.getText().toString();
            boolean messageValid = false ;
            if(TextUtils.isEmpty(message))
            {
                edittextContactHotlineMessage.requestFocus();
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.contactHotlineMessageEmpty));
                textViewError = textViewContactHotlineMessage;
                editTextError = edittextContactHotlineMessage;
            }
            else if(message.length() < 15)
            {
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.contactHotlineMessageInvalid));
                textViewError = textViewContactHotlineMessage;
                editTextError = edittextContactHotlineMessage;
            }
            else
            {
                messageValid = true;
            }

            // Check reason
            boolean reasonValid = false ;
            if(messageValid)
            {
                // TextUtils.isEmpty treats null as empty, so this catches the case where no row
                // was ever clicked.
                if(TextUtils.isEmpty(reasonSelected))
                {
                    ViewUtils.alert(ChatApplication.getInstance().getString(R.string.contactHotlineReasonEmpty));
                }
                else
                {
                    reasonValid = true ;
                }
            }

            return reasonValid;
        }

        return mailValid;
	}


	/**
	 * Weak reference handler
	 */
	private static class WeakRefHandler extends Handler
	{
		/**
		 * The handler holds the fragment weakly, so a reply that arrives after the fragment has
		 * been collected is dropped in handleMessage instead of touching old views.
		 */
		private WeakReference<ContactHotlineDialogFragment> weakReference; 		

		private WeakRefHandler(ContactHotlineDialogFragment discussionFragment) {

			// Binding to the main looper means handleMessage runs on the UI thread even though
			// messages are sent from the worker thread.
			super(Looper.getMainLooper());
			this.weakReference = new WeakReference<ContactHotlineDialogFragment>(discussionFragment);
		}


		private void setTarget(ContactHotlineDialogFragment target)
		{
			// When onCreateView runs again, the existing handler is pointed at the current
			// fragment. Clearing the old reference first stops a stale target from being used.
			this.weakReference.clear();
			this.weakReference = new WeakReference<ContactHotlineDialogFragment>(target);
		}


		@Override
		public void handleMessage(Message msg) 
		{
			ContactHotlineDialogFragment fragment = weakReference.get();
			if(fragment != null) fragment.updateView(msg);
		}
	}


	/**
	 * Update view
	 * @param msg Message
	 */
	private void updateView(Message msg)
	{
		// Unknown arg1 values and null messages change nothing. Only MSG_TYPE_END restores the
		// form, and only arg2 equal to 1 shows the sent alert and closes the dialog.
		if(msg != null)
		{
			switch (msg.arg1)
			{
				case MSG_TYPE_END :

					btnContactHotlineSend.setEnabled(true);
					ViewUtils.activeProgressBar(progressBarWait, false);

					// When the send failed, the dialog stays open so the request can be sent again
					if(msg.arg2 != 1) break;

					// Alert message
					ViewUtils.alert(ChatApplication.getInstance().getString(R.string.contactHotlineSended));

    				try {
    					dismiss();
        			} 
        			catch (Exception e) {}
					break;

				default:
					break;
			}
		}
	}


	/**
	 * Init handler
	 */
	private void initHandler()
	{
		// The handler is created once and reused afterwards, so a send still running while the
		// view is rebuilt reports to the fragment that is current at that moment.
		if(weakRefHandler == null)
		{
			weakRefHandler = new WeakRefHandler(ContactHotlineDialogFragment.this);
		}
		else
		{
			weakRefHandler.setTarget(ContactHotlineDialogFragment.this);
		}
	}


	/**
	 * Return handler
	 * @return Handler
	 */
	private Handler getHandler()
	{
		// Read from the worker thread when posting the result; the field is set in onCreateView
		// before any send can start.
		return weakRefHandler;
	}


	/**
	 * Load user mail
	 */
	private void loadUserMail()
	{
		// Prefills the address only when the user has a non-empty mail; otherwise the field keeps
		// the layout's content and the user must type one.
		if(manager.getUser() != null 
				&& manager.getUser().getMail() != null 
				&& manager.getUser().getMail().length() > 0)
		{
			edittextContactHotlineMail.setText(manager.getUser().getMail());
		}
	}

    /**
     * Load mobile info
     */
    private void loadMobileInfos() {

        // Runs on the worker thread just before sending. If the fragment has no activity, every
        // detail keeps its earlier value, which is null on the first send, and is passed on as is.
        if(getActivity() != null)
        {
            appName = getString(R.string.app_name);
            PackageInfo packageInfo = null;
            try {
                packageInfo = ChatApplication.getInstance().
	                    getPackageManager().
	                    getPackageInfo(getActivity().
	                                           getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {}
            // If the package lookup fails, appVersion keeps its earlier value instead of being
            // reset.
            if(packageInfo != null) appVersion = packageInfo.versionName;
            mobileIdentifier = MobileUtils.getMobileIdentifier();
            mobileResolutionScreen = MobileUtils.getScreenSizeInPx();
            mobileDensityScreen = MobileUtils.getScreenDensityName();
            sdkVersion = MobileUtils.getAndroidVersion();
            mobileModel = MobileUtils.getModelInformations();
            mobileConnectionType = MobileUtils.getNetworkClass();
        }
    }
}
