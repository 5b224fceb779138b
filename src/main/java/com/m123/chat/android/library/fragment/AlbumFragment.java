/*
 * Shows one album item: a picture, or for a video a preview with a play button that streams it
 * into a VideoView. The item arrives as a Parcelable under the "ALBUM" key set by create, and
 * onCreate reads it back. onCreateView binds the views, gets the picture loader, wires the play
 * click, then displays the content. Pause, stop and view destruction each stop playback if it is
 * running.
 */
package com.m123.chat.android.library.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

public class AlbumFragment extends Fragment {

	// content of the picture
	private Content content;
	// layout object of fragment
	private ImageView imageViewPhoto;
	private VideoView videoViewVideo;
	private ImageView imageViewVideoPlay;
	private ProgressBar progressBar;
	// loader to display the picture
	private PictureLoader pictureProfileLoader;

	/**
	 * Passing the content through arguments rather than a constructor lets the system recreate the
	 * fragment with the same content.
	 */
	public static AlbumFragment create(Content content) {
		AlbumFragment f = new AlbumFragment();
		Bundle args = new Bundle();
		args.putParcelable("ALBUM", content);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, content stays null.
		if (getArguments() != null) {
			content = getArguments().getParcelable("ALBUM");
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_album, container, false);

		// init component of the fragment
		initComponents(view);
		// init picture loader
		initPictureLoader();

		onclickEvent();

		// display the picture
		loadImage();

		return view;

	}

	/**
	 * Init picture loader.
	 */
	private void initPictureLoader() {
		// When not attached the loader field stays unset, and loadImage then passes it on as it
		// is.
		if(getActivity() != null)
			pictureProfileLoader = PictureLoader.getInstance(getActivity());
	}

	/**
	 * Initialize components.
	 */
	private void initComponents(ViewGroup view) {
		imageViewPhoto = (ImageView) view.findViewById(R.id.imageViewPhoto);
		videoViewVideo = (VideoView) view.findViewById(R.id.videoViewVideo);
		imageViewVideoPlay = (ImageView) view.findViewById(R.id.imageViewVideoPlay);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
	}

	/**
	 * Load image.
	 */
	private void loadImage() {
		// check if the video is playing
		if(videoViewVideo.isPlaying()) {
			videoViewVideo.stopPlayback();
		}
		// Both image views are handed over so displayContent chooses what the photo view shows and
		// whether the play button appears.
		PictureUtils.displayContent(pictureProfileLoader, content, -1, 450, imageViewPhoto, imageViewVideoPlay);
	}

	/**
	 * onClick event to play the video.
	 */
	private void onclickEvent() {
		imageViewVideoPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// type 1 is a video
				if(content.getType().intValue() == 1) {
					ViewUtils.activeProgressBar(progressBar, true);

					// The format parameter is appended with "&", so a URL such as "...?id=7"
					// becomes "...?id=7&f=3gp".
					Uri uri = Uri.parse(content.getExternalUrl().concat("&f=3gp"));
					videoViewVideo.setVisibility(View.VISIBLE);
					videoViewVideo.setVideoURI(uri);
					// Views are swapped only once the player is prepared, so the preview and
					// spinner stay visible until playback can actually start.
					videoViewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							progressBar.setVisibility(View.GONE);
							imageViewVideoPlay.setVisibility(View.GONE);
							imageViewPhoto.setVisibility(View.GONE);

							videoViewVideo.requestFocus();
							videoViewVideo.start();
						}
					});
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		// check if the video is playing
		if(videoViewVideo.isPlaying()) {
			videoViewVideo.stopPlayback();
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// check if the video is playing
		if(videoViewVideo.isPlaying()) {
			videoViewVideo.stopPlayback();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// check if the video is playing
		if(videoViewVideo.isPlaying()) {
			videoViewVideo.stopPlayback();
		}
		super.onStop();
	}
}
