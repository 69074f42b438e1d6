package com.lanraria.objectmodel;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric has no print system; this plays the device's print spooler: each job printed is
 * queued under its name and listed until the test ends.
 */
@Implements(PrintManager.class)
public class PrintSpooler {
	static final List<PrintJob> jobs = new ArrayList<PrintJob>();

	@RealObject
	PrintManager printManager;

	@Implementation
	protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
		PrintJobInfo info = ReflectionHelpers.callConstructor(PrintJobInfo.class);
		info.setId(new PrintJobId());
		info.setLabel(printJobName);
		info.setState(PrintJobInfo.STATE_QUEUED);
		info.setCopies(1);
		info.setAttributes(attributes);
		info.setCreationTime(System.currentTimeMillis());
		PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, info),
				ClassParameter.from(PrintManager.class, printManager));
		jobs.add(job);
		return job;
	}

	@Implementation
	protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
		for (PrintJob job : jobs)
			if (job.getId().equals(printJobId))
				return ReflectionHelpers.getField(job, "mCachedInfo");
		return null;
	}

	@Implementation
	protected List<PrintJob> getPrintJobs() {
		return new ArrayList<PrintJob>(jobs);
	}
}
