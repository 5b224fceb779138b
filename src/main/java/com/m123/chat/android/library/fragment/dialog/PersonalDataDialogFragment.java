/*
 * Shows a dialog where the current user picks height and weight on two seek bars and saves them to
 * the profile. onCreateView wires the views, sets each bar's maximum, creates the handler,
 * attaches the listeners and then pushes the stored profile values into the bars. Each listener
 * turns bar progress into a real value and keeps it in a field that saveData reads. Saving runs
 * the manager call on a background thread. The thread then posts a message to a main-looper
 * handler that holds the fragment weakly, and that handler re-enables the view, broadcasts a
 * change event and dismisses.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * File 		: PersonalDataDialogFragment.java
 * 
 * Description  : Dialog PersonalData
 * 
 */
public class PersonalDataDialogFragment extends DialogFragment {
	
	
	/***********************************Final***********************************/

	private static final int MSG_TYPE_CHANGE_INFORMATIONS = 1;

	/**
	 * One progress unit equals one unit of height; the same step divides when a value becomes
	 * progress and multiplies when progress becomes a value.
	 */
	private static final int SEEKBARHEIGHT_STEP = 1;
	
	private static final int SEEKBARWEIGHT_STEP = 1;


	/************************************View***********************************/
	
	/**
	 * textView height value
	 */
	private TextView textViewHeightValue;
	
	/**
	 * textView weight value
	 */
	private TextView textViewWeightValue;
	
	/**
	 * seekBar height 
	 */
	private SeekBar seekBarHeight;
	
	/**
	 * seekBar weight
	 */
	private SeekBar seekBarWeight;
	
	/**
	 * button ok
	 */
	private Button buttonOk;
	
	/**
	 * button close
	 */
	private Button buttonClose;
	
	/**
	 * progressbar for waiting data
	 */
	
	private ProgressBar progressBarWait;
	
	/************************************Other***********************************/
	
	/**
	 * manager
	 */
	private Manager manager;
	
	/**
	 * user
	 */
	private User selectedUser;
	
	/**
	 * seekbar height value
	 */
	private int seekBarHeightValue;
	
	/**
	 * seekbar weight value
	 */
	private int seekBarWeightValue;
	
	/**
	 * handler
	 */
	private WeakRefHandler weakRefHandler;
	
	/**
	 * newInstance
	 * @return dialogFragment
	 */
	public static PersonalDataDialogFragment newInstance() {
		PersonalDataDialogFragment dialogFragment= new PersonalDataDialogFragment();
		return dialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager is taken here so that it is set before onCreateView reads the user from it.
		manager = ChatApplication.getInstance().getManager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// The title feature is requested before the content view is inflated; a
			// NullPointerException here is ignored, and the dialog then keeps its title bar.
			if(getDialog() != null && getDialog().getWindow() != null){
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}
		}catch(NullPointerException e) {}
		 
		View rootView = inflater.inflate(R.layout.dialog_fragment_personal_data, container);
		
		// The user is read before loadData, which uses it to place the bars.
		selectedUser = manager.getUser();
		
		initComponents(rootView);
		
		loadSeekBarValues();
		
		initHandler();
		
		onClickListener();
		
		loadData();
		
