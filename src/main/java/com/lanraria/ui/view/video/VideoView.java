/*
 * Plays a video from a URI on a SurfaceView by wrapping one MediaPlayer, and exposes the
 * MediaController playback controls. Two fields track playback: playbackState holds where the
 * player actually is, and targetState holds where callers want it. start, pause and seekTo record
 * the request at once, but they only touch the player after loading has finished, so the prepared
 * and surfaceChanged callbacks replay early requests. openVideo builds a player only when both a
 * URI and a live surface exist, so setVideoURI and surfaceCreated may come in either order;
 * surfaceDestroyed releases the player. Measurement keeps the video's aspect ratio unless
 * changeVideoSize has set an explicit size.
 */
package com.lanraria.ui.view.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Metadata;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Map;

public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {
	private String logTag = "VideoView";
		
	/**
	 * Source set by setVideoURI; openVideo returns early while it is null.
	 */
	private Uri videoUri;
	private Map<String, String> headers;
	/**
	 * Cached length in milliseconds; -1 means it has not been read from the current player yet.
	 */
	private int duration;

	/**
	 * Actual state of the current player, one of the PLAYBACK_STATE_ constants below.
	 */
	private int playbackState = PLAYBACK_STATE_EMPTY;
	/**
	 * State the caller asked for; the prepared and surfaceChanged callbacks start the player only
	 * when this equals PLAYBACK_STATE_PLAYING.
	 */
	private int targetState  = PLAYBACK_STATE_EMPTY;
	
	/**
	 * isInPlaybackState treats ERROR, EMPTY and LOADING as not ready, and PREPARED, PLAYING,
	 * PAUSED and ENDED as ready for player calls.
	 */
	private static final int PLAYBACK_STATE_ERROR 	= -1;
	private static final int PLAYBACK_STATE_EMPTY   = 0;
	private static final int PLAYBACK_STATE_LOADING = 1;	
	private static final int PLAYBACK_STATE_PREPARED = 2;
	private static final int PLAYBACK_STATE_PLAYING = 3;
	private static final int PLAYBACK_STATE_PAUSED  = 4;
	private static final int PLAYBACK_STATE_ENDED   = 5;
	
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed; openVideo needs it to attach the
	 * display.
	 */
	private SurfaceHolder surfaceHolder = null;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Pixel size reported by the player; stays 0 until it is known, which onMeasure and the start
	 * logic both check.
	 */
	private int videoWidth, videoHeight;
	/**
	 * Explicit size from changeVideoSize; while both are 0, onMeasure fits the video's aspect
	 * ratio instead.
	 */
	private int requestedWidth, requestedHeight;
	/**
	 * Last size passed to surfaceChanged; the prepared callback compares it with the video size to
	 * decide who starts playback.
	 */
	private int surfaceWidth, surfaceHeight;
	
	/**
	 * Capabilities set in the prepared callback; they are false until the first prepare completes.
	 */
	private boolean backwardSeekable, forwardSeekable, pausable;
	
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnErrorListener errorListener;
	
	/**
	 * Last percentage from the buffering callback; openVideo resets it to 0 for each new player.
	 */
	private int bufferPercent;
	/**
	 * Pending seek in milliseconds, stored while the player is not ready; 0 means no seek is
	 * pending.
	 */
	private int seekPosition;
	
	private Context context;
	
	/**
	 * Sets the surface buffer to the video's pixel size whenever the player reports a change; 0
	 * means there is no video or the size is not known yet, so the holder is left alone.
	 */
	MediaPlayer.OnVideoSizeChangedListener videoSizeListener =
			new MediaPlayer.OnVideoSizeChangedListener() {
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();
					
					if (videoWidth != 0 && videoHeight != 0) {
						getHolder().setFixedSize(videoWidth, videoHeight);
					}
				}
	};

	/**
	 * Runs when prepareAsync finishes: it marks the player prepared, sets the capability flags,
	 * notifies the client, then applies any pending seek and starts playback if that was
	 * requested.
	 */
	MediaPlayer.OnPreparedListener internalPreparedListener =
			new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					playbackState = PLAYBACK_STATE_PREPARED;
					
					Metadata data = null;
					if (data != null) {
						pausable = !data.has(1) || data.getBoolean(1);
						backwardSeekable = !data.has(2) || data.getBoolean(2);
						forwardSeekable = !data.has(3) || data.getBoolean(3);
					} else {
						pausable = backwardSeekable = forwardSeekable = true;
					}

					// The client callback runs before the pending seek and any start, so it sees
					// the player at its initial position.
					if (preparedListener != null) {
						preparedListener.onPrepared(mediaPlayer);
					}
					
					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();
					
					// playbackState is already PREPARED here, so seekTo reaches the player
					// directly and clears seekPosition instead of storing it again.
					int seekToPosition = seekPosition;
					if (seekToPosition != 0) {
						seekTo(seekToPosition);
					}
					
					// Fixing the holder size normally triggers surfaceChanged, which starts
					// playback there, unless the surface already matches and no callback will
					// come.
					if (videoWidth != 0 && videoHeight != 0) {
						getHolder().setFixedSize(videoWidth, videoHeight);
						
						if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
							// We didn't actually change the size (it was already at the size
							// we need), so we won't get a "surface changed" callback, so
							// start the video here instead of in the callback.
							if (targetState == PLAYBACK_STATE_PLAYING) {
								start();
							}
						}
					} else {
						// With no video size, as with audio-only content, no resize callback will
						// arrive, so playback has to start here.
						if (targetState == PLAYBACK_STATE_PLAYING) {
							start();
						}
					}
				}
			};

	/**
	 * Sets both states to ENDED so a later surfaceChanged does not restart playback; ENDED still
	 * counts as ready, so an explicit start() replays the same player.
	 */
	private MediaPlayer.OnCompletionListener internalCompletionListener =
			new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					playbackState = PLAYBACK_STATE_ENDED;
					targetState = PLAYBACK_STATE_ENDED;
					if (completionListener != null) {
						completionListener.onCompletion(mediaPlayer);
					}
				}
			};
			
	/**
	 * Moves both states to ERROR so nothing auto-starts, and gives the client listener the first
	 * chance to handle the error; if that listener returns false, the dialog is shown instead. The
	 * method returns true on every path, so MediaPlayer does not also fire the completion callback
	 * for the error.
	 */
	private MediaPlayer.OnErrorListener internalErrorListener =
			new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
					Log.d(logTag, "Error: " + framework_err + "," + impl_err);

					playbackState = PLAYBACK_STATE_ERROR;
					targetState = PLAYBACK_STATE_ERROR;

					/* If an error handler has been supplied, use it and finish. */
					if (errorListener != null) {
						if (errorListener.onError(mediaPlayer, framework_err, impl_err)) {
							return true;
						}
					}

					/* Otherwise, pop up an error dialog so the user knows that
					 * something bad has happened. Only try and pop up the dialog
					 * if we're attached to a window. When we're going away and no
					 * longer have a window, don't bother showing the user an error.
					 */
					if (getWindowToken() != null) {
						int messageId;
						context.getResources();

						// Only the progressive-playback error gets its own message; every other
						// framework code shows the generic text.
						if (framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
							messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
						} else {
							messageId = android.R.string.VideoView_error_text_unknown;
						}

						// The dialog cannot be cancelled, so it closes only through its button,
						// and that button reports completion to the client.
						new AlertDialog.Builder(context)
							.setMessage(messageId)
							.setPositiveButton(android.R.string.VideoView_error_button,
				                new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int whichButton) {
							        	/* If we get here, no onError listener handled the error,
							        	 * so at least inform the user that the video is over.
							        	 */
							            if (completionListener != null) {
							            	completionListener.onCompletion(mediaPlayer);
							            }
							        }
									})
							.setCancelable(false)
							.show();
					}

					return true;
				}
	};

	private MediaPlayer.OnBufferingUpdateListener internalBufferingListener =
			new MediaPlayer.OnBufferingUpdateListener() {
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					bufferPercent = percent;
				}
	};

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		// Starts playback only when a player exists, playback was requested, and the new surface
		// size equals the video size. Example: for a 640x360 video, a first call with 1080x1920
		// does nothing, and the call after setFixedSize(640, 360) starts it.
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			surfaceWidth = w;
			surfaceHeight = h;

			boolean isValidState = (targetState == PLAYBACK_STATE_PLAYING);
			boolean hasValidSize = (videoWidth == w && videoHeight == h);
			if (mediaPlayer != null && isValidState && hasValidSize) {
				// The pending seek is applied before start so playback begins at the requested
				// position.
				if (seekPosition != 0) {
					seekTo(seekPosition);
				}
				start();
			}
		}

		// setWillNotDraw(false) lets the view run its own drawing pass; the holder is stored
		// before openVideo because openVideo returns while it is null.
		public void surfaceCreated(SurfaceHolder holder) {
			setWillNotDraw(false);
			surfaceHolder = holder;
			openVideo();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// after we return from this we can't use the surface any more
			surfaceHolder = null;
			// Passing true also clears targetState, so a recreated surface reopens the video
			// without autoplaying it.
			releasePlayer(true);
		}
	};

	public VideoView(Context context) {
		super(context);
		this.context = context;
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initVideoView();
	}

	/**
	 * A non-zero size overrides the aspect fit in onMeasure; setFixedSize changes the surface
	 * buffer, and requestLayout forces a new measure pass.
	 */
	public void changeVideoSize(int width, int height) {
		requestedWidth = width;
		requestedHeight = height;
		getHolder().setFixedSize(requestedWidth, requestedHeight);
		requestLayout();
		invalidate();
	}

	/**
	 * getDefaultSize keeps the desired size under UNSPECIFIED and takes the parent's size
	 * otherwise; the video branch then shrinks one side to keep the aspect ratio. Example: a
	 * 1920x1080 video in a 1000x1000 spec gives 1920*1000 > 1080*1000, so height becomes
	 * 1080*1000/1920 = 562, measuring 1000x562.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (requestedWidth == 0 && requestedHeight == 0) {
            int width = getDefaultSize(videoWidth, widthMeasureSpec);
            int height = getDefaultSize(videoHeight, heightMeasureSpec);
            if (videoWidth > 0 && videoHeight > 0) {
            
                if (videoWidth * height  > videoHeight * width) {
                    // image too tall, correct the height
                    height = videoHeight * width / videoWidth;
                } else if (videoWidth * height  < videoHeight * width) {
                    // image too wide, correct the width
                    width = videoWidth * height / videoHeight;
                }
            }
            setMeasuredDimension(width, height);
         } else {
             // The requested size goes through the same getDefaultSize rules, so a parent's
             // AT_MOST or EXACTLY spec replaces it.
             int width = getDefaultSize(requestedWidth, widthMeasureSpec);
             int height = getDefaultSize(requestedHeight, heightMeasureSpec);
             setMeasuredDimension(width, height);
         }
    }

	/**
	 * Clamps a desired size by a measure spec: UNSPECIFIED keeps it, AT_MOST takes the smaller of
	 * the two, and EXACTLY takes the spec size. Example: desired 800 with AT_MOST 600 gives 600.
	 * Under AT_MOST it differs from getDefaultSize, which would return 600 even for a desired size
	 * of 400.
	 */
	public int resolveAdjustedSize(int desiredSize, int measureSpec) {
		int result = desiredSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize =  MeasureSpec.getSize(measureSpec);

		switch (specMode) {
			case MeasureSpec.UNSPECIFIED:
				/* Parent says we can be as big as we want. Just don't be larger
			   	* than max size imposed on ourselves.
			   	*/
				result = desiredSize;
				break;
			case MeasureSpec.AT_MOST:
				// Parent says we can be as big as we want, up to specSize.
				// Don't be larger than specSize, and don't be larger than
				// the max size imposed on ourselves.
				result = Math.min(desiredSize, specSize);
				break;
			case MeasureSpec.EXACTLY:
				// No choice. Do what we are told.
				result = specSize;
				break;
		}
		return result;
	}
	
	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;
		// Registering the callback is what makes openVideo run once the surface exists.
		getHolder().addCallback(surfaceCallback);
		// Push buffers let MediaPlayer feed frames to the surface; newer Android versions ignore
		// this setting.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        playbackState = PLAYBACK_STATE_EMPTY;
        targetState = PLAYBACK_STATE_EMPTY;
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		setVideoURI(uri, null);
	}

	/**
	 * Clears any pending seek from the previous source; if the surface does not exist yet,
	 * openVideo does nothing and surfaceCreated loads the video later.
	 */
	public void setVideoURI(Uri uri, Map<String, String> headers) {
		videoUri = uri;
        this.headers = headers;
        seekPosition = 0;
        openVideo();
        requestLayout();
        invalidate();
	}

	/**
	 * Stops and frees the player and returns both states to EMPTY; without a player it leaves
	 * every state unchanged.
	 */
	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			playbackState = PLAYBACK_STATE_EMPTY;
			targetState  = PLAYBACK_STATE_EMPTY;
		}
	}

	private void openVideo() {
		if (videoUri == null || surfaceHolder == null) {
			return;
		}

		// ask a running music player to pause
		Intent i = new Intent("com.android.music.musicservicecommand");
	    i.putExtra("command", "onPause");
	    context.sendBroadcast(i);

		// Passing false keeps targetState, so a start requested before a suspend and resume still
		// takes effect once the new player is prepared.
		releasePlayer(false);

		// A URI with an empty path leaves no player after the release above.
		if("".equals(videoUri.getPath()))
			return;

		try {
			// All listeners are attached before prepareAsync so that no callback is missed.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(internalPreparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			duration = -1;
			mediaPlayer.setOnCompletionListener(internalCompletionListener);
			mediaPlayer.setOnErrorListener(internalErrorListener);
			mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
			bufferPercent = 0;
			mediaPlayer.setDataSource(this.context, videoUri);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepareAsync returns at once; the state stays LOADING until internalPreparedListener
			// moves it to PREPARED.
			mediaPlayer.prepareAsync();
            playbackState = PLAYBACK_STATE_LOADING;
		} catch (IOException ex) {
			// Open failures go through internalErrorListener as MEDIA_ERROR_UNKNOWN, so the client
			// listener or the dialog handles them like playback errors.
			Log.w(logTag, "Unable to open content: " + videoUri, ex);
			playbackState = PLAYBACK_STATE_ERROR;
			targetState = PLAYBACK_STATE_ERROR;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IllegalArgumentException ex) {
			Log.w(logTag, "Unable to open content: " + videoUri, ex);
			playbackState = PLAYBACK_STATE_ERROR;
			targetState = PLAYBACK_STATE_ERROR;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
	}

	/**
	 * Each setter replaces the single stored listener; passing null removes it.
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		errorListener = l;
	}
	
	/**
	 * reset comes before release; a false argument keeps targetState so a reopened player resumes
	 * the requested action.
	 */
	private void releasePlayer(boolean cleartargetstate) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			playbackState = PLAYBACK_STATE_EMPTY;
			if (cleartargetstate) {
				targetState  = PLAYBACK_STATE_EMPTY;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false leaves touch handling to other views, since this view does not show a
		// controller itself.
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * targetState is set even when the player is not ready, so the prepared or surfaceChanged
	 * callback starts playback later.
	 */
	public void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			playbackState = PLAYBACK_STATE_PLAYING;
		}
		targetState = PLAYBACK_STATE_PLAYING;
	}

	/**
	 * Only a player that is actually playing is paused, but targetState always becomes PAUSED,
	 * which cancels a pending autoplay.
	 */
	public void pause() {
		if (isInPlaybackState()) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playbackState = PLAYBACK_STATE_PAUSED;
			}
		}
		targetState = PLAYBACK_STATE_PAUSED;
	}

	/**
	 * Frees the player but keeps targetState and the URI; resume() builds a new player that starts
	 * at the pending seek position, or at the beginning if none is stored.
	 */
	public void suspend() {
		releasePlayer(false);
	}
	
	public void resume() {
		openVideo();
	}

	/**
	 * A positive cached value is returned without asking the player; a player value of 0 or below
	 * is re-read on each call, and outside playback the cache resets to -1.
	 */
	public int getDuration() {
		if (isInPlaybackState()) {
			if (duration > 0) {
				return duration;
			}
			duration = mediaPlayer.getDuration();
			return duration;
		}
		duration = -1;
		return duration;
	}

	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * A ready player seeks at once and clears the pending value; otherwise the value is stored.
	 * Example: seekTo(30000) while loading stores 30000, then onPrepared calls seekTo(30000)
	 * again, which reaches the player and resets the value to 0.
	 */
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			seekPosition  = 0;
		} else {
			seekPosition = msec;
		}
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	/**
	 * Returns the last reported percentage while a player exists, and 0 otherwise.
	 */
	public int getBufferPercentage() {
		if (mediaPlayer != null) {
			return bufferPercent;
		}
		return 0;
	}

	/**
	 * Ready means a player exists and its state is PREPARED, PLAYING, PAUSED or ENDED.
	 */
	private boolean isInPlaybackState() {
		return (mediaPlayer != null &&
				playbackState != PLAYBACK_STATE_ERROR &&
				playbackState != PLAYBACK_STATE_EMPTY &&
				playbackState != PLAYBACK_STATE_LOADING);
	}

	/**
	 * These three values come from the last prepare and stay false before any prepare.
	 */
	public boolean canPause() {
		return pausable;
	}

	public boolean canSeekBackward() {
		return backwardSeekable;
	}

	public boolean canSeekForward() {
			return forwardSeekable;
	}

	public int getAudioSessionId() {
		return 0;
	}

	public int getVideoWidth() { return videoWidth; }
	public int getVideoHeight() { return videoHeight; }
	public String getVideoPath() { return videoUri.toString(); }
}
