/*
 * Pager dialog that shows a user's album contents one per page, starting at a given index, with a
 * row of dot indicators. newInstance packs the user, list, start position and origin into
 * arguments, and onCreate reads them back. onCreateView sizes the root, builds the dots, sets up
 * the handler and fills the pager. The abuse button runs the host MenuActivity's recaptcha check
 * with this fragment's handler. When that check answers with the expected arg1, updateView opens a
 * report dialog for either the profile or the content currently shown, depending on originContent.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.AlbumFragment;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * AlbumDialogFragment shows a modal view dialog.
 *
 */
public class AlbumDialogFragment extends DialogFragment {

	/**
	 * Passed to recaptchaVerification so the verification result comes back through updateView.
	 */
	private WeakRefHandler weakRefHandler;
	private ViewPager viewPager;
	
	private User selectedUser;
	private ArrayList<Content> contentAlbums;
	/**
	 * Starts at the POSITION argument and then follows the selected page; with origin 2 it picks
	 * which content is reported.
	 */
	private int currentPosition;
	/**
	 * Stays 0 when no arguments are set; only 1 and 2 lead to a report dialog.
	 */
	private int originContent = 0;
	
 	private Button buttonClose, buttonAbuse;
	private LinearLayout linearLayoutDot;
	
	private Manager manager;
	
	/**
	 * One dot view per content, built only when there is more than one content; otherwise it stays
	 * null.
	 */
	private ArrayList<View> listView;




	public AlbumDialogFragment() { }

	public static AlbumDialogFragment newInstance(User selectedUser,
			ArrayList<Content> contentAlbums,
			int position,
			int originContent) {
		AlbumDialogFragment f = new AlbumDialogFragment();
		
		// These keys must match the ones read back in onCreate.
		Bundle args = new Bundle();
		args.putParcelable("USER", selectedUser);
		args.putParcelableArrayList("LIST_ALBUM", contentAlbums);
		args.putInt("POSITION", position);
		args.putInt("ORIGIN_CONTENT", originContent);
		f.setArguments(args);
		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their defaults.
		if(getArguments() != null) {
			selectedUser = getArguments().getParcelable("USER");
			contentAlbums = getArguments().getParcelableArrayList("LIST_ALBUM");
			currentPosition = getArguments().getInt("POSITION");
			originContent = getArguments().getInt("ORIGIN_CONTENT");
		}
		manager = ChatApplication.getInstance().getManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			if( getDialog() != null && getDialog().getWindow() != null )
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}catch(NullPointerException e) {}

