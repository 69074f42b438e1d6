package com.lanraria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.lanraria.config.SettingsManager;
import com.lanraria.core.ShellExecutor;
import com.lanraria.events.EventBuses;
import com.lanraria.events.Subscribe;
import com.lanraria.ui.view.video.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.joda.time.DateTime;

/**
 * The ScreenshotManager takes screenshots of the registered windows.
 * <p/>
 * This class enables you to instruct the application to take and send
 * screenshots to other parts of the application.
 */
public class ScreenshotManager {

    /**
     * Maps each registered window to an ScreenshotProvider, which captures screenshots
     * for those windows.
     */
    HashMap<Window, ScreenshotProvider> providers = new HashMap<Window, ScreenshotProvider>();

    /**
     * List of on-demand screenshot callbacks (captures requested by us)
     */
    Queue<ScreenshotCallback> pendingCallbacks = new ArrayBlockingQueue<ScreenshotCallback>(5, true);

    /**
     * List of listeners to capture screenshots
     */
    List<ScreenshotCallback> listeners = new ArrayList<ScreenshotCallback>();


    /**
     * Android Context
     */
    Context context;
    /**
     * The application configurations
     */
    SettingsManager configurations;

    /**
     * Executes shell commands.
     */
    ShellExecutor shell;

    /**
     * Creates a new instance of ScreenshotManager.
     *
     * @param ctx The application context.
     */
    @Inject
    public ScreenshotManager(Context ctx, ShellExecutor shell, SettingsManager configurations) {
        if (ctx == null) {
            throw new IllegalArgumentException("context is null");
        }

        context = ctx;
        this.shell = shell;
        this.configurations = configurations;

        // Registers on the event bus so captured events reach handleScreenshotCapturedEvent;
        // unsubscribe undoes this.
        EventBuses.register(this);
    }

    /**
     * Handles a screenshot captured event. Completes the on-demand screenshot request and
     * notifies all listeners
     */
    @Subscribe
    public void handleScreenshotCapturedEvent(ScreenshotCaptured event) {
        // Every captured event empties the whole pending queue, so each waiting callback receives
        // the first screenshot posted after its request. That screenshot may be null after an
        // out-of-memory failure. With several windows registered, later events for the same
        // request reach only the listeners.
        ScreenshotCallback cb;
        while ((cb = pendingCallbacks.poll()) != null) {
            cb.onScreenshotCaptured(event.getScreenshot());
        }
        // Listeners receive every captured event, including the one that completed the pending
        // callbacks.
        for (ScreenshotCallback listener : listeners) {
            listener.onScreenshotCaptured(event.getScreenshot());
        }
    }

    /**
     * Encodes a scaled version of the bitmap into a compressed (JPEG / PNG) byte array
     *
     * @param src    The source bitmap.
     * @param width  The maximum image width.
     * @param height The maximum image height.
     * @return The encoded bitmap.
     */
    private byte[] encodeScaledImage(Bitmap src, int width, int height, Bitmap.CompressFormat format, int quality) {
        // Fits the source into width x height, keeping the aspect ratio and never enlarging it.
        // Example: 1920x1080 into 800x600 gives 800x450. Into 800x300 the height caps first, and
        // the width becomes floor(300 * 1.777...) = 533.
        double ratio = (double) src.getWidth() / (double) src.getHeight();

        int newWidth = src.getWidth();
        if (newWidth > width) {
            newWidth = width;
        }

        int newHeight = (int) Math.floor(newWidth / ratio);
        if (newHeight > height) {
            newHeight = height;
            newWidth = (int) Math.floor(newHeight * ratio);
        }

        // A filter value of false means nearest-neighbour scaling without bilinear smoothing.
        Bitmap large = Bitmap.createScaledBitmap(src, newWidth, newHeight, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        large.compress(format, quality, out);

        byte[] bs = null;
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            return null;
        }

        bs = out.toByteArray();
        return bs;
    }


    /**
     * Builds the screenshot data and data entry from the windows source bitmap
     * this includes creating the small image if requested
     *
     * @param displayIdx the display number
     * @param request    the request data
     * @param raw        the raw data
     * @return the EE compatible screenshot data object
     */
    private ScreenshotData buildScreenshotData(int displayIdx, ScreenshotRequest request, Bitmap raw) {
        ScreenshotData data = new ScreenshotData();
        data.DisplayIdx = displayIdx;
        data.OriginalWidth = raw.getWidth();
        data.OriginalHeight = raw.getHeight();

        // Any format other than PNG, compared case-insensitively, is encoded as JPEG.
        Bitmap.CompressFormat format = request.Format.equalsIgnoreCase("PNG")
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        int quality = parseQuality(request.Quality);

        // A requested width or height of zero or less limits that side only to the original size.
        byte[] big = encodeScaledImage(raw,
                request.Width > 0 ? request.Width : data.OriginalWidth,
                request.Height > 0 ? request.Height : data.OriginalHeight,
                format,
                quality
        );
        data.setBigImage(big);

        // The small image is built only when both sizes are positive; otherwise Small stays null.
        // Both images share the same format and quality.
        if (request.Width2 > 0 && request.Height2 > 0) {
            byte[] small = encodeScaledImage(raw,
                    request.Width2,
                    request.Height2,
                    format,
                    quality
            );
            data.setSmallImage(small);
        }
        return data;
    }

