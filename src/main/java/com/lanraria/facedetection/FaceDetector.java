package com.lanraria.facedetection;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.google.inject.Inject;
import com.lanraria.activitytracker.ActivityDeactivator;
import com.lanraria.activitytracker.ActivityListener;
import com.lanraria.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts a face in front of the device's front camera as user activity, and no face as idle.
 * Available only where a front camera detects faces.
 */
@SuppressWarnings("deprecation")
public class FaceDetector implements ActivityDeactivator, Camera.FaceDetectionListener {
	private final List<ActivityListener> trackers = new ArrayList<ActivityListener>();
	private Camera camera;
	private boolean faceSeen;

	@Inject
	public FaceDetector(Context context) {
	}

	private static int findFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				return i;
		}
		return -1;
	}

	@Override
	public boolean isAvailable() {
		int id = findFrontCamera();
		if (id < 0)
			return false;
		try {
			Camera probe = Camera.open(id);
			try {
				return probe.getParameters().getMaxNumDetectedFaces() > 0;
			} finally {
				probe.release();
			}
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public void addTracker(ActivityListener tracker) {
		synchronized (trackers) {
			if (trackers.add(tracker) && trackers.size() == 1)
				start();
		}
	}

	@Override
	public void removeTracker(ActivityListener tracker) {
		synchronized (trackers) {
			if (trackers.remove(tracker) && trackers.isEmpty())
				stop();
		}
	}

	private void start() {
		try {
			camera = Camera.open(findFrontCamera());
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.setFaceDetectionListener(this);
			camera.startPreview();
			camera.startFaceDetection();
		} catch (IOException | RuntimeException e) {
			Log.logWarningWithThrowable(Log.Facility.kioskAndroid, 0, "Face detection could not start.", e);
			stop();
		}
	}

	private void stop() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Reports only changes: a face appearing is activity, the last face leaving is idle.
	 */
	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera) {
		boolean face = faces != null && faces.length > 0;
		if (face == faceSeen)
			return;
		faceSeen = face;
		synchronized (trackers) {
			for (ActivityListener tracker : trackers) {
				if (face)
					tracker.handleUserActivity();
				else
					tracker.handleUserIdle();
			}
		}
	}

	@Override
	public void dispose() {
		synchronized (trackers) {
			trackers.clear();
			stop();
		}
	}
}
