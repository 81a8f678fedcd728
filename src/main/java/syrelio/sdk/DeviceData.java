/*
 * Checks whether a device's files are present on external storage and starts a background
 * download, reporting the outcome through a DeviceData_Callback. IsDataAvailable compares each
 * file listed in the device folder's JSON lists with the file on disk, recording mismatches in
 * hsMissingFiles and in the static list flags and counters. StartDownload passes a copy of that
 * set, and whatever the most recent IsDataAvailable call left in those static fields, to a
 * DownloadAsync task. The task's progress, cancellation and result are routed back to the
 * callback.
 */
package syrelio.sdk;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceData {

	private DeviceData_Callback processedCallback;

	private ClientRequest mClientRequest = null;
	private HashSet<String> hsMissingFiles = new HashSet<String>();
	/**
	 * Static, so every DeviceData instance shares these list flags and counters; each
	 * IsDataAvailable call resets them before counting.
	 */
	static boolean FilesList_Json = false;
	static boolean FilesList2_Json = false;
	static int FilesList_Num = 0;
	static int FilesList2_Num = 0;

	/**
	 * DownRegisterKey is cleared on each StartDownload; SyrelioServerTrue, when true, makes
	 * IsDataAvailable skip FilesList2.json.
	 */
	static boolean DownRegisterKey = false;
	static boolean SyrelioServerTrue = false;
	static int applastVercode = 0;

	private int mProgress;

	public DeviceData(ClientRequest mClientRequest) {
		super();
		this.mClientRequest = mClientRequest;
	}

	private void notifyDownloadFinished() {
		processedCallback.OnDownloadFinished();
	}

	private void notifyError(String errorMsg) {
		processedCallback.OnError(errorMsg);
	}

	private void notifyUpdateProgress(String sProgressText, int progress) {
		processedCallback.OnUpdateProgress(sProgressText, progress);
	}

	private DownloadAsync downloadTask;

	/**
	 * The callback is stored before the null check, so a request with no serial number returns
	 * with no task started and no callback fired.
	 */
	public void StartDownload(DeviceData_Callback callBack) {

		DownRegisterKey = false;

		processedCallback = callBack;
		if (mClientRequest == null || mClientRequest.serialNumber == null) {
			return;
		}

		// The task gets a field-by-field copy of the request and a clone of the missing-file set,
		// so later changes to this instance's request fields or set do not reach it.
		ClientRequest mNewClientRequest = ClientRequest.GetNewClientRequest(mClientRequest);

		downloadTask = new DownloadAsync(mNewClientRequest,
				hsMissingFiles.clone(), FilesList_Json, FilesList2_Json,
				FilesList_Num, FilesList2_Num,
				SyreLioAPI.getSyrelioPath() + "/" + mClientRequest.serialNumber + "/"
		) {

			// Set when an error came through progress or when DownloadOK arrives; either way
			// onPostExecute then skips its own disk check.
			boolean ErrorDetected = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(String... values) {
				// Progress values are a tag followed by its data: {"Integer", "40", text} sets
				// mProgress to 40 and forwards the text, while {"String", message} marks an error
				// and forwards the message.
				if (values[0] == "Integer") {
					mProgress = Integer.parseInt(values[1]);
					String sProgressText = values[2];
					notifyUpdateProgress(sProgressText, mProgress);
					super.onProgressUpdate(values);
				} else if (values[0] == "String") {
					ErrorDetected = true;
					notifyError(values[1]);
				}
			}

			@Override
			protected void onPostExecute(String result) {

				// DownloadOK reports finished at once and sets the flag so the check below does
				// not report a second time.
				if (result.equals("DownloadOK")) {
					ErrorDetected = true;
					notifyDownloadFinished();
				}
				// For any other result with no earlier error the disk decides: if
				// IsDataAvailable(0) still finds something missing, the result string itself
				// becomes the error message.
				if (!ErrorDetected) {
					if (!IsDataAvailable(0)) {
						notifyError(result);
					} else {
						notifyDownloadFinished();
					}
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// A cancellation without a result is reported as a pre-download timeout.
				notifyError("DownloadFailedPreDownloadTimeout");
			}

			@Override
			protected void onCancelled(String result) {
				super.onCancelled(result);
			}
		};

		downloadTask.execute();
	}

	/**
	 * Mode 2 returns false with the set empty and the counters zero, without touching the disk.
	 */
	public boolean IsDataAvailable(int mode) {
		boolean bIsDataAviable = true;
		// Previous results are cleared first, so after the call the set and counters describe only
		// this check.
		hsMissingFiles.clear();
		FilesList_Json = false;
		FilesList2_Json = false;
		FilesList_Num = 0;
		FilesList2_Num = 0;
		if (mode == 2) {
			bIsDataAviable = false;
		} else {
			try {
				File fDataJson;
				File fFilesList;

				// A null serial number makes the folder name end in "null"; a null request throws
				// here and the catch returns false.
				String folder = Environment.getExternalStorageDirectory()
						+ "/SyreLio/" + mClientRequest.serialNumber
						+ "/";

				fDataJson = new File(folder, "Data.json");
				fFilesList = new File(folder, "FilesList.json");

				// With neither list present the first check fails, but the FilesList2.json check
				// below can still run.
				if (fDataJson.exists() || fFilesList.exists()) {

					JSONArray serialFiles;

					if (fFilesList.exists()) {
						String JsonData = readFileAsString(fFilesList);

						JSONObject jObj = new JSONObject(JsonData);

						serialFiles = jObj.getJSONArray("files");
					} else {
						String JsonData = readFileAsString(fDataJson);

						JSONObject jObj = new JSONObject(JsonData);

						serialFiles = jObj.getJSONArray("data");

						// When only Data.json exists, FilesList.json itself is recorded as missing
						// and counted, though this alone does not make the result false.
						hsMissingFiles.add("FilesList.json");
						FilesList_Num++;
					}

					for (int i = 0; i < serialFiles.length(); i++) {
						JSONObject serialFile = serialFiles.getJSONObject(i);
						String fileName = serialFile.getString("name");

						int jsonFileSize = serialFile.getInt("length");
						File file = new File(folder, fileName);

						if (!file.exists()) {
							hsMissingFiles.add(fileName);
							bIsDataAviable = false;
							FilesList_Num++;
						} else {
							// A size mismatch counts as missing: an entry with length 2048 and a
							// 2000-byte file on disk is added to the set and raises FilesList_Num
							// by one. A name listed twice is stored once in the set but counted
							// twice.
							if (file.length() != jsonFileSize) {
								hsMissingFiles.add(fileName);

								bIsDataAviable = false;
								FilesList_Num++;
							}
						}
					}
					// Marks that a list was parsed, even when files turned out to be missing.
					FilesList_Json = true;
				} else {
					bIsDataAviable = false;
				}

				// FilesList2.json is checked only while SyrelioServerTrue is false and mode is
				// not 1. If that file is absent, the result is false.
				if (!SyrelioServerTrue && mode != 1) {
					File fFilesList2;

					fFilesList2 = new File(folder, "FilesList2.json");
					if (fFilesList2.exists()) {
						String JsonData = readFileAsString(fFilesList2);

						JSONObject jObj = new JSONObject(JsonData);

						JSONArray serialFiles = jObj.getJSONArray("files");

						for (int i = 0; i < serialFiles.length(); i++) {
							JSONObject serialFile = serialFiles.getJSONObject(i);
							String fileName = serialFile.getString("name");

							// register.key entries in this list are never checked, so they are
							// never reported missing.
							if (!fileName.equals("register.key")) {

								int jsonFileSize = serialFile.getInt("length");
								File file = new File(folder, fileName);

								if (!file.exists()) {
									hsMissingFiles.add(fileName);
									bIsDataAviable = false;
									FilesList2_Num++;
								} else {
									if (file.length() != jsonFileSize) {
										hsMissingFiles.add(fileName);

										bIsDataAviable = false;
										FilesList2_Num++;
									}
								}
							}
						}
						FilesList2_Json = true;
					} else {
						bIsDataAviable = false;
					}
				}

			} catch (Exception e) {
				// Bad JSON, a missing key or a read error ends the check with false, keeping
				// whatever was added to the set and counters before the failure.
				e.printStackTrace();
				bIsDataAviable = false;
			}
		}

		return bIsDataAviable;
	}

	/**
	 * Joins the lines with no separator between them.
	 */
	private String readFileAsString(File fileName) throws java.io.IOException {
		StringBuilder stringBuilder = new StringBuilder();
		String line;
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		while ((line = in.readLine()) != null)
			stringBuilder.append(line);

		in.close();
		return stringBuilder.toString();
	}

	/**
	 * Returns the 16-byte MD5 digest of the file's contents, read in 1024-byte chunks until read
	 * returns -1; an empty file gives the digest of empty input.
	 */
	public byte[] createChecksum(File filename) throws Exception {
		InputStream fis = new FileInputStream(filename);
		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;
		do {
			numRead = fis.read(buffer);
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);
		fis.close();
		return complete.digest();
	}

}