    /**
     * Parses the EE quality string into a numeric quality
     * @param quality the quality string
     * @return the numeric quality
     */
    private int parseQuality(String quality) {
        // The named levels map to 70, 90 and 100. Any other numeric string is returned unchanged,
        // and an unparsable string falls back to 80. PNG output ignores the value.
        if (quality.equalsIgnoreCase("low")) {
            return 70;
        } else if (quality.equalsIgnoreCase("high")) {
            return 90;
        } else if (quality.equalsIgnoreCase("losless")) {
            return 100;
        }
        try {
            return Integer.parseInt(quality);
        } catch (NumberFormatException e) {
        }
        return 80;
    }


    public void requestScreenshot(ScreenshotRequest request, ScreenshotCallback cb) {
        // Queues cb for the next captured screenshot and asks every registered window to capture.
        if (request == null) {
            throw new IllegalArgumentException("request is null");
        }
        if (cb == null) {
            throw new IllegalArgumentException("cb is null");
        }

        // The callback is queued before the request is published, so no capture event can arrive
        // ahead of it. The queue holds five callbacks, and add throws IllegalStateException once
        // it is full.
        pendingCallbacks.add(cb);
        publishRequest(request);
    }

    /**
     * Captures a screenshot using the screencap utility
     * @param request the screenshot request
     * @param cb the screenshot callback
     */
    public void captureWithScreencap(final ScreenshotRequest request, final ScreenshotCallback cb) {
        // Every call writes to the same file, which is deleted after a successful capture has been
        // processed.
        final File screenshotFile = new File(Environment.getExternalStorageDirectory(), "LanraRia/screenshot.png");
        final String cmd = String.format("screencap -p %s",screenshotFile.getAbsolutePath());
        final ShellExecutor.AsyncCommand asyncResult = shell.executeAsync(true, cmd);
        asyncResult.setOnFinished(new Runnable()
        {
            @Override
            public void run() {
                // This path reports straight to cb rather than through the event bus, so listeners
                // and pending callbacks are not notified. A non-zero exit code yields null.
                if (asyncResult.getExitCode() == 0) {
                    try {
                        Bitmap raw = BitmapFactory.decodeFile(screenshotFile.getAbsolutePath());
                        ScreenshotInfo screenshot = new ScreenshotInfo();
                        screenshot.Format = request.Format.equalsIgnoreCase("PNG")
                                ? "PNG"
                                : "JPG";
                        // Created is the file's modification time, which is when screencap wrote
                        // it.
                        screenshot.Created = new DateTime(screenshotFile.lastModified());
                        screenshot.Quality = request.Quality;
                        screenshot.Width = request.Width;
                        screenshot.Height = request.Height;
                        screenshot.Width2 = request.Width2;
                        screenshot.Height2 = request.Height2;
                        // The result is always a single entry with display index 0, covering the
                        // whole screen.
                        ScreenshotData mainWindow = buildScreenshotData(0, request, raw);
                        screenshot.Data = new ScreenshotData[]{
                                mainWindow
                        };

                        cb.onScreenshotCaptured(screenshot);
                   } catch (OutOfMemoryError e) {
                       // Decoding and scaling a full-screen bitmap can exhaust memory. The
                       // callback still receives null so the caller is not left waiting.
                       Log.logWarning(Log.Facility.kioskAndroid, 0, "Could not create Screenshot: not enough memory");
                       cb.onScreenshotCaptured(null);
                   } finally {
                       screenshotFile.delete();
                   }
                } else {
                    cb.onScreenshotCaptured(null);
               }
            }
        });
    }

