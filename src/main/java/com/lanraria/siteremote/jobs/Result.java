package com.lanraria.siteremote.jobs;

/**
 * The result of a job. The server receives the number of the result; the numbers follow the
 * order of the constants.
 */
public enum Result
{
	Ok(0),
	IncompleteJobInfo(1),
	CommandFailed(2),
	JobException(3),
	InternalError(4),
	Timeout(5),
	NoLanraRia(6),
	MoveFailed(7),
	CopyFailed(8),
	DeleteFailed(9),
	CreateDirFailed(10),
	OpenFileFailed(11),
	FileExists(12),
	FileNotFound(13),
	CouldNotMoveFile(14),
	InvalidAction(15),
	StartProcessFailed(16),
	InvalidQuery(17);

	private int value;

	Result(int value)
	{
		this.value = value;
	}

	public int toInteger()
	{
		return this.value;
	}
}
