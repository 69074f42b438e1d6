/*
 * Event object that carries the downloader raising it, its torrent task and its DownloadState.
 */
package com.lanraria.siteremote.filesync;

import java.util.EventObject;

public class StateChangedEvent extends EventObject
{

	private static final long serialVersionUID = 1L;

	private IDownloader source;
	private TorrentTask task;
	private DownloadState state;

    public StateChangedEvent (IDownloader source, TorrentTask task, DownloadState state) {
        // EventObject keeps the same downloader as its source. The separate field returns it as an
        // IDownloader without a cast.
        super (source);
        this.source = source;
        this.task = task;
        this.state = state;
    }
    
    public IDownloader getDownloader() {
        return source;
    }
    
    public TorrentTask getTask(){
    	return task;
    }
    
    public DownloadState getState(){
    	return state;
    }
}
