/*
 * Shows a dialog asking to confirm an abuse report against a user, optionally with a piece of
 * content, and sends it to moderation. newInstance packs the user and content into the arguments,
 * onCreate reads them back and fetches the shared Manager, and onCreateView builds the views, the
 * handler and the click listeners in that order. Pressing send disables the button, shows a
 * progress bar and runs the blocking report call on a new thread. That thread posts a success or
 * failure Message to a main-looper handler that holds the fragment only weakly, and updateView
 * restores the controls and, on success, confirms and closes.
 */
package com.m123.chat.android.library.fragment.dialog;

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
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class ReportAbuseDialogFragment extends DialogFragment {

	private Button buttonSend;
	private Button buttonClose;
	private ProgressBar progressBarWait;
	private User user;
	private Content content;
	private Manager manager;
	/**
	 * Value carried in Message.arg1 when reportAbuseToModeration returned without throwing;
	 * updateView then confirms and dismisses.
	 */
	private static final int MSG_TYPE_REQUEST_SENT = 1;
	/**
	 * Value carried in Message.arg1 to mark that the report request threw.
	 */
	private static final int MSG_TYPE_REQUEST_FAILED = 2;

	/**
	 * Kept across view re-creation so initHandler can retarget it instead of building a new one;
	 * it must exist before a report is sent, because the worker thread posts to it.
	 */
	private WeakRefHandler weakRefHandler;

	public ReportAbuseDialogFragment() {

	}

	/**
	 * The user and content travel only in the arguments bundle, so they are restored with the
	 * fragment after re-creation; initComponents later reads the user's nickname, so the user must
	 * not be null.
	 */
	public static ReportAbuseDialogFragment newInstance(User slectedUser,
			Content selectedContent) {
		ReportAbuseDialogFragment fragment = new ReportAbuseDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("REPORTABUSE_CONTENT", selectedContent);
		args.putParcelable("REPORTABUSE_USER", slectedUser);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			this.content = getArguments().getParcelable("REPORTABUSE_CONTENT");
			this.user = getArguments().getParcelable("REPORTABUSE_USER");
		}
		this.manager = ChatApplication.getInstance().getManager();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			// Removes the dialog title before inflation, since requestFeature has to run before
			// the window's content is set; the catch keeps a null pointer in this lookup from
			// aborting view creation.
			if (this.getDialog() != null && this.getDialog().getWindow() != null) {
				this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}
		} catch (NullPointerException e) {
		}

		View view = inflater.inflate(R.layout.dialog_fragment_reportabuse_profile, container);

		// Order matters: initComponents fills the fields the handler and listeners use, and the
		// handler must exist before a click can start the worker thread.
		initComponents(view);

		initHandler();

		onClickListener();
		return view;
	}

	private void initComponents(View view) {
		TextView textViewTitle = (TextView) view.findViewById(R.id.textViewReportAbuseProfileTitle);

		this.buttonSend = (Button) view.findViewById(R.id.btnReportAbusProfile);
		this.buttonClose = (Button) view.findViewById(R.id.buttonClose);
		this.progressBarWait = (ProgressBar) view.findViewById(R.id.progressBarWait);

		// The {pseudo} placeholder in the title string is replaced by the display form of the
		// reported user's nickname, and the result is parsed as HTML.
		String text = ChatApplication.getInstance().getString(R.string.reportAbuseMessageTitle)
				.replace("{pseudo}", UserUtils.getPseudoToDisplay(this.user.getNickname()));

		textViewTitle.setText(Html.fromHtml(text));
		this.buttonSend.setText(Html.fromHtml(
			ChatApplication.getInstance().getString(R.string.reportAbuseMessageSend)));

		ArrayList<TextView> texts = new ArrayList<>(Arrays.asList(
			textViewTitle, this.buttonSend));

		ViewUtils.updateTypeFace(texts);
		texts.clear();
	}

	private void onClickListener() {
		this.buttonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				sendToModeration();
			}
		});

		this.buttonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					dismiss();
				}catch (Exception e){
				}
			}
		});
	}

	private void sendToModeration() {
		// Disabling send blocks a second concurrent report until updateView re-enables it on
		// either outcome.
		this.buttonSend.setEnabled(false);
		ViewUtils.activeProgressBar(this.progressBarWait, true);

		// The network call runs off the main thread; its outcome reaches the views only through
		// weakRefHandler, never directly from this thread.
		new Thread(
			new Runnable() {

				@Override
				public void run() {
					try {
						manager.reportAbuseToModeration(ReportAbuseDialogFragment.this.user,
							ReportAbuseDialogFragment.this.content);

						Message msg = new Message();
						msg.arg1 = ReportAbuseDialogFragment.MSG_TYPE_REQUEST_SENT;
						// On failure a separate message re-enables the button and stops the
						// progress bar.
						weakRefHandler.sendMessage(msg);
					} catch (Exception e) {
						// Any exception, including runtime ones, becomes a FAILED message so the
						// button and progress bar are still restored.
						e.printStackTrace();
						Message msg = new Message();
						msg.arg1 = ReportAbuseDialogFragment.MSG_TYPE_REQUEST_FAILED;
						weakRefHandler.sendMessage(msg);
					}
				}
			}).start();
	}

	private void initHandler() {
		// On a second onCreateView for the same instance the existing handler is reused and
		// pointed at this fragment again.
		if (this.weakRefHandler == null) {
			this.weakRefHandler = new WeakRefHandler(this);
		} else {
			this.weakRefHandler.setTarget(this);
		}
	}

	private void updateView(Message msg) {
		// Both outcomes re-enable send and hide the progress bar; only success shows the
		// confirmation and closes the dialog.
		if (msg.arg1 == MSG_TYPE_REQUEST_SENT) {
			this.buttonSend.setEnabled(true);
			ViewUtils.activeProgressBar(this.progressBarWait, false);

			// Exceptions from the alert or the dismissal are swallowed, so handling a message
			// never throws on the main thread.
			try {

				ViewUtils.alert(ChatApplication.getInstance().getString(R.string.reportAbuseSendOk));
				this.dismiss();
			}catch (Exception e){}
		} else if (msg.arg1 == MSG_TYPE_REQUEST_FAILED) {
			this.buttonSend.setEnabled(true);
			ViewUtils.activeProgressBar(this.progressBarWait, false);
		}
	}

	/**
	 * Bound to the main looper, so updateView runs on the UI thread although messages come from
	 * the worker; the weak reference lets a closed fragment be collected while a report is still
	 * in flight.
	 */
	private static class WeakRefHandler extends Handler {

		private WeakReference<ReportAbuseDialogFragment> weakReference;

		private WeakRefHandler(ReportAbuseDialogFragment reference) {
			super(Looper.getMainLooper());
			this.weakReference = new WeakReference<>(reference);
		}

		/**
		 * Clears the old referent before pointing at the new fragment, so only the current
		 * instance receives updates.
		 */
		private void setTarget(ReportAbuseDialogFragment alert) {
			this.weakReference.clear();
			this.weakReference = new WeakReference<>(alert);
		}

		@Override
		public void handleMessage(Message msg) {

			// get() returns null once the fragment has been collected; the message is then dropped.
			ReportAbuseDialogFragment fragment = weakReference.get();
			if (fragment != null) {
				fragment.updateView(msg);
			}
		}
	}
}
