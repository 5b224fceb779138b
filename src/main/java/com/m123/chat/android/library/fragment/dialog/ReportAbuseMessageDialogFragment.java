/*
 * Shows a dialog for reporting one chat message to moderation, with a reason picked from a spinner
 * plus free text when the fifth reason is picked. The message and the sender's pseudo come from
 * the arguments; onCreateView fills the reason list and title, creates a main-looper handler, then
 * attaches the spinner and click listeners. Sending runs reportAbuseMessageToModeration on a new
 * thread with the message and reasonSelected, and the thread posts a success or failure Message to
 * the handler. On success the handler confirms, closes the dialog and broadcasts an intent
 * carrying the sender's persistent identification so other components can react.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReportAbuseMessageDialogFragment extends DialogFragment {

	private Manager manager;
	private Button buttonSend;
	private Button buttonClose;
	private ProgressBar progressBarWait;

	private Message message;
	private String pseudoSender;
	private Spinner spinnerReportAbuseMessageReason;
	private EditText edittextReportAbuseMessageReason;
	/**
	 * Created in initHandlerMessage on the main looper; the worker thread reaches it through
	 * getHandler, so it must exist before sendToModeration runs.
	 */
	private Handler handlerMessage;

	/**
	 * Spinner labels in display order; a spinner position is used directly as an index into this
	 * list.
	 */
	private List<String> reasons = new ArrayList<>();
	/**
	 * Text sent as the reason: a spinner label, or the typed text when the fifth reason is chosen.
	 * The spinner listener writes it, and the send click overwrites it just before sending.
	 */
	private String reasonSelected = null;

	/**
	 * Values carried in Message.arg1 from the worker thread to handlerMessage.
	 */
	private static final int MSG_TYPE_SEND_MESSAGE = 1;
	private static final int MSG_TYPE_SEND_FAILED = 2;

	public ReportAbuseMessageDialogFragment() {

	}

	/**
	 * The pseudo is used only for the title; the message is what goes to moderation and supplies
	 * the sender id for the success broadcast.
	 */
	public static ReportAbuseMessageDialogFragment newInstance(Message message, String pseudoSender) {
		ReportAbuseMessageDialogFragment fragment = new ReportAbuseMessageDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("REPORTABUSE_MESSAGE", message);
		args.putString("REPORTABUSE_PSEUDO", pseudoSender);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.message = getArguments().getParcelable("REPORTABUSE_MESSAGE");
			this.pseudoSender = getArguments().getString("REPORTABUSE_PSEUDO");
		}

		this.manager = ChatApplication.getInstance().getManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			if (this.getDialog() != null && this.getDialog().getWindow() != null) {
				this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}
		} catch (NullPointerException e) {
		}


		View view = inflater.inflate(R.layout.dialog_fragment_reportabuse_message, container);

		initComponents(view);
		initHandlerMessage();
		onSpinnerListener();
		onClickListener();
		return view;
	}

	private void initComponents(View view) {
		TextView textViewTitle = (TextView) view.findViewById(R.id.textViewReportAbuseMessageTitle);
		TextView textViewMessage = (TextView) view.findViewById(R.id.textViewReportAbuseMessage);
		this.edittextReportAbuseMessageReason = (EditText) view.findViewById(R.id.edittextReportAbuseMessageReason);
		// Hidden until the fifth reason is chosen; INVISIBLE keeps its layout space, so the dialog
		// does not resize when the field appears.
		this.edittextReportAbuseMessageReason.setVisibility(View.INVISIBLE);
		this.buttonClose = (Button) view.findViewById(R.id.buttonClose);
		this.buttonSend = (Button) view.findViewById(R.id.btnReportAbuseMessage);

		this.spinnerReportAbuseMessageReason = (Spinner) view.findViewById(R.id.spinnerReportAbuseMessageReason);

		// Five labels are appended in resource order, so spinner position 4 corresponds to
		// reportAbuseMessageReason5, the one that reveals the text field.
		this.reasons.add(ChatApplication.getInstance().getString(R.string.reportAbuseMessageReason1));
		this.reasons.add(ChatApplication.getInstance().getString(R.string.reportAbuseMessageReason2));
		this.reasons.add(ChatApplication.getInstance().getString(R.string.reportAbuseMessageReason3));
		this.reasons.add(ChatApplication.getInstance().getString(R.string.reportAbuseMessageReason4));
		this.reasons.add(ChatApplication.getInstance().getString(R.string.reportAbuseMessageReason5));

		// Without an attached activity no adapter is set and the spinner stays empty, so
		// getSelectedItem yields null and the send click takes the plain send branch.
		if (this.getActivity() != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(),
					android.R.layout.simple_spinner_item, this.reasons);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.spinnerReportAbuseMessageReason.setAdapter(adapter);
		}

		this.progressBarWait = (ProgressBar) view.findViewById(R.id.progressBarWait);

		// The display pseudo is wrapped in double quotes before it replaces {pseudo}, and the
		// string is then parsed as HTML.
		String text = ChatApplication.getInstance().getString(R.string.reportAbuseMessageTitle)
				.replace("{pseudo}", "\"" + UserUtils.getPseudoToDisplay(this.pseudoSender) + "\"");

		textViewTitle.setText(Html.fromHtml(text));

		this.buttonSend.setText(Html.fromHtml(
				ChatApplication.getInstance().getString(R.string.reportAbuseMessageSend)));

		ArrayList<TextView> texts = new ArrayList<>(Arrays.asList(
				textViewTitle, textViewMessage, this.buttonSend));

		texts.add(textViewTitle);
		texts.add(textViewMessage);
		texts.add(this.buttonSend);

		ViewUtils.updateTypeFace(texts);
		texts.clear();
	}

	private void onSpinnerListener() {
		this.spinnerReportAbuseMessageReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Shows the free-text field only for the fifth reason, compared ignoring case
				// against the same resource string; any other choice hides it again, but text
				// already typed is kept.
				ReportAbuseMessageDialogFragment.this.reasonSelected =
						ReportAbuseMessageDialogFragment.this.reasons.get(position);

				if (ReportAbuseMessageDialogFragment.this.reasonSelected != null
						&& ReportAbuseMessageDialogFragment.this.reasonSelected.length() > 0
						&& ReportAbuseMessageDialogFragment.this.reasonSelected.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.reportAbuseMessageReason5))) {
					ReportAbuseMessageDialogFragment.this.edittextReportAbuseMessageReason.setVisibility(View.VISIBLE);
				} else {
					ReportAbuseMessageDialogFragment.this.edittextReportAbuseMessageReason.setVisibility(View.INVISIBLE);
				}
			}

			// Nothing selected leaves reasonSelected and the field's visibility as they were.
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	private void onClickListener() {
		this.buttonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					dismiss();
				}catch (Exception e){}
			}
		});
		this.buttonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				// Closes the keyboard first, since the free-text field may have had focus.
				KeyboardUtils.close(ReportAbuseMessageDialogFragment.this.buttonSend);

				// Reads the spinner's current item again instead of using the listener's value,
				// because the branch below may replace reasonSelected with typed text.
				ReportAbuseMessageDialogFragment.this.reasonSelected =
						(String) ReportAbuseMessageDialogFragment.this.spinnerReportAbuseMessageReason.getSelectedItem();

				if (ReportAbuseMessageDialogFragment.this.reasonSelected != null
						&& ReportAbuseMessageDialogFragment.this.reasonSelected.length() > 0
						&& ReportAbuseMessageDialogFragment.this.reasonSelected.equalsIgnoreCase(ChatApplication.getInstance().getString(R.string.reportAbuseMessageReason5))) {
					// Typed text must have at least three characters: a two-character entry such
					// as "ab" shows the reason-5 error alert and sends nothing, while "abc"
					// replaces the reason label and is sent.
					if (!TextUtils.isEmpty(ReportAbuseMessageDialogFragment.this.edittextReportAbuseMessageReason.getText().toString())
							&& ReportAbuseMessageDialogFragment.this.edittextReportAbuseMessageReason.getText().toString().length() >= 3) {
						ReportAbuseMessageDialogFragment.this.reasonSelected = ReportAbuseMessageDialogFragment.this.edittextReportAbuseMessageReason.getText().toString();
						sendToModeration();
					} else {
						ViewUtils.alert(ChatApplication.getInstance().getString(R.string.reportAbuseMessageReason5Error));
					}
				} else {
					// Any other reason is sent as its label text.
					sendToModeration();
				}
			}
		});
	}

	/**
	 * Sets up the UI for a pending request, then hands the blocking call to a worker thread.
	 */
	private void sendToModeration() {

		// Stays disabled until the thread's success or failure message arrives.
		this.buttonSend.setEnabled(false);

		ViewUtils.activeProgressBar(this.progressBarWait, true);

		// The moderation call runs here; a success message is posted after it returns, and any
		// exception turns into a failure message, so the handler can always restore the controls.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ReportAbuseMessageDialogFragment.this.manager.reportAbuseMessageToModeration(ReportAbuseMessageDialogFragment.this.message,
							ReportAbuseMessageDialogFragment.this.reasonSelected);

					android.os.Message msg = new android.os.Message();
					msg.arg1 = ReportAbuseMessageDialogFragment.MSG_TYPE_SEND_MESSAGE;
					ReportAbuseMessageDialogFragment.this.getHandler().sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					android.os.Message msg = new android.os.Message();
					msg.arg1 = ReportAbuseMessageDialogFragment.MSG_TYPE_SEND_FAILED;
					ReportAbuseMessageDialogFragment.this.getHandler().sendMessage(msg);
				}

			}
		}).start();
	}

	private void initHandlerMessage() {
		ReportAbuseMessageDialogFragment.this.handlerMessage = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(android.os.Message msg) {
				// Runs on the main thread. Both outcomes re-enable send and stop the progress bar;
				// success also confirms, dismisses and broadcasts.
				if (msg.arg1 == ReportAbuseMessageDialogFragment.MSG_TYPE_SEND_MESSAGE) {

					ReportAbuseMessageDialogFragment.this.buttonSend.setEnabled(true);
					ViewUtils.activeProgressBar(ReportAbuseMessageDialogFragment.this.progressBarWait, false);

					// Exceptions from the alert or the dismissal are swallowed, so the broadcast
					// below is still sent.
					try {

						ViewUtils.alert(ChatApplication.getInstance().getString(R.string.reportAbuseMessageSendOk));
						dismiss();
					}catch (Exception e){}

					// The broadcast carries only the reported sender's persistent identification
					// under the extra name "message", and it is skipped when the fragment no
					// longer has an activity.
					Intent intent = new Intent("com.m123.chat.android.library.ReportAbuseMessageEvent");
					intent.putExtra("message", ReportAbuseMessageDialogFragment.this.message.getSenderPersistentIdentification());

					if (ReportAbuseMessageDialogFragment.this.getActivity() != null) {
						ReportAbuseMessageDialogFragment.this.getActivity().sendBroadcast(intent);
					}
				} else if (msg.arg1 == ReportAbuseMessageDialogFragment.MSG_TYPE_SEND_FAILED) {
					ReportAbuseMessageDialogFragment.this.buttonSend.setEnabled(true);
					ViewUtils.activeProgressBar(ReportAbuseMessageDialogFragment.this.progressBarWait, false);
				}
			}
		};
	}

	/**
	 * Accessor the worker thread's Runnable uses to reach handlerMessage.
	 */
	private Handler getHandler() {
		return ReportAbuseMessageDialogFragment.this.handlerMessage;
	}
}