		View view = inflater.inflate(R.layout.dialog_fragment_album, container);	
		initRoot(view);
		// Init Handler
		initHandler();
		// Init ViewPager
		initViewPager();
		onClickListener();
		return view;
	}

	private void initRoot(View view) {
		buttonClose = (Button)view.findViewById(R.id.buttonClose);
		buttonAbuse = (Button)view.findViewById(R.id.buttonAbuse);

		// The abuse button is hidden when the shown user equals the connected user, so people
		// cannot report themselves.
		if( selectedUser.equals(manager.getUser()) ) {
			buttonAbuse.setVisibility(View.GONE);
		}else {
			buttonAbuse.setVisibility(View.VISIBLE);
		}

		LinearLayout linearLayoutRoot = (LinearLayout)view.findViewById(R.id.linearLayoutRoot);		
		// Heights are raw pixels: 300 for a single content, or 330 when the dot row is shown, e.g.
		// four contents give 330.
		int height = 300;
		linearLayoutDot = (LinearLayout)view.findViewById(R.id.linearLayoutDot);	
		viewPager = (ViewPager)view.findViewById(R.id.pager);
		if(contentAlbums.size() == 1) {
			linearLayoutDot.setVisibility(View.GONE);		
		}else {
			height = 330;
			initLayoutDot();
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		linearLayoutRoot.setLayoutParams(lp);	
	}

	private void initHandler() {
		if (weakRefHandler == null) {
			weakRefHandler = new WeakRefHandler(this);
		} else {
			// We only need to update context since the handler always processes
			// callbacks serially.
			weakRefHandler.setTarget(this);
		}
	}

	private void initViewPager() {
		// The child fragment manager makes the page fragments belong to this dialog rather than
		// the activity.
		AlbumPagerAdapter albumAdapter = new AlbumPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(albumAdapter);
		// Registered before setCurrentItem, so jumping to a non-zero start position also moves the
		// dot highlight.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
		    public void onPageSelected(int position){		    	
		    	currentPosition = position;
				//update dots for viewpage implementation
				for(int i = 0; i < listView.size(); i++) {				
					int id = R.drawable.pageindicator_normal;
					if(i == position) id = R.drawable.pageindicator_selected;
					listView.get(i).setBackgroundResource(id);
				}					
		    }
		});
		viewPager.setCurrentItem(currentPosition);
	}

	private void onClickListener() {
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dismiss();
				}catch(Exception e) {}
			}
		});

		buttonAbuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host must be a MenuActivity for this cast to succeed; the result arrives
				// later as a message on weakRefHandler.
				if( getActivity() != null )
					((MenuActivity)getActivity()).recaptchaVerification(buttonAbuse,
							weakRefHandler,
							false,
							true,
							false,
							null,
							null);
			}

		});	
	}

	/***
	 * Init ellipses to follow browsers list albums
	 */
	private void initLayoutDot() {
		listView =  new ArrayList<>();			
		//Create all circles in parallel to liste of items
		for( int i = 0; i < contentAlbums.size(); i++ ){	
			View view = new View(getActivity()); 
			// Density is cut to an int before scaling, so a density of 2.75 gives 2 × 10 = 20 px
			// dots.
			int dimension = (int) MobileUtils.getScreenDensity() * 10;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dimension, dimension);
			// Every dot except the first gets a left margin of five times the truncated density.
			if( i > 0 )
				lp.setMargins((int) MobileUtils.getScreenDensity() * 5, 0, 0, 0);
			view.setLayoutParams(lp);
			// Dot 0 starts selected to match the pager's first page.
			int id = R.drawable.pageindicator_normal;
			if( i == 0 )
				id = R.drawable.pageindicator_selected;
			view.setBackgroundResource(id);
			linearLayoutDot.addView(view);
			listView.add(view);
		}		
	}

	public class AlbumPagerAdapter extends FragmentStatePagerAdapter {

		AlbumPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A new page fragment is built per position; the state adapter may destroy and rebuild
			// pages off screen.
			return AlbumFragment.create(contentAlbums.get(position));
		}

		@Override
		public int getCount() {
			// A null list yields zero pages.
			return contentAlbums != null ? contentAlbums.size() : 0;
		}
	}
	
	@Override
	public void onDestroyView(){
		// Once the view is gone, the cached 450x450 images of every content in the list are
		// released.
		super.onDestroyView();
		//Free memory in PictureLoader
		PictureUtils.removeContents(PictureLoader.getInstance(getActivity()), contentAlbums, 450, 450);
	}
	
	/**
	 * Same weak-reference, main-looper pattern as the select dialog, so late recaptcha results
	 * never update a collected fragment.
	 */
	private static class WeakRefHandler extends Handler {
		private WeakReference<AlbumDialogFragment> weakReference;

		private WeakRefHandler(AlbumDialogFragment f) {
			super(Looper.getMainLooper());
			weakReference = new WeakReference<>(f);
		}

		private void setTarget(AlbumDialogFragment f) {
			weakReference.clear();
			weakReference = new WeakReference<AlbumDialogFragment>(f);
		}

		@Override
		public void handleMessage(Message msg) {
			// A message that arrives after the fragment is collected is dropped.
			AlbumDialogFragment fragment = weakReference.get();
			if (fragment != null)
				fragment.updateView(msg);
		}
	}	

	/***
	 * Update display
	 * @param msg message sent once the captcha is validated
	 */
	private void updateView(Message msg) {
		if (msg != null) {
			// Only this arg1 value acts; any other message is ignored.
			if (msg.arg1 == 999018 ){
				// Origin 1 reports the profile with no content; origin 2 reports the content on
				// the current page.
				if(originContent == 1) {
					ReportAbuseDialogFragment reportAbuseFragment = ReportAbuseDialogFragment.newInstance(selectedUser,  null);
					if( getActivity() != null )
						try {
							// Any exception while showing is swallowed, and in that case no report
							// dialog appears.
							reportAbuseFragment.show(getActivity().getSupportFragmentManager(), "fragment_reportabuse_profile");
						} catch (Exception e) {

						}
				}else if(originContent == 2) {
					if( getActivity() != null )
						try {
							FragmentManager fm = getActivity().getSupportFragmentManager();
							ReportAbuseDialogFragment reportAbuseFragment = ReportAbuseDialogFragment.newInstance(selectedUser,  contentAlbums.get(currentPosition));
							reportAbuseFragment.show(fm, "fragment_reportabuse_media");
						} catch (Exception e) {

						}
				}				
			}
		}		
	}	
	
}
