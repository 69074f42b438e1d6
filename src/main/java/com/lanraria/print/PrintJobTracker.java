/*
 * Starts WebView print jobs through the system PrintManager and gives each job a small integer
 * number that callers use instead of the platform PrintJobId. Two maps, one keyed by number and
 * one by PrintJobId, hold the same handles and are changed only while holding lock. register adds
 * to both maps. refreshJobs adds jobs the PrintManager lists but the maps lack, and drops jobs it
 * no longer lists. Each handle wraps the live PrintJob, and getInfo copies the job's current
 * PrintJobInfo into plain value objects that do not expose android.print types.
 */
package com.lanraria.print;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.print.PrinterId;
import android.webkit.WebView;

import com.lanraria.config.Settings2;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.DeviceAdmin;
import com.lanraria.core.PackageInfoProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(19)
public class PrintJobTracker implements PrintService {

	/**
	 * Guards both maps and nextJobNumber. PrintJobHandleImpl's constructor also takes it, which
	 * works inside register because Java monitors are reentrant.
	 */
	private Object lock = new Object();

	ActivityProvider activityProvider;

	PackageManager packageManager;

	/**
	 * Increases by one for each handle and is never reset, so the first job is 0 and a number
	 * dropped by refreshJobs is not given out again.
	 */
	private int nextJobNumber = 0;

	/**
	 * Must stay in step with handlesByJobId: every handle is in both maps or in neither.
	 */
	HashMap<Integer, PrintJobHandleImpl> handlesByNumber = new HashMap<Integer, PrintJobHandleImpl>();

	HashMap<PrintJobId, PrintJobHandleImpl> handlesByJobId = new HashMap<PrintJobId, PrintJobHandleImpl>();

	public PrintJobTracker(ActivityProvider activityProvider, PackageInfoProvider packageManagerProvider) {
		this.activityProvider = activityProvider;
		// The PackageManager is used only to load localized media size labels.
		this.packageManager = packageManagerProvider.getPackageManager2();
	}

