/*
 * Loads the connected user's album contents on a background thread and shows them in a grid so the
 * user can pick one. onCreateView sets up the picture loader and a main-looper handler, shows a
 * progress bar and starts the load. The worker thread then posts a message carrying
 * MSG_LOAD_DATA_CONTENTS, whether or not the fetch threw. On the UI thread, updateView hides the
 * spinner and either fills the grid or shows an "album empty" alert. Tapping a cell broadcasts an
 * intent with the chosen content, releases the cached pictures and dismisses the dialog.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.adapter.AlbumContentAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;

/**
 * AlbumContentSelectDialogFragment shows a modal view dialog.
 *
 */
public class AlbumContentSelectDialogFragment extends DialogFragment {

	/**
	 * Kept across view recreation: initHandler reuses this instance and only retargets its weak
	 * reference.
	 */
	private WeakRefHandler weakRefHandler;
	/**
	 * Value carried in arg1 (not what) to mark that the load has finished; updateView checks
	 * nothing else.
	 */
	private static final int MSG_LOAD_DATA_CONTENTS = 1;
	
    private PictureLoader pictureProfileLoader;
	private Manager manager;
	/**
	 * Written by the worker thread and read on the UI thread after the handler message arrives;
	 * stays null if the first load fails before assignment.
	 */
	private User user;
	private ProgressBar progressBarWait;
	private View view;

	public AlbumContentSelectDialogFragment() { }

