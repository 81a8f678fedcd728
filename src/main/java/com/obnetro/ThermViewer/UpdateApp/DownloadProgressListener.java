/*
 * Callback reporting a download's status code together with an error code.
 */
package com.obnetro.ThermViewer.UpdateApp;

public interface DownloadProgressListener {
	void onDownloadSize(int downloadStatue, int errCode);
}
