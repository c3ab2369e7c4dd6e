/*
 * Plays a looping video whose source comes from the launching intent's extras and draws it into a
 * SurfaceView. The player is built only once the surface exists (surfaceCreated, then setUpPlayer,
 * then prepareAsync). Playback starts only after onPrepared and a nonzero onVideoSizeChanged have
 * both set their flags, and whichever of the two arrives last calls startVideoPlayback. On the
 * first player error, the same path is downloaded on a background thread into a cache file, the
 * player is reset onto that file, and playback is restarted on the UI thread. onPause and
 * onDestroy release the player and clear the size and prepared state.
 */
package com.evveza.meteoearth.preferences;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mg.meteoearth.R;
import com.mg.meteoearth.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressWarnings("deprecation")
public class MediaPlayerActivity extends BaseActivity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnVideoSizeChangedListener {

	private String path;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * Created in setUpPlayer, released and nulled by releasePlayer, and reused through reset() by
	 * downloadToCache.
	 */
	private MediaPlayer mMediaPlayer = null;
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * This flag and prepared are the two gates for playback, and resetVideoState clears both.
	 */
	private boolean videoSizeKnown = false;
	private boolean prepared = false;

	private Bundle extras;

	/**
	 * Only one download fallback is allowed per activity instance: onError clears this flag and
	 * nothing sets it back, so a later error is only logged.
	 */
	boolean streamFallbackAllowed = true;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplayer);

		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();

		// Player setup waits for surfaceCreated because setDisplay needs a holder whose surface
		// exists.
		surfaceHolder.addCallback(this);
		surfaceHolder
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Kept for surfaceCreated, which reads the "media" int and the URL string from it.
		extras = getIntent().getExtras();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// releasePlayer is null-guarded, so the second call from onDestroy after onPause does
		// nothing.
		releasePlayer();
		resetVideoState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
		resetVideoState();
	}

	/**
	 * Media values 4 and 5 both copy url into path, and any other value leaves path unchanged.
	 * Only 5 selects the music audio stream. Any exception is logged, which can leave mMediaPlayer
	 * created but never prepared.
	 */
	private void setUpPlayer(Integer media, String url) {
		resetVideoState();
		try {
			switch (media) {
			case 4: // local video
				this.path = url;
				Log.v("MediaPlayerActivity", "LOCAL_VIDEO " + this.path);
				if (this.path == "") {
				}
				break;
			case 5: // stream video
				this.path = url;
				Log.v("MediaPlayerActivity", "STREAM_VIDEO " + this.path);
				if (this.path == "") {
				}
				break;
			default:
				break;
			}

			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setDisplay(surfaceHolder);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);

			if (media == 5) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			mMediaPlayer.setLooping(true);
			// Returns at once, and onPrepared fires later from the player.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("MediaPlayerActivity", "error: " + e.getMessage(), e);
		}
	}

	private void releasePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void resetVideoState() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		prepared = false;
		videoSizeKnown = false;
	}

	private int getSurfaceWidth() {
		View view = findViewById(R.id.surface);
		int width = view.getLayoutParams().width;

		// Negative layout sizes are MATCH_PARENT (-1) or WRAP_CONTENT (-2), so the display size is
		// used instead.
		if (width < 0) {
			Display dm = getWindowManager().getDefaultDisplay();
			width = dm.getWidth();
		}
		return width;
	}

	private int getSurfaceHeight() {
		View view = findViewById(R.id.surface);
		int height = view.getLayoutParams().height;

		if (height < 0) {
			Display dm = getWindowManager().getDefaultDisplay();
			height = dm.getHeight();
		}
		return height;
	}

	/**
	 * Sizes the surface view to the video's aspect ratio and starts playback.
	 */
	private void startVideoPlayback() {
		Log.v("MediaPlayerActivity", "startVideoPlayback " + mVideoWidth
				+ " / " + mVideoHeight);

		// This happens when no size callback arrived, for example on the download path after an
		// error. Falling back to the surface size keeps setFixedSize from getting zero.
		if (mVideoWidth <= 0) {
			mVideoWidth = getSurfaceWidth();
			Log.v("MediaPlayerActivity", "CORRECT startVideoPlayback "
					+ mVideoWidth + " / " + mVideoHeight);
		}
		if (mVideoHeight <= 0) {
			mVideoHeight = getSurfaceHeight();
			Log.v("MediaPlayerActivity", "CORRECT startVideoPlayback "
					+ mVideoWidth + " / " + mVideoHeight);
		}
		if (surfaceHolder != null)
			surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

		int videoWidth = 0;
		int videoHeight = 0;
		if (mMediaPlayer != null) {
			videoWidth = mMediaPlayer.getVideoWidth();
			videoHeight = mMediaPlayer.getVideoHeight();
		}
		Log.v("MediaPlayerActivity", "video size " + videoWidth + " / " + videoHeight);

		View view = findViewById(R.id.surface);

		int width = view.getLayoutParams().width;
		if (width < 0) {
			Display dm = getWindowManager().getDefaultDisplay();
			width = dm.getWidth();
		}

		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		if (lp != null) {
			lp.width = width;
			if (lp.width <= 0) {
				Display dm = getWindowManager().getDefaultDisplay();
				lp.width = dm.getWidth();
			}
		}
		// Scales the width by the video's aspect ratio: a 640x360 video at width 1080 gives
		// 360/640*1080 = 607. If the player reports 0x0, the division is 0/0 = NaN, which casts to
		// 0, so the check below substitutes the display height.
		lp.height = (int) ((float) videoHeight / (float) videoWidth * width);

		if (lp.height <= 0) {
			Display dm = getWindowManager().getDefaultDisplay();
			lp.height = dm.getHeight();
		}

		Log.v("MediaPlayerActivity", "playback size " + lp.width + " / "
				+ lp.height);

		if (surfaceView != null)
			surfaceView.setLayoutParams(lp);

		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.media.MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged
	 * (android.media.MediaPlayer, int, int)
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v("MediaPlayerActivity", "onVideoSizeChanged called");
		// Returns without setting videoSizeKnown, so playback waits for a later nonzero report.
		if (width == 0 || height == 0) {
			Log.e("MediaPlayerActivity", "invalid video width(" + width
					+ ") or height(" + height + ")");
			return;
		}
		videoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (prepared && videoSizeKnown) {
			startVideoPlayback();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder
	 * )
	 */
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.v("MediaPlayerActivity", "surfaceCreated called");
		setUpPlayer(extras.getInt("media"), extras.getString("MediaPlayerActivy.URL"));
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.v("MediaPlayerActivity", "surfaceDestroyed called");
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.v("MediaPlayerActivity", "surfaceChanged called");

	}

	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		Log.v("MediaPlayerActivity", "onBufferingUpdate percent:" + percent);

	}

	public void onCompletion(MediaPlayer arg0) {
		Log.v("MediaPlayerActivity", "onCompletion called");
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		Log.v("MediaPlayerActivity", "onPrepared called");
		// The size callback may already have arrived, so playback starts here if it did.
		prepared = true;

		if (prepared && videoSizeKnown) {
			startVideoPlayback();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.
	 * MediaPlayer, int, int)
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("MediaPlayerActivity", "onError " + what);

		if (streamFallbackAllowed) {
			streamFallbackAllowed = false;

			View view = findViewById(R.id.media_progress);
			if (view != null)
				view.setVisibility(View.VISIBLE);

			// Shows the progress view first, and the UI runnable in downloadAndPlay hides it
			// again.
			downloadAndPlay();
		}

		// Returning false lets MediaPlayer go on to call onCompletion after an error.
		return false;
	}

	void downloadAndPlay() {

		// Network I/O and the synchronous prepare run off the main thread. startVideoPlayback
		// touches views, so it is posted back with runOnUiThread, even when downloadToCache only
		// logged an exception.
		Runnable runnable = new Runnable() {

			public void run() {
				downloadToCache();

				runOnUiThread(new Runnable() {
					public void run() {
						View view = findViewById(R.id.media_progress);
						if (view != null)
							view.setVisibility(View.GONE);

						startVideoPlayback();

					}
				});
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();

	}

	/**
	 * Treats path as a URL, overwrites cacheDir/mediafile with the downloaded bytes, and then
	 * points the existing player at that file's descriptor.
	 */
	void downloadToCache() {
		try {
			URL url = new URL(path);
			URLConnection ucon = url.openConnection();

			InputStream is = ucon.getInputStream();
			File file = new File(this.getCacheDir(), "mediafile");
			FileOutputStream outstream = new FileOutputStream(file);

			// Read bytes to the Buffer until there is nothing more to read.
			byte[] data = new byte[16 * 1024];

			Log.v("FileOutputStream", "Download...");

			int bytesRead = 0;
			if (data != null) {
				// read returns -1 at end of stream, which ends the loop.
				while ((bytesRead = is.read(data)) > 0) {
					outstream.write(data, 0, bytesRead);
				}
			}

			outstream.flush();
			outstream.close();

			Log.v("FileOutputStream", "Saved to mediafile");
			FileInputStream fis = new FileInputStream(file);
			// reset returns the used player to the idle state, which setDataSource requires.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(fis.getFD());
			// A blocking prepare is acceptable here because this runs on the download thread.
			mMediaPlayer.prepare();
			Log.v("MediaPlayer", "Start Player");
			mMediaPlayer.setLooping(true);

		} catch (Exception e) {
			Log.e("MediaPlayerActivity", e.getClass().getSimpleName(), e);
		}
	}

}
