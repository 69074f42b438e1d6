/*
 * Keeps a background thread that works through a session with the server over the command
 * connection. Each pass sends statuses, finished job results and a changed geo location, aborts
 * timed-out suspended jobs, then takes the next job and runs it. The next job is a reloaded
 * persistent job, a parked SuspendedJob once the user is idle, or a job fetched from the server.
 * Jobs that need user idle state are parked as SuspendedJob until a UserIdle event restarts the
 * loop. Jobs that need the maintenance screen switch it on, and it is switched off after a pass
 * only if nothing still needs it. When the server has no job, the thread waits for async jobs to
 * finish and then runs another pass.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;
import android.location.Address;

import com.lanraria.events.EventBus;
import com.lanraria.events.SiteRemotePing;
import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.GeoLocationManager;
import com.lanraria.siteremote.ServerLoginManager;
import com.lanraria.siteremote.StatusHandler;
import com.lanraria.siteremote.blackboard.Ref;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class JobLoop implements ISuspendNextJob
{
	private static Logger Log = Logger.getLogger("SiteRemote Client:JobLoop");

	private ICommandConnection commandConnection;
	/**
	 * Holds running, reloaded, parked and finished jobs; a finished job leaves it only after the
	 * server confirms its result.
	 */
	private IJobManager jobStorage;
	private IJobCreator jobCreator;
	private StatusHandler statusHandler;
	private ServerLoginManager serverLoginManager;
	private GeoLocationManager geoLocationManager;
	private Context context;
	private MaintenanceComponent maintenanceComponent;
	private EventBus eventBus;

	public JobLoop(
			Context context,
			ICommandConnection commandConnection,
			IJobManager jobManager,
			IJobCreator jobCreator,
			ServerLoginManager serverLoginManager,
			StatusHandler statusHandler,
			GeoLocationManager geoLocationManager,
			MaintenanceComponent maintenanceComponent,
			EventBus eventBus) {
		this.commandConnection = commandConnection;
		this.jobStorage = jobManager;
		this.jobCreator = jobCreator;
		this.statusHandler = statusHandler;
		this.serverLoginManager = serverLoginManager;
		this.geoLocationManager = geoLocationManager;
		this.context = context;
		this.maintenanceComponent = maintenanceComponent;
		this.eventBus = eventBus;
	}

	/**
	 * Set by Stop to end both Loop and the wait for async jobs; also the monitor that Start and
	 * Stop lock on.
	 */
	private final ManualResetEvent stopEvent = new ManualResetEvent(false);
	/**
	 * Null while no loop thread exists; cleared by Stop or by the thread itself on exit.
	 */
	private Thread thread;

	private Address lastAddress;

	/**
	 * True while this loop has switched the maintenance screen on and not yet off.
	 */
	private boolean isMaintenanceModeOn;
	/**
	 * Set when a maintenance job fails, is aborted or cannot be added, which keeps the screen on
	 * after Loop ends.
	 */
	private boolean isJobRequiredMaintenanceModeFailed;

	/**
	 * Set by Start to wake a thread that is waiting for async jobs, so it ends and a fresh thread
	 * is started.
	 */
	private ManualResetEvent stopSmallLoopForAsyncJobEvent = new ManualResetEvent(false);
	private boolean smallLoopRunning;
	private boolean screensaverRunning = false;
	/**
	 * Epoch zero means no suspension is pending.
	 */
	private DateTime suspendTill = new DateTime(0);

	/**
	 * Only the switch into idle (first UserIdle while screensaverRunning is false) starts the
	 * loop, and only when parked jobs exist; repeated UserIdle events start nothing.
	 */
	@Subscribe
	public void onStatusEvent(SystemEvent status) {
		switch (status.getType()) {
			case UserIdle:
				if (!screensaverRunning) {
					if (areThereSuspendedJobs()) {
						// suspended jobs exist, so just make the loop work
						Start();
					}
				}
				screensaverRunning = true;
				break;

			case UserIdleResumed:
				screensaverRunning = false;
				break;
		}
	}

	private boolean areThereSuspendedJobs() {
		for (Job job : jobStorage.GetJobs(null)) {
			if (job == null) continue;
			if (job instanceof SuspendedJob) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs until Stop is called, the connection closes, a suspension is pending or the server has
	 * no job; the 1 ms wait on stopEvent also paces the passes.
	 */
	public void Loop() throws InterruptedException {
		try {
			// Counts maintenance jobs taken in this call; any count above zero keeps the screen on
			// when Loop ends.
			int jobRequiredMintenanceModeCount = 0;
			// The supported list goes only with the first NextJobCommand; it is nulled after the
			// first server job, so later requests pass null.
			String[] supportedJobs = this.jobCreator.getSupportedJobs();
			while (!stopEvent.waitOneMillis(1) && commandConnection.isOpen()) {

				SendStatuses();

				SendCompletedJobResults();

				SendGeoLocation();

				AbortTimedOutJobs(commandConnection);

				// A job that called suspend() makes Loop leave before fetching more, until
				// suspendTill passes.
				if (nextJobSuspended()) {
					break;
				}

				Log.debug("JobLoop: Send next");
				// A persistent job not yet started after load runs before the server is asked; it
				// is taken out of storage and re-added by TryAddJob below.
				Job job = GetNotStartedPersistentJob();
				NextJobCommand.JobDescription jobDescription = null;
				if (job == null) {
					Ref<Job> refJob = new Ref<Job>();
					Ref<NextJobCommand.JobDescription> refDescription = new Ref<NextJobCommand.JobDescription>();
					if (!GetNextJob(commandConnection, supportedJobs, refJob, refDescription)) break;
					jobDescription = refDescription.get();
					job = refJob.get();

					supportedJobs = null;
					Log.debug(String.format("Job required '%1$s'", jobDescription.Name));
				}

				// Job is null when jobCreator cannot build the named job; that case is answered
				// after this block.
				if (job != null) {
					if (job.IsMaintenanceScreenRequired()){
						jobRequiredMintenanceModeCount += 1;
					}
					job.setConnection(commandConnection);
					Boolean execute = true;
					// When TryAddJob refuses, the job is not run and the code after this block
					// reports instead.
					if (jobStorage != null && job.hasJobIdx()){
						execute = jobStorage.TryAddJob(job);
					}
					if(execute){
						if(job.IsMaintenanceScreenRequired()){
							//maintenance screen was required
							isJobRequiredMaintenanceModeFailed = false;
							if(!isMaintenanceModeOn){
								isMaintenanceModeOn = true;
								showMaintenanceScreen(true);
							}
						}
						LogOutputJobName(job);
						// Passing this lets the job call suspend() to delay the next job.
						job.Run(this);
						if (commandConnection.isOpen()) {
							ExecutionState beforeSendState = job.getState();
							if (job.hasJobIdx()) {
								JobResultCommand jobResultCommand = new JobResultCommand(job);
								commandConnection.sendCommand(jobResultCommand);
								// Without server confirmation the job stays stored and
								// SendCompletedJobResults resends its result on a later pass.
								if (!jobResultCommand.hasToBeRemoved()) {
									continue;
								}
							}
							// Jobs still running keep their storage entry; their result is sent by
							// SendCompletedJobResults once they finish.
							if (beforeSendState != ExecutionState.Completed && beforeSendState != ExecutionState.Aborted) {
								continue;
							}
							CheckIfJobRequiringMaintenanceFailed(job);
							if (jobStorage != null && job.hasJobIdx()){
								jobStorage.TryRemoveJob(job);
							}
						}
						continue;
					}
					// we reach this point if we could not add the job
					Job oldJob = jobStorage.TryGetJob(job.getJobIdx());
					JobResultCommand command;
					if (oldJob != null){
						command = new JobResultCommand(oldJob);
					}else{
						command = new JobResultCommand(job.getJobIdx(), 0, Result.InternalError, "Could not add job to the manager", 1234, ExecutionState.Aborted);
					}
					commandConnection.sendCommand(command);
					isJobRequiredMaintenanceModeFailed = true;
					continue;
				}
				// An unknown job with an index is answered as completed with "unknown command";
				// one without an index is only logged.
				if (jobDescription.JobIdx != null) {
					JobResultCommand command = new JobResultCommand(
							jobDescription.JobIdx,
							0,
							Result.InternalError,
							"unknown command",
							0,
							ExecutionState.Completed);
					commandConnection.sendCommand(command);
					continue;
				}
				Log.debug(String.format("Unknown job required '%s'", jobDescription.Name));
			} // while job loop
			// The screen goes off only if no maintenance job failed, none was taken this call and
			// no stored job needs it.
			if(isMaintenanceModeOn && !isJobRequiredMaintenanceModeFailed && jobRequiredMintenanceModeCount == 0){
				boolean requiredMaintenance = false;
				for (Job j : jobStorage.GetJobs(null)){
					if(j.IsMaintenanceScreenRequired()){
						requiredMaintenance = true;
						break;
					}
				}
				if(!requiredMaintenance){
					isMaintenanceModeOn = false;
					showMaintenanceScreen(false);
				}
			}
		} catch (CommandException ex) {
			Log.debug("JobLoop: Exception during communication: " + ex.getMessage(), ex);
		}
		Log.debug("JobLoop: Exit.");
	}

	// wait for completed async jobs
	public boolean WaitForCompletedAsyncJob() {
		// Read by Start to decide whether it must wake this thread and wait for it.
		smallLoopRunning = true;
		try {
			do {
				if (stopEvent.waitOneMillis(0)
						|| stopSmallLoopForAsyncJobEvent.waitOneMillis(1000)
						|| !commandConnection.isOpen()
						|| !jobStorage.HasJob()) {
					break;
				}
				if (HaveCompletedJob()) { smallLoopRunning = false; return true; }
			} while (true);
		} catch (Exception e) {
		}
		smallLoopRunning = false;
		Log.debug("JobLoop: break waiting for completed job.");
		return false;
	}

	public boolean IsSmallLoopForAsyncJobsRunning() {
		return smallLoopRunning;
	}

	/**
	 * Logs only when the job carries a JobName argument.
	 */
	private void LogOutputJobName(Job job) {
		String jobName = job.getArguments().get("JobName");
		if (jobName != null) {
			String userName = job.getArguments().get("UserName");
			if (userName != null) {
				Log.info(String.format("JobLoop: Job '%s' created by User: '%s' received", jobName, userName));
			} else {
				Log.info(String.format("JobLoop: Job: '%s' received", jobName));
			}
		}
	}

	private void SendStatuses() {
		Log.debug("JobLoop: Send status");
		this.statusHandler.sendStatus();
		Log.debug("JobLoop: Send completed");
	}

	/**
	 * Asks for the mode change and blocks up to 10 s until the listener reports the requested
	 * state; a timeout or an interrupt counts as failure, and the listener is unsubscribed either
	 * way.
	 */
	private boolean showMaintenanceScreen(final boolean show) {
		final MaintenanceManager maintenanceManager = this.maintenanceComponent.getMaintenanceManager();
		final ManualResetEvent onChanged = new ManualResetEvent(false);
		MaintenanceManager.MaintenanceModeChangedSubscription sub = maintenanceManager.changeMode(show, new MaintenanceManager.MaintenanceModeChangedListener() {
			@Override
			public void onChanged(boolean active) {
				if (active == show) {
					onChanged.set();
				}
			}
		});
		boolean success = false;
		try {
			success = onChanged.waitOneMillis(10000);
		} catch (InterruptedException e) {
		}
		sub.unsubscribe();
		Log.info("JobLoop: maintenance screen " + (show ? "ON" : "OFF") + (success ? " with success" : " failed"));
		return success;
	}

	/**
	 * Parked jobs that waited too long for idle are reported as Timeout and Aborted, then removed
	 * from storage.
	 */
	private void AbortTimedOutJobs(ICommandConnection commandConnection)
			throws CommandException {
		for (Job job : jobStorage.GetJobs(null)) {
			if (job instanceof SuspendedJob && ((SuspendedJob) job).isTimedOut()) {
				JobResultCommand cmd = new JobResultCommand(
						job.getJobIdx(),
						0,
						Result.Timeout,
						"The job could not be started. Timeout waiting for idle mode.",
						1234,
						ExecutionState.Aborted);
				Log.info(String.format("Loop: a job '%s' requiring screen saver is timed out and aborted.",
						((SuspendedJob) job).getNameOfJobToSuspend()));
				commandConnection.sendCommand(cmd);
				jobStorage.TryRemoveJob(job);
			}
		}
	}

	/**
	 * Takes the first persistent job not started since load and removes it from storage, so Loop
	 * can add it again through TryAddJob.
	 */
	private Job GetNotStartedPersistentJob() {
		Job job = null;
		for (Job notStarted : jobStorage.GetJobs(null)) {
			if (notStarted == null) continue;
			if (notStarted instanceof PersistentJob && !((PersistentJob) notStarted).isStartedAfterLoad()) {
				job = notStarted;
				jobStorage.TryRemoveJob(job);
				break;
			}
		}
		return job;
	}

	/**
	 * Chooses in order: a not-started persistent job, the first parked job when the user is idle,
	 * or a job from the server; returns false only when the server has none.
	 */
	private boolean GetNextJob(ICommandConnection commandConnection, String[] supportedJobs, Ref<Job> refJob, Ref<NextJobCommand.JobDescription> refJobDescription)
			throws CommandException {
		refJob.set(null);
		refJobDescription.set(null);
		Job job = null;
		for (Job notStarted : jobStorage.GetJobs(null)) {
			if (notStarted == null) continue;
			if (notStarted instanceof PersistentJob && !((PersistentJob) notStarted).isStartedAfterLoad()) {
				job = notStarted;
				jobStorage.TryRemoveJob(job);
				refJob.set(job);
				return true;
			}
		}
		// Resumes the first parked job; its stored real name, arguments and index rebuild the job
		// description.
		if (screensaverRunning) {
			for (Job notStarted : jobStorage.GetJobs(null)) {
				if (notStarted == null) continue;
				if (notStarted instanceof SuspendedJob) {
					job = notStarted;
					jobStorage.TryRemoveJob(job);
					break;
				}
			}
		}

		NextJobCommand.JobDescription jobDescription;
		if (job == null) {
			NextJobCommand nextJobCommand = new NextJobCommand(context, supportedJobs, this.serverLoginManager);
			commandConnection.sendCommand(nextJobCommand);

			jobDescription = nextJobCommand.getJobDescription();
			if (jobDescription == null) {
				Log.debug("Loop: No more jobs, break the loop");
				// A ping event is posted when the server has no more jobs.
				eventBus.post(new SiteRemotePing(this));
				return false;
			}
			Log.debug(String.format("Loop: job required '%s'", jobDescription.Name));
		} else {
			// job != null
			jobDescription = new NextJobCommand.JobDescription();
			jobDescription.Name = ((SuspendedJob) job).getNameOfJobToSuspend();
			jobDescription.Arguments = job.getArguments();
			jobDescription.JobIdx = job.getJobIdx();
			Log.info(String.format("Loop: find a job requiring user Idle state '%s'", jobDescription.Name));
		}

		// Without idle state, a job needing it is parked as a SuspendedJob under the real name and
		// waits in storage for UserIdle; otherwise jobCreator builds the real job, which may be
		// null.
		if (!screensaverRunning && SuspendedJob.IsUserIdleRequired(jobDescription.Arguments)) {
			if (job == null) {
				// job == null => suspend job requiring user Idle state
				job = new SuspendedJob(jobDescription.Name);
				Log.debug(String.format("Loop: suspended a job requiring user Idle state  '%s'", jobDescription.Name));
			}
		} else {
			// screensaverRunning || !SuspendedJob.IsUserIdleRequired(jobDescription.Arguments)
			job = this.jobCreator.create(jobDescription.Name);
		}
		// Copying index and arguments onto a SuspendedJob lets it rebuild the description when it
		// is resumed.
		if (job != null) {
			job.setJobIdx(jobDescription.JobIdx);
			job.setArguments(jobDescription.Arguments);
		}
		refJob.set(job);
		refJobDescription.set(jobDescription);
		return true;
	}

	/**
	 * A thread in the async wait is woken and given up to 15 s to end; a new thread starts only if
	 * the field is then null, so a thread still inside Loop is left to run.
	 */
	public void Start() {
		synchronized (stopEvent) {
			Thread tmpThread = thread;
			if (tmpThread != null && smallLoopRunning) {
				stopSmallLoopForAsyncJobEvent.set();
				if (tmpThread.isAlive()) {
					try {
						tmpThread.join(15000);
					} catch (InterruptedException e) {
					}
				}
			}

			if (thread == null) {
				stopEvent.reset();
				stopSmallLoopForAsyncJobEvent.reset();
				thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							do {
								JobLoop.this.Loop();
								// Ends the thread when storage is empty; otherwise it waits for
								// async jobs and loops while that wait returns true.
								if (!jobStorage.HasJob()) break;
								Log.debug("JobLoop: waiting for completed async job");
							} while (WaitForCompletedAsyncJob());
						} catch (Exception ex) {
							Log.warn("Exited with an exception: " + ex.getMessage(), ex);
						} finally {
							// The check stops an older thread from clearing the field after a
							// newer one has been stored there.
							if (thread == Thread.currentThread()) thread = null;
						}
						Log.debug("JobLoop: leaving thread.");
					}
				}, "JobLoop");
				thread.start();
			}
		}
	}

	/**
	 * Signals stop, waits up to 10 s, interrupts a thread still alive, and drops the reference.
	 */
	public void Stop() {
		synchronized (stopEvent) {
			Thread jobLoopThread = thread;
			if (jobLoopThread != null) {
				try {
					stopEvent.set();
					jobLoopThread.join(10000);
					if (jobLoopThread.isAlive()) {
						jobLoopThread.interrupt();
					}
					thread = null;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void SendGeoLocation()
			throws CommandException {
		if (geoLocationManager != null) {
			// Read last address from geo location manager
			Address address = geoLocationManager.getLastAddressForServer();
			if (address != null) {
				// Sends when the returned Address is not the same object as the one last seen.
				if ((lastAddress == null) || (lastAddress != address)) {
					// send updated address
					GeoLocationCommand command = new GeoLocationCommand(address);
					commandConnection.sendCommand(command);
				}
				lastAddress = address;
			}
		}
	}

	private void SendCompletedJobResults()
			throws CommandException {
		if (jobStorage != null) {
			// Each Completed or Aborted job is reported; it is removed only when the server
			// confirmed the command.
			for (Job finishedJob : jobStorage.GetJobs((String) null)) {
				if (((finishedJob.getState() == ExecutionState.Completed) || (finishedJob.getState() == ExecutionState.Aborted))
						&& commandConnection.isOpen()) {
					CheckIfJobRequiringMaintenanceFailed(finishedJob);
					JobResultCommand jobResultCommand = new JobResultCommand(finishedJob);
					commandConnection.sendCommand(jobResultCommand);

					if (jobResultCommand.hasToBeRemoved()) {
						jobStorage.TryRemoveJob(finishedJob);
					}
				}
			}
		}
	}

	private boolean HaveCompletedJob()
	{
		if (jobStorage != null) {
			for (Job finishedJob : jobStorage.GetJobs((String) null)) {
				if (((finishedJob.getState() == ExecutionState.Completed) || (finishedJob.getState() == ExecutionState.Aborted))
						&& commandConnection.isOpen())
					return true;
			}
		}
		return false;
	}

	/**
	 * Counts as failed when Aborted, or Completed with any result other than Ok.
	 */
	private void CheckIfJobRequiringMaintenanceFailed(Job job) {
		if(job.IsMaintenanceScreenRequired()) {
			if((job.getResult() != Result.Ok && job.getState() == ExecutionState.Completed) || job.getState() == ExecutionState.Aborted){
				isJobRequiredMaintenanceModeFailed = true;
			}
		}
	}

	/**
	 * Example: an interval of 30 s makes each Loop call during the next 30 s exit before fetching
	 * a job.
	 */
	@Override
	public void suspend(Duration suspendInterval) {
		suspendTill = new DateTime(DateTimeZone.UTC).plus(suspendInterval);
	}

	private boolean nextJobSuspended() {
		return new DateTime(DateTimeZone.UTC).getMillis() < suspendTill.getMillis();
	}
}
