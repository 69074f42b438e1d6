/*
 * Callbacks that HttpTaskDownloader uses: a hook that runs before the download with the stop
 * event, reports of state changes and of the final outcome, and supply of the HTTP credentials.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.blackboard.Ref;

interface ITaskDownloaderResponsibility {

    void BeforeDownload(ITaskDownloader taskDownloader, ManualResetEvent stopEvent) throws OperationAbortedException, Exception;

    void OnSuccess(ITaskDownloader taskDownloader);

    void OnFailed(ITaskDownloader taskDownloader, Exception ex);

    void OnAborted(ITaskDownloader taskDownloader);

    void OnStateChanged(ITaskDownloader taskDownloader);

    void GetCredential(Ref<String> userName, Ref<String> password);
}
