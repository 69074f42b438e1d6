/*
 * Exposes a video player view to the RPC object model. create builds a VideoViewWrapper, a
 * LinearLayout holding a VideoView that starts as a 1x1 child pushed 10000 pixels off-screen; play
 * enlarges it to fill the wrapper before starting playback. RPC methods find the wrapper by id and
 * do nothing or return a default when it is missing. Each wrapper keeps its own error, prepared
 * and completion listener lists, and each entry stores the context id of the object model that
 * registered it. MediaPlayer events are routed back through app.getObjectModel, and remove
 * detaches those callbacks from their object models.
 */
package com.lanraria.objectmodel.ui.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.SkUriResolver;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.view.Removable;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.video.VideoView;
import com.lanraria.ui.view.web.ObjectModelListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RPCInterface("ui.views.video")
public class Video {
	ViewManager viewManager;
	ObjectModelViews views;
	VideoViewFactory videoViewFactory;
	ObjectModel objectModel;
	App app;
	
	@Inject 
	public Video(App app, ContextProvider contextProvider, ObjectModelViews views, ViewManager viewManager, ObjectModel objectModel) {
		this.videoViewFactory = new VideoViewFactory(viewManager, contextProvider);
		this.viewManager = viewManager;
		this.objectModel = objectModel;
		this.app = app;
		this.views = views;
	}
		
	@MethodRunOnUIThread
	@RPCMethod("create")
	public int create() {
		final int id = videoViewFactory.create();
		views.add(id);
		return id;
	}
	
