/*
 * Starts playback only once the VideoView reports the media prepared, and hides the progress view
 * at that moment.
 */
package com.garnovex.video.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.VideoView;

import com.garnovex.video.R;

/**
 * Plays the video URI the intent carries; the progress indicator shows until it is prepared.
 */
public class VideoPlayer extends Activity {
	private VideoView mVideoView = null;
	private View mProgressView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_player);

		mProgressView = findViewById(R.id.progress_indicator);
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		// The listener is set before setVideoURI so that the prepared event which follows loading
		// cannot be missed; the intent's data URI is the stream.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mProgressView.setVisibility(View.GONE);
				mVideoView.start();
			}
		});
		mVideoView.setVideoURI(getIntent().getData());
	}
}