	public static AlbumContentSelectDialogFragment newInstance() {
		AlbumContentSelectDialogFragment f = new AlbumContentSelectDialogFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = ChatApplication.getInstance().getManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The no-title feature is requested before the layout is inflated; a NullPointerException
		// here is swallowed so the dialog still opens with its default window.
		try {
			if( getDialog() != null && getDialog().getWindow() != null )
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}catch(NullPointerException e) {}
		
		view = inflater.inflate(R.layout.dialog_fragment_albumcontent, container);
		TextView textViewTitle = (TextView)view.findViewById(R.id.alertDialogAlbumContentTitle);
		progressBarWait = (ProgressBar) view.findViewById(R.id.progressBarWait);
		textViewTitle.setText(ChatApplication.getInstance().getString(R.string.dialogAlbumContentTitle).toUpperCase());
		// The loader and handler must exist before updateAlbumContentUser, because the worker
		// thread sends to the handler and the grid adapter needs the loader.
		initPictureLoader();
		initHandler();
		updateAlbumContentUser();

        // we close the window...
		Button buttonClose = (Button)view.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				try {
 					dismiss();
 				}catch(Exception e) {}
 			}
 		});
		return view;
	}

	private void initPictureLoader() {
		pictureProfileLoader = com.m123.chat.android.library.view.PictureLoader.getInstance(getActivity());		
	}
	
	/***
	 * Init the handler
	 */
	private void initHandler() {
		// The first call creates the handler; later calls point the existing one at this fragment.
		if (weakRefHandler == null) {
			weakRefHandler = new WeakRefHandler(this);
		} else {
			// We only need to update context since the handler always processes
			// callbacks serially.
			weakRefHandler.setTarget(this);
		}
	}
	
   /***
    * Update view
    * @param msg message sent once the contents are loaded
    */
	private void updateView(Message msg) {
		if (msg != null) {
			if (msg.arg1 == MSG_LOAD_DATA_CONTENTS ) {
				ViewUtils.activeProgressBar(progressBarWait, false);
				displayAlbumsContents();
			}
	    }		
	}
	
	/**
	 * Static so it holds no implicit strong reference to the fragment; bound to the main looper so
	 * handleMessage runs where views may be touched.
	 */
	private static class WeakRefHandler extends Handler {
		private WeakReference<AlbumContentSelectDialogFragment> weakReference;

		private WeakRefHandler(AlbumContentSelectDialogFragment f) {
			super(Looper.getMainLooper());
			weakReference = new WeakReference<>(f);
		}

		private void setTarget(AlbumContentSelectDialogFragment f) {
			// Drops the old target before replacing it, so a stale fragment is never updated.
			weakReference.clear();
			weakReference = new WeakReference<AlbumContentSelectDialogFragment>(f);
		}

		@Override
		public void handleMessage(Message msg) {
			// A message that arrives after the fragment has been collected is dropped.
			AlbumContentSelectDialogFragment fragment = weakReference.get();
			if (fragment != null) {
				fragment.updateView(msg);
			}
		}
	}

	private void updateAlbumContentUser() {
		// Shown before the thread starts and hidden only in updateView once the message arrives.
		ViewUtils.activeProgressBar(progressBarWait, true);
		new Thread(new Runnable() {
			public void run() {
				// A profile id above 0 triggers a network fetch of the detailed user; 0 or below
				// uses the cached user as is.
				try {
					//The connected user has a profile
					if(manager.getUser().getProfileId() > 0) {
						//We launch the service to get detailed informations 
						user = manager.getProfileVIPUser(manager.getUser());
					}else {
						user = manager.getUser();
					}

					//We send to the handler the end of the loading
			        Message message = new Message();
					message.arg1 = MSG_LOAD_DATA_CONTENTS;
					getHandler().sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.arg1 = MSG_LOAD_DATA_CONTENTS;
					getHandler().sendMessage(message);
				}	
			}
			}).start();		
	}

	private void displayAlbumsContents() {
		// With a null user neither the grid nor the empty-album alert appears; only the close
		// button remains.
		if(user != null) {
			if(user.getContentsAlbums() != null && user.getContentsAlbums().size() > 0) {
	
				GridView selectedView = (GridView) view.findViewById(R.id.gridViewAlbumContent);
				// Example: three contents give three cells, and tapping position 1 sends the
				// second content.
				AlbumContentAdapter groupsAdapter =	new AlbumContentAdapter(user.getContentsAlbums(), getActivity(), pictureProfileLoader);				
				selectedView.setAdapter(groupsAdapter);
	                   
				selectedView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						//We broadcast which content is selected
						Intent i = new Intent("com.m123.chat.android.library.AlbumContentSelectedEvent");
						// The intent action and the extra key must match whatever receiver listens
						// for the selection.
						i.putExtra("ALBUMCONTENTSELECTED", (Parcelable) user.getContentsAlbums().get(position));	
						if( getActivity() != null )
							getActivity().sendBroadcast(i);
				        try {
				        	// Frees the cached 450x450 images of every content before closing;
				        	// dismiss runs even if the release throws.
				        	PictureUtils.removeContents(pictureProfileLoader, user.getContentsAlbums(), 450, 450);
					        dismiss();
				        }catch(Exception e) {
				        	dismiss();
				        }
					}	
				});
			}else {//Album is empty
				showDialogAlbumEmpty();
			}			
		}
	}

	/***
	 * Shows a dialog telling that the album is empty
	 */
	private void showDialogAlbumEmpty() {
		String title = ChatApplication.getInstance().getString(R.string.dialogAlbumEmptyTitle);
		String message = ChatApplication.getInstance().getString(R.string.dialogAlbumEmptyTitleMsg);
		String positiveButton = ChatApplication.getInstance().getString(R.string.dialogHelpAlbumPositiveButton);
		DialogInterface.OnClickListener positiveButtonListener =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Closes the alert and then this fragment, so both disappear together.
						dialog.cancel();
						dismiss();
					}
				};
		
		AlertDialog alert = DialogUtils.createStandardAlertDialog(getActivity(),
				title,
				message,
				positiveButton,
				positiveButtonListener,
				false);
		// The alert is shown only when the helper returns one.
		if( alert != null )
			alert.show();	
	}

	/***
	 * Get handler
	 * @return the handler updating the view
	 */
	private Handler getHandler() {
		return weakRefHandler;		
	}
		
}