	@MethodRunOnUIThread
	@RPCMethod("useFixedSize")
	public void setUseFixedSize(int videoViewId, boolean state) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null)
			videoView.setUseFixedSize(state);
	}
	
	@MethodRunOnUIThread
	@RPCMethod("useFixedSize") 
	public boolean getUseFixedSize(int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView == null)
			return false;
		
		return videoView.getUseFixedSize();
	}
	
	/**
	 * The listener is recorded with the context id of the object model injected into this
	 * instance, not the video id. Events are later delivered to that object model.
	 */
	@MethodRunOnUIThread
	public void registerErrorListener(int callbackHandle, int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null)
			videoView.registerErrorListener(callbackHandle, objectModel.getContextID());
	}
	
	@MethodRunOnUIThread
	public void unregisterErrorListener(int callbackHandle, int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null)
			videoView.unregisterErrorListener(callbackHandle, objectModel.getContextID());
	}
	
	@MethodRunOnUIThread
	public void registerPreloadedListener(int callbackHandle, int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null)
			videoView.registerPreloadedListener(callbackHandle, objectModel.getContextID());
	}
	
	@MethodRunOnUIThread
	public void unregisterPreloadedListener(int callbackHandle, int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null)
			videoView.unregisterPreloadedListener(callbackHandle, objectModel.getContextID());
	}
	
	@MethodRunOnUIThread
	public void registerCompletionListener(int callbackHandle, int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null)
			videoView.registerCompletionListener(callbackHandle, objectModel.getContextID());
	}
	
	@MethodRunOnUIThread
	public void unregisterCompletionListener(int callbackHandle, int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null)
			videoView.unregisterCompletionListener(callbackHandle, objectModel.getContextID());
	}
	
	@MethodRunOnUIThread	
	@RPCMethod("path")
	public void setPath(int videoViewId, String filePath) {	
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null) {
			
			// Paths using the "sk:" scheme are resolved to a local file URI by the wrapper's
			// resolver. If resolution returns null, the original string is passed on unchanged,
			// and any other path is used as given.
			if (filePath.startsWith("sk:")) {
				File resolvedFile = videoView.resolver.resolveFile(Uri.parse(filePath));
				if (resolvedFile != null)
					filePath = resolvedFile.toURI().toString();
			}

			videoView.videoView.setVideoPath(filePath);
		}
	}
	
	@MethodRunOnUIThread	
	@RPCMethod("path")
	public String getPath(int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView == null)
			return "";
		
		return videoView.videoView.getVideoPath();
	}
	

	@MethodRunOnUIThread	
	@RPCMethod("isPlaying")
	public boolean getIsPlaying(int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView == null)
			return false;
		
		return videoView.videoView.isPlaying();
	}
	
	@MethodRunOnUIThread	
	@RPCMethod("width")
	public int getWidth(int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView == null)
			return 0;
		
		return videoView.videoView.getVideoWidth();
	}
	
	@MethodRunOnUIThread	
	@RPCMethod("height")
	public int getHeight(int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView == null)
			return 0;
		
		return videoView.videoView.getVideoHeight();
	}
	
	@MethodRunOnUIThread
	public void play(int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		// Playback goes through the wrapper so that the VideoView is enlarged before it starts.
		if (videoView != null)
			videoView.play();
	}
	
	@MethodRunOnUIThread
	public void pause(int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null)
			videoView.videoView.pause();
	}
	
	@MethodRunOnUIThread
	public void resume(int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		// Resume starts playback directly, without changing layout params. The VideoView keeps
		// whatever size the constructor or the last play call gave it.
		if (videoView != null)
			videoView.videoView.start();
	}
	

	@MethodRunOnUIThread
	public void stop(int videoViewId) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null)
			videoView.videoView.stopPlayback();
	}
	

	@MethodRunOnUIThread
	public void seekTo(int videoViewId, int msec) {
		VideoViewWrapper videoView = (VideoViewWrapper)viewManager.findView(videoViewId);
		if (videoView != null)
			videoView.videoView.seekTo(msec);
	}
	

	/**
	 * Returns false for any id, whether or not the view exists; canSeekBackward behaves the same
	 * way.
	 */
	@MethodRunOnUIThread
	public Boolean canSeekForward(int videoViewId) {
		return false;
	}
	

	@MethodRunOnUIThread
	public Boolean canSeekBackward(int videoViewId) {
		return false;
	}
	
	class VideoViewFactory extends ViewFactory {

		private final ContextProvider contextProvider;
		
		VideoViewFactory(ViewManager viewManager, ContextProvider contextProvider) {
			super(viewManager);

			this.contextProvider = contextProvider;
		}

		@Override
		protected View createView(int viewId, ViewParent parent) {
			ViewGroup.LayoutParams layoutParams = viewManager.generateLayoutParams(parent, -10000, -10000, 100, 100, 0, 0);
			// Each wrapper receives its layout params from the view manager for the given parent
			// before it is constructed.
			return new VideoViewWrapper(contextProvider.getContext(), layoutParams);
		}
	}

	class VideoViewWrapper extends LinearLayout implements Removable {
		/**
		 * Listener lists belong to this wrapper, so removing one video's view does not affect the
		 * listeners of others.
		 */
		List<ObjectModelListener> errorListeners = new ArrayList<ObjectModelListener>();
		List<ObjectModelListener> preloadedListeners = new ArrayList<ObjectModelListener>();
		List<ObjectModelListener> completionListeners = new ArrayList<ObjectModelListener>();
		/**
		 * Starts false. When set, onSizeChanged passes each new wrapper size to the VideoView.
		 */
		boolean useFixedSize = false;
		SkUriResolver resolver;

		VideoView videoView;

		public VideoViewWrapper(Context context, ViewGroup.LayoutParams layoutParams) {
			super(context);
			setLayoutParams(layoutParams);
			resolver = new SkUriResolver();

			videoView = new VideoView(context);
			addView(videoView);
			
			// Kept off-screen at 1x1 until play() expands it
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, 1);
			params.leftMargin = -10000;
			params.topMargin = -10000;
			videoView.setLayoutParams(params);
				
		
			// The callback receives MediaPlayer's what and extra codes. Returning true marks the
			// error as handled, so MediaPlayer does not go on to call the completion listener.
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					for (ObjectModelListener listener : errorListeners) {
						// An object model that can no longer be found for the stored context id is
						// skipped rather than treated as an error.
						ObjectModel objectModel = app.getObjectModel(listener.getContextID());
						if (objectModel != null)
							objectModel.sendCallback(listener.getCallbackHandle(), null, what, extra);
					}
					
					return true;
				}
			} );
			
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					for (ObjectModelListener listener : preloadedListeners) {
						ObjectModel objectModel = app.getObjectModel(listener.getContextID());
						if (objectModel != null)
							objectModel.sendCallback(listener.getCallbackHandle(), null);
					}
				}
			});
			
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					for (ObjectModelListener listener : completionListeners) {
						ObjectModel objectModel = app.getObjectModel(listener.getContextID());
						if (objectModel != null)
							objectModel.sendCallback(listener.getCallbackHandle(), null);
					}
				}
			});
			
		}

		
		@Override
		public void remove() {
			// Clears the path first. Then, for each registered handle, the callback result
			// listener is removed from its object model. The three lists are left as they are.
			videoView.setVideoPath("");
			
			for (ObjectModelListener listener : errorListeners) {
				ObjectModel objectModel = app.getObjectModel(listener.getContextID());
				if (objectModel != null)
					objectModel.removeCallbackResultListener(listener.getCallbackHandle());
			}
			
			for (ObjectModelListener listener : preloadedListeners) {
				ObjectModel objectModel = app.getObjectModel(listener.getContextID());
				if (objectModel != null)
					objectModel.removeCallbackResultListener(listener.getCallbackHandle());
			}
			
			for (ObjectModelListener listener : completionListeners) {
				ObjectModel objectModel = app.getObjectModel(listener.getContextID());
				if (objectModel != null)
					objectModel.removeCallbackResultListener(listener.getCallbackHandle());
			}
		}	

		public void play() {
			// -1 is MATCH_PARENT for both dimensions, and the default margins of 0 replace the
			// -10000 offsets, so the video fills the wrapper.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
			videoView.setLayoutParams(params);
			videoView.start();

		}

		/**
		 * Matches on both the handle and the context id, and throws IllegalArgumentException when
		 * no entry matches, so unregistering an unknown pair fails loudly.
		 */
		public ObjectModelListener findObjectModelListener(List<ObjectModelListener> listeners, int callbackHandle, int contextID) {
			for (ObjectModelListener listener : listeners) {
				if (listener.getCallbackHandle() == callbackHandle && listener.getContextID() == contextID)
					return listener;
			}

			throw new IllegalArgumentException("findObjectModelListener: could not find listener.");
		}
		
		/**
		 * Duplicates are not checked. The same pair added twice is notified twice and must be
		 * unregistered twice.
		 */
		public void registerErrorListener(int callbackHandle, int contextID) {
			errorListeners.add(new ObjectModelListener(callbackHandle, contextID));
		}

		public void unregisterErrorListener(int callbackHandle, int contextID) {
			errorListeners.remove(findObjectModelListener(errorListeners, callbackHandle, contextID));
		}
		
		public void registerPreloadedListener(int callbackHandle, int contextID) {
			preloadedListeners.add(new ObjectModelListener(callbackHandle, contextID));
		}

		public void unregisterPreloadedListener(int callbackHandle, int contextID) {
			preloadedListeners.remove(findObjectModelListener(preloadedListeners, callbackHandle, contextID));
		}
		
		public void registerCompletionListener(int callbackHandle, int contextID) {
			completionListeners.add(new ObjectModelListener(callbackHandle, contextID));
		}

		public void unregisterCompletionListener(int callbackHandle, int contextID) {
			completionListeners.remove(findObjectModelListener(completionListeners, callbackHandle, contextID));
		}
		
		
		public void setUseFixedSize(boolean useFixedSize) {
			this.useFixedSize = useFixedSize;
		}

		public boolean getUseFixedSize() {
			return this.useFixedSize;
		}
	
		@Override
		protected void onSizeChanged (int xNew, int yNew, int xOld, int yOld) {
			super.onSizeChanged(xNew, yNew, xOld, yOld);
			// Resizing is pushed to the VideoView only when fixed size is enabled. Otherwise the
			// wrapper changes size without informing it.
			if (useFixedSize) {				
				videoView.changeVideoSize(xNew, yNew);
			}
		}

	}
}
