/*
 * Builds a "sendJobResult" command reporting index, progress, result code, error code, state name
 * and error message in that order. hasToBeRemoved stays false until the server completes the
 * command, which tells callers they may drop the job from storage.
 */
package com.lanraria.siteremote.jobs;

import org.json.JSONArray;

public class JobResultCommand extends Command {

	private String jobIdx;
	private int progress;
	private Result result;
	private String errorMessage;
	private int errorCode;
	private ExecutionState state;
	private Boolean hasToBeRemoved = false;

	public JobResultCommand(String jobIdx, int progress, Result result, String errorMessage, int errorCode, ExecutionState state) {
		super("sendJobResult", 1);
		this.jobIdx = jobIdx;
		this.progress = progress;
		this.result = result;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
		this.state = state;
	}

	/**
	 * Copies the job's fields at construction, so later job changes are not sent.
	 */
	public JobResultCommand(Job job) {
		this(job.getJobIdx(), job.getProgress(), job.getResult(), job.getErrorMessage(), job.getErrorCode(), job.getState());
	}

	public boolean hasToBeRemoved() {
		return this.hasToBeRemoved;
	}

	@Override
	public JSONArray getData() {
		// Reset on each serialization so the flag reflects only completion of this send.
		this.hasToBeRemoved = false;

		JSONArray data = new JSONArray();

		data.put(this.jobIdx);
		data.put(this.progress);
		data.put(this.result.toInteger());
		data.put(this.errorCode);
		data.put(this.state.toString());
		data.put(this.errorMessage);

		return data;
	}

	@Override
	public void complete(Object result, Object error)
			throws CommandException {
		super.complete(result, error);
		// Set only after super.complete returns; if that throws, the job is kept.
		this.hasToBeRemoved = true;
	}

}
