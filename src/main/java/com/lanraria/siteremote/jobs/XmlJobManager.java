/*
 * Keeps an in-memory list of jobs and mirrors the persistent ones into an XML file at filePath so
 * they can be rebuilt later. The constructor reads that file and recreates each saved job through
 * the IJobCreator, then gives the job its old state and progress. After that, the whole file is
 * rewritten on each add or remove of a PersistentJob, on each state change reported through
 * stateChanged, and on close. Reads and writes lock on the filePath string, and I/O failures are
 * logged rather than thrown.
 */
package com.lanraria.siteremote.jobs;

import android.util.Xml;

import com.lanraria.files.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlJobManager implements IJobManager, IPersistentJobStateChangedListener {
    private static Logger Log = Logger.getLogger("SiteRemote Client:Job");
	/**
	 * The list may hold jobs of any type, searched in insertion order, but only PersistentJob
	 * instances that have an index are written to the file.
	 */
	private List<Job> jobs;
	private String filePath;
	private IJobCreator jobCreator;

	/**
	 * Loading runs here, so jobCreator must already handle every job name found in the file; saved
	 * entries it cannot turn into a PersistentJob are dropped.
	 */
	public XmlJobManager( IJobCreator jobCreator, String filePath ) {
		jobs = new ArrayList<Job>();
		this.filePath = filePath;
		this.jobCreator = jobCreator;
		LoadJobs();
	}

	@Override
	public Job[] GetJobs(String as_JobName) {
		// A null name selects every job; otherwise only exact name matches are copied, in list
		// order, into a new array, so callers cannot change the manager's list through it.
		List<Job> jobs = new ArrayList<Job>();
		for (Job lk_Job : this.jobs) {
			if (as_JobName != null && !as_JobName.equals(lk_Job.getName()) ) {
				continue;
			}
			jobs.add(lk_Job);
		}
		Job[] jobArray = new Job[jobs.size()];
        jobs.toArray(jobArray);
        return jobArray;
	}

	@Override
	public boolean HasJob() {
		return jobs.size() > 0;
	}

	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.jobs.IJobManager#TryAddJob(com.lanraria.siteremote.jobs.Job)
	 */
	@Override
	public Boolean TryAddJob( Job job ) {
		return TryAddJob( job, true );
	}

	/**
	 * With save false, as during loading, the job is only appended: no state listener is attached
	 * and the file is not rewritten. Duplicates are not checked, and the result is always true.
	 */
	private Boolean TryAddJob( Job job, boolean save ) {
	    jobs.add(job);
        // listen to job changes to persist the job state
        if( save && job instanceof PersistentJob ) {
            ((PersistentJob)job).addStateChangedListener(this);
            // Runs after the add so the new job is included in the rewritten file.
            SaveJobs();
        }
        return true;
	}

	@Override
	public Job TryGetJob(String jobIdx) {
		if( jobIdx == null )
			throw new IllegalArgumentException("as_JobIdx, Getting jobs without an idx is not supported.");

		// Only jobs that report an index are compared, and the first match wins; null means no job
		// has that index.
		for (Job lk_Job : jobs) {
			if( lk_Job.hasJobIdx() && jobIdx.equals(lk_Job.getJobIdx()) )
				return lk_Job;
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.jobs.IJobManager#TryRemoveJob(com.lanraria.siteremote.jobs.Job)
	 */
	@Override
	public Boolean TryRemoveJob(Job job) {
		if( job == null )
			throw new IllegalArgumentException("ak_Job");

		// List.remove matches by equals and drops only the first occurrence; the file is rewritten
		// only when a PersistentJob actually left the list.
		Boolean removed = jobs.remove( job );

		// if the job was removed remove the listener as well
		if( removed ) {
		    if( job instanceof PersistentJob ) {
	            ((PersistentJob)job).removeStateChangedListener(this);
	            SaveJobs();
		    }
		}

		return removed;
	}

	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.jobs.IJobManager#TryRemoveJob(java.lang.String)
	 */
	@Override
	public Boolean TryRemoveJob(String jobIdx) {
		if( jobIdx == null )
			throw new IllegalArgumentException("as_JobIdx, Removing jobs without an idx is not supported.");

		for (Job lk_Job : jobs) {
			if( lk_Job.hasJobIdx() && jobIdx.equals(lk_Job.getJobIdx()) ) {
				// The removal inside the for-each is followed at once by a return, so the iterator
				// never advances over the changed list.
				Boolean removed = jobs.remove( lk_Job );
				if( removed && lk_Job instanceof PersistentJob ) {
                    ((PersistentJob)lk_Job).removeStateChangedListener(this);
                    SaveJobs();
				}
				return removed;
			}
		}

		return false;
	}

	/**
	 * Closes each persistent job first and then saves once, so the file holds the states the jobs
	 * report after closing.
	 */
	public void close() {
		for (Job lk_Job : jobs) {
			if( lk_Job instanceof PersistentJob ) {
				((PersistentJob) lk_Job).close();
			}
		}
		SaveJobs();
	}

	private void SaveJobs() {
		// if we don't have a file path we can't save
		if( filePath == null )
			return;

		try {
			// Locking on the filePath string object pairs this write with LoadJobs, which locks on
			// the same instance.
			synchronized( filePath ) {
				XmlSerializer writer = Xml.newSerializer();
				// The false flag truncates the file, so each save replaces the earlier content
				// entirely.
				FileWriter xmlWriter = new FileWriter(filePath, false);

				try {
					writer.setOutput(xmlWriter);
					SaveJobs( writer );
				}
				finally {
					xmlWriter.close();
				}
			}
		} catch( Exception ex ) {
			// A failed save is only logged; the in-memory list is unchanged and the next save
			// writes everything again.
			Log.error("Exception saving jobs: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Writes a ResumableJobs root holding one Job element per persistent job with an index, with
	 * Idx, Name, State and Progress attributes and an Arguments child that holds one Argument
	 * (Name, Value) per map entry. The serializer must already have its output set.
	 */
	public void SaveJobs( XmlSerializer writer ) throws IOException {
		writer.startDocument("UTF-8", true);

		// root element
		writer.startTag("", "ResumableJobs");

		for( Job job : jobs ) {
            PersistentJob lk_PersistentJob = job instanceof PersistentJob ? (PersistentJob)job : null;
            // Jobs without an Idx are skipped, because the loader only recreates entries that
            // carry one.
            if( lk_PersistentJob == null || lk_PersistentJob.getJobIdx() == null )
                continue;

			writer.startTag("", "Job");
				writer.attribute("", "Idx", lk_PersistentJob.getJobIdx());
				writer.attribute("", "Name", lk_PersistentJob.getName());
				// State is written with toString; the loader reads it back with
				// ExecutionState.valueOf and falls back to Paused when that fails.
				writer.attribute("", "State", lk_PersistentJob.getState().toString());
				writer.attribute("", "Progress", Integer.toString(lk_PersistentJob.getProgress()));
				writer.startTag("", "Arguments");
				{
                    Map<String,String> args = lk_PersistentJob.getArguments();
					for (Map.Entry<String, String> lk_ArgumentPair : args.entrySet()) {
						writer.startTag("", "Argument");
						writer.attribute("", "Name", lk_ArgumentPair.getKey());
	            		writer.attribute("", "Value", lk_ArgumentPair.getValue());
						writer.endTag("", "Argument");
					}
				}
				writer.endTag("", "Arguments");
			writer.endTag("", "Job");
		}

		writer.endTag("", "ResumableJobs");
		writer.endDocument();
	}

	/**
	 * A missing file just means there are no saved jobs. Any failure while parsing deletes the
	 * file and keeps whatever jobs were already added before the failure.
	 */
	private void LoadJobs() {
		File lk_JobFile = new File( filePath );
		if( !lk_JobFile.exists() )
			return;
		synchronized( filePath ) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);

				XmlPullParser parser = factory.newPullParser();
				FileReader fileReader = new FileReader(this.filePath);

				try {
					parser.setInput( fileReader );
					LoadJobs(parser);
				}
				finally {
					fileReader.close();
				}
			}
			catch( Exception ex ) {
				try {
					FileUtils.deleteFile(lk_JobFile, true);
                    Log.warn("Could not read jobs. Trying to run with an empty job list. Deleted unreadable job file (" + filePath + "). Exception reading jobs: " + ex.getMessage(), ex);
				}
				catch( Exception e ) {
					Log.error("Could neither read jobs nor delete the job file. Trying to run with an empty job list. Exception reading jobs: " + ex.getMessage() + "\nException deleting the file (" + filePath + "): " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Expects the first event after the document start to be the ResumableJobs start tag, then
	 * walks the whole document for Job start tags. A job is recreated only when it has Idx and
	 * Name attributes and an Arguments child, even an empty one. A missing or unknown State
	 * becomes Paused and a missing Progress becomes 0, while a non-numeric Progress throws
	 * NumberFormatException and aborts the load.
	 */
	private void LoadJobs( XmlPullParser reader ) throws IOException, XmlPullParserException {
		// move to the next tag, data or end of document
		reader.next();

		// if we don't have a start tag followed by our tag fail
        if (reader.getEventType() != XmlPullParser.START_TAG || !reader.getName().equals("ResumableJobs")) {
			throw new IOException("Could not load job information, invalid format!");
		}


		while( reader.getEventType() != XmlPullParser.END_DOCUMENT ) {

			if( reader.getEventType() == XmlPullParser.START_TAG && reader.getName().equals("Job") ) {

				String ls_JobIdx = null;
				String ls_JobName = null;
				String ls_JobState = null;
				int li_Progess = 0;

				Hashtable<String,String> lka_Arguments = null;

				for( int i = 0; i < reader.getAttributeCount(); i++ ) {
					String ls_AttributeName = reader.getAttributeName(i);

					if( ls_AttributeName.equals("Idx") ) {
						ls_JobIdx = reader.getAttributeValue(i);
					}
					else if( ls_AttributeName.equals("Name") ) {
						ls_JobName = reader.getAttributeValue(i);
					}
					else if( ls_AttributeName.equals("State") ) {
						ls_JobState = reader.getAttributeValue(i);
					}
					else if( ls_AttributeName.equals("Progress") ) {
                        li_Progess = Integer.parseInt(reader.getAttributeValue(i));
					}
				}

				// individual job elements
				// Go throw and read them and foreward to the end of this job tag
				while( reader.getEventType() != XmlPullParser.END_TAG && reader.getEventType() != XmlPullParser.END_DOCUMENT ) {
					reader.next();
					if( reader.getEventType() == XmlPullParser.START_TAG) {
						if( reader.getName().equals("Arguments") ) {
                            lka_Arguments = new Hashtable<String,String>();

							// individual argument elements
							// Go throw and read them and foreward to the end of this argument tag
							reader.next();
							while( reader.getEventType() != XmlPullParser.END_TAG && reader.getEventType() != XmlPullParser.END_DOCUMENT ) {
								if( reader.getEventType() == XmlPullParser.START_TAG && reader.getName().equals("Argument") ) {

									String ls_ArgumentName = null;
									String ls_ArgumentValue = null;

									for( int i = 0; i < reader.getAttributeCount(); i++ ) {
										String ls_AttributeName = reader.getAttributeName(i);

										if( ls_AttributeName.equals("Name") ) {
											ls_ArgumentName = reader.getAttributeValue(i);
										}
										else if( ls_AttributeName.equals("Value") ) {
											ls_ArgumentValue = reader.getAttributeValue(i);
										}
									}

									// Arguments lacking a Name or a Value are dropped; a repeated
									// Name keeps the last value.
									if( ls_ArgumentName != null && ls_ArgumentValue != null ) {
										lka_Arguments.put(ls_ArgumentName, ls_ArgumentValue);
									}

									// Leaves the parser on the next sibling start tag or on the
									// Arguments end tag, which the loop condition then sees.
									GoToNextSibling( reader );
								}
								else if( reader.getEventType() == XmlPullParser.START_TAG ) {
									// Unknown children of Arguments are skipped together with
									// their content.
									GoToNextSibling( reader );
								}
								else {
									reader.next();
								}
							}
						}
					}
				}

				if( ls_JobIdx != null && ls_JobName != null && lka_Arguments != null ) {
					ExecutionState le_OldJobState = ExecutionState.Paused;
					if( ls_JobState != null ) {
						try {
							le_OldJobState = ExecutionState.valueOf(ls_JobState);
						}
						catch( Exception ex ) {
						}
					}
					PersistentJob lk_NewJob = CreateJob( ls_JobIdx, ls_JobName, lka_Arguments );
					if( lk_NewJob != null )	{
                        // Added with save false before afterLoad, so loading by itself writes
                        // nothing back to the file.
                        TryAddJob(lk_NewJob, false);
                        lk_NewJob.afterLoad(le_OldJobState, li_Progess);
					}
				}


				// we may be at the end or another job node, move have to advance to the next tag to continue.
				reader.next();
			}
			else {
				reader.next();
			}
		}
	}

	/**
	 * Called on a start tag, it consumes that element and any nested ones, then skips text until
	 * the next start tag, end tag or document end. For an empty Argument element followed by
	 * whitespace and another Argument, it moves from the first start tag through its end tag and
	 * the whitespace to the second start tag.
	 */
	private void GoToNextSibling( XmlPullParser reader ) throws XmlPullParserException, IOException {
		// advance to the end tag of the current element, skipping nested elements
		while( reader.getEventType() != XmlPullParser.END_TAG && reader.getEventType() != XmlPullParser.END_DOCUMENT ) {
			reader.next();

			// if our next element is an element scan forward to the next sibling.
			while( reader.getEventType() == XmlPullParser.START_TAG ) {
				GoToNextSibling(reader);
			}
		}

		// if we stopped at an end ending tag move once more
		if( reader.getEventType() == XmlPullParser.END_TAG ) {
			reader.next();
		}

		// if we do not have a proper elemnent tag advance to
		// the next element or the end of the document
		while( reader.getEventType() != XmlPullParser.START_TAG &&
				   reader.getEventType() != XmlPullParser.END_TAG &&
				   reader.getEventType() != XmlPullParser.END_DOCUMENT ) {
			reader.next();
		}
	}

	/**
	 * Returns null when the creator yields no job or one that is not a PersistentJob, so such
	 * saved entries are dropped.
	 */
	private PersistentJob CreateJob( String jobIdx, String jobName, Map<String,String> arguments ) {
		Job job = jobCreator.create( jobName );
        PersistentJob lk_NewJob = job != null && job instanceof PersistentJob ? (PersistentJob)job : null;

		if( lk_NewJob != null) {
			// set the jobIdx and set the arguments
		    lk_NewJob.setJobIdx( jobIdx );
			lk_NewJob.setArguments( arguments );
		}

		return lk_NewJob;
	}

	@Override
	public void stateChanged() {
		SaveJobs();
	}
}