    /**
     * Posts a new ScreenshotRequest. This notifies all listeners to
     * capture their views as soon as possible.
     *
     * @param request The screenshot request object.
     */
    public void publishRequest(ScreenshotRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request is null");
        }
        EventBuses.post(new ScreenshotRequested(this, request));
    }


    /**
     * Registers the window with a ScreenshotProvider. The provider is called upon in response
     * to an ScreenshotRequested event to capture screenshots of the provided window.
     *
     * @param w The window to register capturing for.
     */
    public void registerWindow(Window w) {
        if (w == null) {
            throw new IllegalArgumentException("w is null");
        }
        // The map is guarded by its own lock. A window already present keeps its existing
        // provider, so each request captures it once.
        synchronized (providers) {
            if (!providers.containsKey(w)) {
                ScreenshotProvider p = new ScreenshotProvider(w);
                providers.put(w, p);
                EventBuses.register(p);
            }
        }
    }

    /**
     * Unregisters the window from the window -> screenshot provider mapping to stop capturing the
     * provided window.
     *
     * @param w The window not to capture anymore.
     */
    public void unregisterWindow(Window w) {
        if (w == null) {
            throw new IllegalArgumentException("w is null");
        }
        synchronized (providers) {
            ScreenshotProvider p = providers.get(w);
            if (p != null) {
                // The provider leaves the bus before it is dropped from the map, so it receives no
                // further requests.
                EventBuses.unregister(p);
                providers.remove(w);
            }
        }
    }

    /**
     * Stops all actions on the event bus.
     */
    public void unsubscribe() {
        // Only the manager leaves the bus. Providers of registered windows keep answering requests
        // until their windows are unregistered.
        EventBuses.unregister(this);
    }

    /**
     * Data that is send with a screenshot request.
     */
    public class ScreenshotRequest {

        /**
         * The requested target width.
         */
        @SerializedName("width")
        public int Width;

        /**
         * The requested target height.
         */
        @SerializedName("height")
        public int Height;

        /**
         * The requested width of the small image.
         */
        @SerializedName("width2")
        public int Width2;

        /**
         * The requested height of the small image.
         */
        @SerializedName("height2")
        public int Height2;

        /**
         * The requested target bitmap format.
         */
        @SerializedName("format")
        public String Format;

        /**
         * The bitmap image quality.
         */
        @SerializedName("quality")
        public String Quality;
    }

    /**
     * EE compatible screenshot information
     */
    public class ScreenshotInfo {
        @SerializedName("created")
        public DateTime Created;

        @SerializedName("width")
        public int Width;

        @SerializedName("height")
        public int Height;

        @SerializedName("width2")
        public int Width2;

        @SerializedName("height2")
        public int Height2;

        @SerializedName("format")
        public String Format;

        @SerializedName("quality")
        public String Quality;

        @SerializedName("data")
        public ScreenshotData[] Data;
    }

    /**
     * EE compatible screenshot entry
     */
    public class ScreenshotData {
        @SerializedName("displayIdx")
        public int DisplayIdx;

        @SerializedName("originalWidth")
        public int OriginalWidth;

        @SerializedName("originalHeight")
        public int OriginalHeight;

        @SerializedName("big")
        public String Big;

        @SerializedName("small")
        public String Small;

        /**
         * Base64.DEFAULT inserts line breaks into the encoded text.
         */
        public void setBigImage(byte[] data) {
            Big = Base64.encodeToString(data, Base64.DEFAULT);
        }

        public void setSmallImage(byte[] data) {
            Small = Base64.encodeToString(data, Base64.DEFAULT);
        }
    }

    /**
     * Notifies all listeners that they should take a screenshot of their
     * corresponding windows.
     */
    public class ScreenshotRequested extends EventObject {
        ScreenshotRequest request;

        public ScreenshotRequested(Object source, ScreenshotRequest request) {
            super(source);
            this.request = request;
        }

        ScreenshotRequest getRequest() {
            return request;
        }

    }

    /**
     * Notifies all listeners that a screenshot has been captured.
     */
    public class ScreenshotCaptured extends EventObject {

        ScreenshotInfo screenshot;

        public ScreenshotCaptured(Object source, ScreenshotInfo screenshot) {
            super(source);
            this.screenshot = screenshot;
        }

        /**
         * Gets the captured screenshot.
         *
         * @return The screenshot.
         */
        public ScreenshotInfo getScreenshot() {
            return screenshot;
        }
    }

    /**
     * Screenshot creator for EventBus subscribers. This class will handle
     * ScreenshotRequested events.
     */
    public class ScreenshotProvider {

        /**
         * The window to capture.
         */
        Window window;

        /**
         * Creates a new instance of ScreenshotProvider.
         *
         * @param window The source window.
         */
        public ScreenshotProvider(Window window) {
            this.window = window;
        }

        /**
         * Handles an ScreenshotRequested event.
         *
         * @param event The screenshot event.
         */
        @Subscribe
        public void handleScreenshotRequested(final ScreenshotRequested event) {

            captureFromDecorView(event.getRequest());
        }

        /**
         * Captures the decor's window view.
         *
         * @param request The screenshot request details.
         */
        public void captureFromDecorView(final ScreenshotRequest request) {

            View v = window.getDecorView();
            // Capture runs later through post, on the thread that owns the decor view.
            v.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Create the screenshot container
                        ScreenshotInfo screenshot = new ScreenshotInfo();
                        screenshot.Format = request.Format.equalsIgnoreCase("PNG")
                                ? "PNG"
                                : "JPG";
                        // Created is the time the posted capture runs, not the time of the
                        // request.
                        screenshot.Created = DateTime.now();
                        screenshot.Quality = request.Quality;
                        screenshot.Width = request.Width;
                        screenshot.Height = request.Height;
                        screenshot.Width2 = request.Width2;
                        screenshot.Height2 = request.Height2;

                        // capture our main window and add it to the data collection
                        ScreenshotData mainWindow = captureWindow(window, 0, request);
                        screenshot.Data = new ScreenshotData[]{
                                mainWindow
                        };

                        // send this back to the event bus
                        EventBuses.post(new ScreenshotCaptured(ScreenshotProvider.this, screenshot));

                    } catch (OutOfMemoryError e) {
                        Log.logWarning(Log.Facility.kioskAndroid, 0, "Could not create Screenshot: not enough memory");
                        // A null screenshot is still posted so that waiting callbacks complete.
                        EventBuses.post(new ScreenshotCaptured(ScreenshotProvider.this, null));
                    }
                }
            });
        }

        /**
         * Draws the view tree onto the canvas
         *
         * @param canvas The current canvas.
         * @param view          The current view.
         * @param left          The current left, including all padding.
         * @param top           The current top, including all padding
         */
        private void drawViewTree(Canvas canvas, View view, int left, int top) {
            // Video views are painted from a frame extracted from the video file at the current
            // playback position. Other views only pass their accumulated offset to their children.
            if (view instanceof VideoView) {
                drawVideoFrame(canvas, (VideoView) view, left, top);
            } else if (view instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) view;
                for (int i = 0; i < parent.getChildCount(); ++i) {
                    View child = parent.getChildAt(i);
                    // Offsets add up down the tree: a child at 20,30 inside a parent at 0,100 is
                    // drawn at 20,130.
                    drawViewTree(canvas, child, left + child.getLeft(), top + child.getTop());
                }
            }
        }

        /**
         * Draws the current video frame into the canvas.
         *
         * @param canvas   the current canvas
         * @param videoView the current video view
         * @param left     The current left, including all padding.
         * @param top      The current top, including all padding
         */
        private void drawVideoFrame(Canvas canvas, VideoView videoView, int left, int top) {
            // isShown also requires every ancestor to be visible.
            if (videoView.isShown()) {
                Rect videoRect = new Rect(left, top, left + videoView.getMeasuredWidth(), top + videoView.getMeasuredHeight());
                // intersects returns false for a video entirely outside the canvas clip; otherwise
                // the full frame is drawn and the canvas clip crops it.
                if (Rect.intersects(videoRect, canvas.getClipBounds())) {
                    Bitmap videoBitmap = extractVideoFrame(videoView);
                    if (videoBitmap != null) {
                        Rect fromRect = new Rect(0, 0, videoBitmap.getWidth(), videoBitmap.getHeight());
                        canvas.drawBitmap(videoBitmap, fromRect, videoRect, new Paint());
                    }
                }
            }
        }

        /**
         * Extracts the current video stream frame.
         *
         * @param videoView the video view
         * @return the bitmap at the current position
         */
        private Bitmap extractVideoFrame(VideoView videoView) {
            MediaMetadataRetriever receiver = new MediaMetadataRetriever();
            try {
                receiver.setDataSource(videoView.getVideoPath());
                // getCurrentPosition is in milliseconds and getFrameAtTime takes microseconds. The
                // long literal keeps the product from overflowing int, so 90000 ms becomes 90000000.
                // OPTION_CLOSEST picks the nearest frame, not only a key frame.
                return receiver.getFrameAtTime(videoView.getCurrentPosition() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    receiver.release();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Captures the given window.
         *
         * @param src        The window to capture.
         * @param request    The capture request.
         * @param displayIdx The window index.
         * @return The screenshot data.
         */
        private ScreenshotData captureWindow(Window src, int displayIdx, ScreenshotRequest request) {
            View view = src.getDecorView();
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            ScreenshotData data = null;

            // A view that has not been measured has zero size. data then stays null, and the
            // caller stores a null entry.
            if (width > 0 && height > 0) {
                // ARGB_8888 takes four bytes per pixel, about 8.3 MB for 1920x1080, which is why
                // callers catch OutOfMemoryError.
                Bitmap raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(raw);
                view.draw(c);
                // Video frames are drawn after view.draw so they land on top.
                drawViewTree(c, view, 0, 0);

                // we copied everything, now convert and resize all the stuff
                data = buildScreenshotData(displayIdx, request, raw);
            }
            return data;
        }
    }

    /**
     * Interface for onDemand requests
     */
    public interface ScreenshotCallback {
        /**
         * Callback for async screenshots
         * @param screenshot the captured screenshot
         */
        public void onScreenshotCaptured(ScreenshotInfo screenshot);
    }
}
