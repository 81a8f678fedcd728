package syrelio.sdk;

/**
 * Receives the outcome of DeviceData.StartDownload: progress while files arrive, then the result.
 * A good download is reported as OnError("DownloadOK") followed by OnDownloadFinished, and Welcome
 * relies on that; other results end in either OnDownloadFinished or OnError with the result string.
 */
public interface DeviceData_Callback {
	void OnDownloadFinished();

	void OnUpdateProgress(String sProgressText, int value);

	void OnError(String errorMsg);
}
