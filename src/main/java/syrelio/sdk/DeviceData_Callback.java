package syrelio.sdk;

/**
 * Receives the outcome of DeviceData.StartDownload: progress while files arrive, then either
 * OnDownloadFinished or OnError with the result string.
 */
public interface DeviceData_Callback {
	void OnDownloadFinished();

	void OnUpdateProgress(String sProgressText, int value);

	void OnError(String errorMsg);
}