	/**
	 * Example: maps holding jobs 0 and 1, while the manager lists job 1 and a new job, keep 1,
	 * register the new job as 2, and remove 0 from both maps.
	 */
	private void refreshJobs() {
		synchronized(lock) {
			PrintManager printManager = (PrintManager) activityProvider.getActivity()
					.getSystemService(Context.PRINT_SERVICE);
			List<PrintJob> jobs = printManager.getPrintJobs();
			Set<PrintJobId> activeJobIds = new HashSet<PrintJobId>();
			for(PrintJob job: jobs) {
				PrintJobId jobId = job.getId();
				activeJobIds.add(jobId);
				if(!handlesByJobId.containsKey(jobId)) {
					register(job);
				}
			}
			// Removes through the iterator so the map is not changed behind the loop, and removes
			// the same handle's number from the other map to keep both in step.
			Iterator<Map.Entry<PrintJobId, PrintJobHandleImpl>> iterator = handlesByJobId.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<PrintJobId, PrintJobHandleImpl> entry = iterator.next();
				if(!activeJobIds.contains(entry.getKey())) {
					iterator.remove();
					handlesByNumber.remove(entry.getValue().getJobNumber());
				}
			}
		}
	}

	/**
	 * Prints only when the app is device owner or an active device admin and otherwise throws
	 * UnsupportedOperationException. The job starts with default attributes. If a refreshJobs call
	 * in between already tracked the job, its existing number is returned instead of registering
	 * it twice.
	 */
	@Override
	public int print(WebView window, String jobName) {
		DeviceAdmin administrator = new DeviceAdmin(window.getContext());
		if (administrator.isDeviceOwner() || administrator.isAdminActive()) {
			PrintDocumentAdapter adapter = window.createPrintDocumentAdapter();
			PrintAttributes attributes = new PrintAttributes.Builder()
					.build();
			PrintManager printManager = (PrintManager) activityProvider.getActivity().getSystemService(
					Context.PRINT_SERVICE);
			PrintJob job = printManager.print(jobName, adapter, attributes);
			synchronized (this.lock) {
				PrintJobHandleImpl existing = handlesByJobId.get(job.getId());
				if (existing != null) {
					return existing.getJobNumber();
				}
				return this.register(job);
			}
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Callers must hold lock. It does not check for duplicates, so print and refreshJobs look the
	 * job up first.
	 */
	private int register(PrintJob job) {
		PrintJobHandleImpl wrapper = new PrintJobHandleImpl(job);
		handlesByJobId.put(job.getId(), wrapper);
		handlesByNumber.put(wrapper.getJobNumber(), wrapper);
		return wrapper.getJobNumber();
	}

	/**
	 * Takes the tracker's number, not a PrintJobId. It returns null for unknown or already-dropped
	 * numbers and, unlike getJobIds, does not refresh first.
	 */
	@Override
	public PrintJobHandle getHandle(int jobId) {
		synchronized (lock) {
			return handlesByNumber.get(jobId);
		}
	}

	/**
	 * Refreshes first, so numbers of jobs the manager no longer lists are gone and new jobs have
	 * numbers.
	 */
	@Override
	public Set<Integer> getJobIds() {
		refreshJobs();
		// This is a copy of the map's keys, so it does not change with later refreshes.
		synchronized (lock) {
			return new HashSet<Integer>(handlesByNumber.keySet());
		}
	}

	/**
	 * Value copy of a platform PageRange.
	 */
	private class PageRangeImpl implements PageRange2 {

		private int start;

		private int end;

		public PageRangeImpl(PageRange range) {
			this.start = range.getStart();
			this.end = range.getEnd();
		}

		@Override
		public int getStart() {
			return start;
		}

		@Override
		public int getEnd() {
			return end;
		}
	}

	private class MediaSizeImpl implements MediaSize {

		private String id;

		private String label;

		private int widthMils;

		private int heightMils;

		/**
		 * MediaSize.getLabel needs a PackageManager to resolve the localized label.
		 */
		public MediaSizeImpl(android.print.PrintAttributes.MediaSize mediaSize) {
			this.id = mediaSize.getId();
			this.label = mediaSize.getLabel(packageManager);
			this.widthMils = mediaSize.getWidthMils();
			this.heightMils = mediaSize.getHeightMils();
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public int getWidthMils() {
			return widthMils;
		}

		@Override
		public int getHeightMils() {
			return heightMils;
		}
	}

	private class MarginsImpl implements Margins {

		private int left;

		private int top;

		private int right;

		private int bottom;

		/**
		 * Copies each margin in mils unchanged.
		 */
		public MarginsImpl(android.print.PrintAttributes.Margins margins) {
			this.left = margins.getLeftMils();
			this.top = margins.getTopMils();
			this.right = margins.getRightMils();
			this.bottom = margins.getBottomMils();
		}

		@Override
		public int getLeftMils() {
			return left;
		}

		@Override
		public int getTopMils() {
			return top;
		}

		@Override
		public int getRightMils() {
			return right;
		}

		@Override
		public int getBottomMils() {
			return bottom;
		}
	}

	private class ResolutionImpl implements Resolution {

		private String id;

		private String label;

		private int horizontalDpi;

		private int verticalDpi;

		public ResolutionImpl(android.print.PrintAttributes.Resolution resolution) {
			this.id = resolution.getId();
			this.label = resolution.getLabel();
			this.horizontalDpi = resolution.getHorizontalDpi();
			this.verticalDpi = resolution.getVerticalDpi();
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public int getHorizontalDpi() {
			return horizontalDpi;
		}

		@Override
		public int getVerticalDpi() {
			return verticalDpi;
		}

	}

	/**
	 * Media size, margins and resolution stay null when the platform attributes lack them, so
	 * their getters can return null.
	 */
	private class PrintAttributesImpl implements PrintAttributesInfo {

		private int colorMode;

		private MediaSizeImpl mediaSize;

		private MarginsImpl margins;

		private ResolutionImpl resolution;

		public PrintAttributesImpl(android.print.PrintAttributes attributes) {
			this.colorMode = attributes.getColorMode();
			android.print.PrintAttributes.MediaSize mediaSize = attributes.getMediaSize();
			if(mediaSize != null) {
				this.mediaSize = new MediaSizeImpl(mediaSize);
			}
			// PrintAttributes exposes margins only as minimum margins, so those values fill
			// getMargins.
			android.print.PrintAttributes.Margins margins = attributes.getMinMargins();
			if(margins != null) {
				this.margins = new MarginsImpl(margins);
			}
			android.print.PrintAttributes.Resolution resolution = attributes.getResolution();
			if(resolution != null) {
				this.resolution = new ResolutionImpl(attributes.getResolution());
			}
		}

		@Override
		public int getColorMode() {
			return colorMode;
		}

		@Override
		public MediaSize getMediaSize() {
			return mediaSizeValue();
		}

		@Override
		public Margins getMargins() {
			return marginsValue();
		}

		@Override
		public Resolution getResolution() {
			return resolutionValue();
		}

		public MediaSizeImpl mediaSizeValue() {
			return this.mediaSize;
		}


		public MarginsImpl marginsValue() {
			return this.margins;
		}

		public ResolutionImpl resolutionValue() {
			return this.resolution;
		}

	}

	private class PrintJobInfoImpl implements PrintJobInfo2 {

		private String printerId;

		private int copies;

		private long creationTime;

		private String label;

		private List<PageRange2> pages;

		private int state;

		private PrintAttributesImpl attributes;

		/**
		 * printerId and pages stay null when the job info has none; the printer is reduced to its
		 * local id string.
		 */
		public PrintJobInfoImpl(PrintJobInfo jobInfo) {
			PrinterId printerId = jobInfo.getPrinterId();
			if(printerId != null) {
				this.printerId = printerId.getLocalId();
			}
			this.copies = jobInfo.getCopies();
			this.creationTime = jobInfo.getCreationTime();
			this.label = jobInfo.getLabel();
			PageRange[] pages = jobInfo.getPages();
			if(pages != null) {
				List<PageRange> jobPages = Arrays.asList(pages);
				this.pages = new ArrayList<PageRange2>(jobPages.size());
				for(PageRange page: jobPages) {
					this.pages.add(new PageRangeImpl(page));
				}
			}
			this.state = jobInfo.getState();
			this.attributes = new PrintAttributesImpl(jobInfo.getAttributes());
		}

		@Override
		public int getCopies() {
			return copies;
		}

		@Override
		public long getCreationTime() {
			return creationTime;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public List<PageRange2> getPages() {
			return pages;
		}

		@Override
		public int getState() {
			return state;
		}

		@Override
		public String getPrinterId() {
			return printerId;
		}

		@Override
		public PrintAttributesInfo getAttributes() {
			return getAttributesValue();
		}

		public PrintAttributesImpl getAttributesValue() {
			return this.attributes;
		}
	}

	/**
	 * Takes its number from nextJobNumber when constructed. equals and hashCode follow the wrapped
	 * PrintJob, not the number, so two wrappers of one job compare equal even with different
	 * numbers.
	 */
	private class PrintJobHandleImpl implements PrintJobHandle {

		PrintJob printJob;

		int jobNumber;

		public PrintJobHandleImpl(PrintJob printJob) {
			this.printJob = printJob;
			synchronized (lock) {
				this.jobNumber = nextJobNumber++;
			}
		}

		public int getJobNumber() {
			return jobNumber;
		}

		@Override
		public PrintJobInfo2 getInfo() {
			return getJobInfo();
		}

		/**
		 * Builds a new snapshot from the job's current info on every call, so repeated calls can
		 * differ as the job progresses.
		 */
		public PrintJobInfoImpl getJobInfo() {
			return new PrintJobInfoImpl(printJob.getInfo());
		}

		/**
		 * Acts on the live platform job; the handle stays in both maps until refreshJobs no longer
		 * sees the job.
		 */
		@Override
		public void cancel() {
			printJob.cancel();
		}

		@Override
		public void restart() {
			printJob.restart();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof PrintJobHandleImpl) {
				return printJob.equals(((PrintJobHandleImpl) obj).printJob);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return printJob.hashCode();
		}
	}
}
