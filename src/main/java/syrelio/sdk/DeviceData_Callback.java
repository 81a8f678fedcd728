package syrelio.sdk;

/**
 * Receives the outcome of DeviceData.StartDownload: progress while files arrive, then the result.
 * A good download ends in OnDownloadFinished; other results end in either OnDownloadFinished (the
 * files on the phone are complete after all) or OnError with the result string.
 */
public interface DeviceData_Callback {
	void OnDownloadFinished();

	void OnUpdateProgress(String sProgressText, int value);

	void OnError(String errorMsg);
}