		return rootView;
		
	}
	
	/**
	 * init components
	 * @param rootView
	 */
	private void initComponents(View rootView) {

		TextView textViewPersonalDataTitle = (TextView) rootView.findViewById(R.id.textViewPersonalDataTitle);
		TextView textViewSize = (TextView)rootView.findViewById(R.id.textViewSize);
		TextView textViewWeight = (TextView)rootView.findViewById(R.id.textViewWeight);
		textViewWeightValue = (TextView)rootView.findViewById(R.id.textViewWeightVal);
		textViewHeightValue = (TextView)rootView.findViewById(R.id.textViewHeightVal);
		seekBarHeight = (SeekBar) rootView.findViewById(R.id.seekBarHeight);
		seekBarWeight = (SeekBar) rootView.findViewById(R.id.seekBarWeight);
		buttonClose = (Button)rootView.findViewById(R.id.buttonClose);
		buttonOk = (Button)rootView.findViewById(R.id.buttonOk);
		progressBarWait = (ProgressBar) rootView.findViewById(R.id.progressBarWait);
		
		// These views get the shared typeface; the temporary list is cleared once it has been
		// applied.
		ArrayList<TextView> list = new ArrayList<TextView>(Arrays.asList(textViewPersonalDataTitle, textViewSize, textViewWeight, textViewWeightValue, textViewHeightValue, buttonOk));
		ViewUtils.updateTypeFace(list);
		list.clear();
		
		// The raw string is uppercased before HTML parsing, so any tags in it are uppercased too.
		textViewPersonalDataTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.profileInfosLabel).toUpperCase()));
		textViewSize.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.editPersonalDataSize)));
		textViewWeight.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.editPersonalDataWeight)));
		buttonOk.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.validate)));

	}
	
	/**
	 * listener
	 */
	private void onClickListener() {
		buttonClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					dismiss();
				}catch(Exception e){}
				
			}
		});
		
		buttonOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveData();
			}
		});
		
		seekBarWeight.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Rewrites the label from the last value that onProgressChanged stored.
				String textWeight = getString(R.string.editPersonalDataWeightKg, seekBarWeightValue);
				textViewWeightValue.setText(textWeight);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Offsets progress by the 40 minimum, e.g. progress 30 gives 30 * 1 + 40 = 70. The
				// field is what saveData sends.
				int i = progress * SEEKBARWEIGHT_STEP + 40;
				seekBarWeightValue = i;
				String textWeight = getString(R.string.editPersonalDataWeightKg, seekBarWeightValue);
				textViewWeightValue.setText(textWeight);
			}
		});
		
		// SRC_IN tints the progress drawable with the seek bar colour while keeping its shape.
		seekBarWeight.getProgressDrawable().setColorFilter(ChatApplication.getInstance().getResources().getColor(R.color.seekbar_search), PorterDuff.Mode.SRC_IN);
		
		seekBarHeight.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				
				String textHeight = getString(R.string.editPersonalDataHeightM, seekBarHeightValue);
				textViewHeightValue.setText(textHeight);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Offsets progress by the 140 minimum, e.g. progress 35 gives 35 * 1 + 140 = 175.
				int i = progress * SEEKBARHEIGHT_STEP + 140;
				seekBarHeightValue = i;
				String textHeight = getString(R.string.editPersonalDataHeightM, seekBarHeightValue);
				textViewHeightValue.setText(textHeight);

			}
		});
		
		seekBarHeight.getProgressDrawable().setColorFilter(ChatApplication.getInstance().getResources().getColor(R.color.seekbar_search), PorterDuff.Mode.SRC_IN);
		
		

	}
	
	/**
	 * load data
	 */
	private void loadData() {
		if(selectedUser != null) {
		
			// Null or non-positive stored values leave the bar and label at their defaults.
			if(selectedUser.getHeight() != null && selectedUser.getHeight() > 0) {
				// Inverse of the listener mapping: height 175 gives (175 - 140) / 1 = 35. Since
				// the listeners are already attached, setProgress can call onProgressChanged,
				// which fills seekBarHeightValue; this only happens when the progress actually
				// changes.
				int progressHeight = (selectedUser.getHeight() - 140) / SEEKBARHEIGHT_STEP ;
				seekBarHeight.setProgress(progressHeight);
				String textHeight = getString(R.string.editPersonalDataHeightM, selectedUser.getHeight());
				textViewHeightValue.setText(textHeight);
			}
			
			if(selectedUser.getWeight() != null && selectedUser.getWeight() > 0) {
				int progressWeight = (selectedUser.getWeight() - 40) / SEEKBARWEIGHT_STEP ;
				seekBarWeight.setProgress(progressWeight);
				String textWeight = getString(R.string.editPersonalDataWeightKg, selectedUser.getWeight());
				textViewWeightValue.setText(textWeight);
			}

		}
		
	}

	/**
	 * load values
	 */
	private void loadSeekBarValues() {
		
		// The weight maximum is (150 - 40) / 1 = 110 and the height maximum is (220 - 140) / 1 =
		// 80. They are set before loadData because setProgress clamps to the current maximum.
		int maxWeight = (150 - 40) / SEEKBARWEIGHT_STEP;
		seekBarWeight.setMax(maxWeight);

		int maxHeight = (220 - 140) / SEEKBARHEIGHT_STEP;
		seekBarHeight.setMax(maxHeight);

	}
	
	/**
	 * save data
	 */
	private void saveData() {
		
		// Both fields start at 0 and only onProgressChanged sets them, always to at least 40 or
		// 140. If neither bar reported a change, nothing is sent and the dialog just closes. While
		// the request runs, the button is disabled to block a second submission.
		if(seekBarWeightValue > 0 || seekBarHeightValue > 0) {
			buttonOk.setEnabled(false);
			ViewUtils.activeProgressBar(progressBarWait, true);
			updatePersonalInfosProfile(seekBarHeightValue, seekBarWeightValue);
		}else {
			try {
				dismiss();
			}catch(Exception e){}
		}

	}
	
	/**
	 * update personal data
	 * @param height, weight
	 */
	private void updatePersonalInfosProfile(final int height, final int weight) {
		// The manager call returns HTTP response codes, so it runs off the main thread; the result
		// goes back through the handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				try {

					// Null profile fields become 0. Service type, looking type and sex are sent
					// again unchanged next to the new height and weight.
					int typeService = 0;
					int typeLooking = 0;
					int sex = 0;
					
					if(selectedUser.getServiceType() != null) {
						typeService = selectedUser.getServiceType();
					}
					
					DatingInformations datingInformations = selectedUser.getDatingInformations();
					if(datingInformations != null) {
						if(datingInformations.getType() != null) {
							typeLooking = datingInformations.getType();
						}
						
						if(datingInformations.getSex() != null) {
							sex = datingInformations.getSex();
						}
					}

					int code = manager.updatePersonalInformationsProfile(typeService, typeLooking, sex, weight, height);

					// session lost: reconnect the user
					if(code == Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID || code == Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED) {
						// Reconnection is attempted on an invalid session or a disconnected user.
						// The completion message is still sent for every returned code.
						manager.reconnectUser(getActivity(), null);
					}
					
					// If anything above throws, the exception is swallowed and this message is
					// never sent, so the button stays disabled and the progress bar keeps showing.
					Message message = new Message();
					// arg1 tags the message so that updateView acts only on this type.
					message.arg1 = MSG_TYPE_CHANGE_INFORMATIONS;
	
					if(getHandler() != null) {
						getHandler().sendMessage(message);
					}
					
				}catch (Exception e) {
				}

			}
		}).start();
	}
	
	
	/**
	 * init handler
	 */
	private void initHandler() {
		// The handler is a field of this fragment, so it exists already only when the view is
		// created again for the same instance; then it is pointed at this instance.
		if(weakRefHandler == null) {
			weakRefHandler = new WeakRefHandler(this);

		}else {
			weakRefHandler.setTarget(this);
		}
	}
	
	/**
	 * update view
	 * @param message
	 */
	private void updateView(Message message) {
		
		// Runs on the main thread through the handler. Other message types are ignored.
		if(message != null && message.arg1 == MSG_TYPE_CHANGE_INFORMATIONS) {
			
			buttonOk.setEnabled(true);
			ViewUtils.activeProgressBar(progressBarWait, false);

			// Other components learn about the profile change through this broadcast action.
			Intent intent = new Intent("com.m123.chat.android.library.ChangeUserPersonalInfosEvent");
			if(getActivity() != null) {
				getActivity().sendBroadcast(intent);
			}
			
			try {
				// Dismiss can throw when the fragment is no longer in a usable state, so the
				// exception is ignored.
				dismiss();
			}catch(Exception e){}

		}

	}
	
	/**
	 *  get handler
	 * @return handler
	 */
	private Handler getHandler() {
		// This is non-null from onCreateView onwards, because initHandler runs before any save can
		// start the worker thread.
		return this.weakRefHandler;
	}
	
	/**
	 * Weak handler
	 *
	 */
	private static class WeakRefHandler extends Handler {
		/**
		 * A weak reference keeps a pending message from holding the fragment in memory after it is
		 * gone.
		 */
		private WeakReference<PersonalDataDialogFragment> weakReference;

		private WeakRefHandler(PersonalDataDialogFragment personalDataDialogFragment) {
			// Binding to the main looper makes handleMessage, and so updateView, run on the UI
			// thread where views may be changed.
			super(Looper.getMainLooper());
			weakReference = new WeakReference<PersonalDataDialogFragment>(personalDataDialogFragment);
		}


		private void setTarget(PersonalDataDialogFragment personalDataDialogFragment) {
			// The old referent is cleared before the new target is set, so messages reach only the
			// current fragment.
			weakReference.clear();
			weakReference = new WeakReference<PersonalDataDialogFragment>(personalDataDialogFragment);
		}

		@Override
		public void handleMessage(Message message) {
			// The fragment is only weakly held, so get() returns null once it has been collected, and
			// the message is then dropped.
			PersonalDataDialogFragment fragment = weakReference.get();
			if (fragment != null) {
				fragment.updateView(message);
			}
		}

	}
}
