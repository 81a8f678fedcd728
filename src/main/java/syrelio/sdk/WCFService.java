/*
 * Client for a JSON-over-POST mobile service: each public call sets shared connection state, posts
 * a body built from the ClientRequest, reads the whole reply and maps its JSON into
 * ServiceResponse, NewAppInfo, DeviceData or files on disk. Call order matters because
 * GetServerAddress picks the server address, URL suffix and content type that the session,
 * message, file-list and file calls reuse without setting them. GetNewApp, GetRegisterKey and
 * BuyRegisterKey switch back to ThermviewerServer and leave it that way. A session cookie taken
 * from Set-Cookie is kept in sessionId and sent with every later request. GetFilesList sizes a
 * download batch that the following GetFile calls report progress against.
 */
package syrelio.sdk;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCFService {
	
	/**
	 * Static and public, so a 302 redirect handled by any instance rewrites this base address for
	 * every instance.
	 */
	public static String ThermviewerServer = "https://viewer-service.example/mobileservice/";

	private String UrlEndChar = "/";

	/**
	 * Set only from the directory reply in GetServerAddress, which returns it as its result.
	 */
	private boolean SyrelioServerTrue = false;

	private String SyrelioServer = "https://api.camera-service.example/mobileservice.svc/";

	/**
	 * Base of every request URL; the method name and UrlEndChar are appended to it in
	 * GetConnection.
	 */
	private String ServerAddress = ThermviewerServer;

	/**
	 * Connect timeout used when no encdata payload is set; payload calls get 30000 ms instead.
	 */
	private int iPre_Download_Timeout_Ms = 10000;
	
	/**
	 * Must be set before any request, since GetConnection reads its fields for the body.
	 */
	ClientRequest clientRequest;	
	
	public void setClientRequest(ClientRequest clientRequest)
	{
		  this.clientRequest = clientRequest;
	}

	/**
	 * Batch totals written by CalculateSerialFilesSize and used as the denominator and count in
	 * GetFile progress.
	 */
	long total_size = 0;
	/**
	 * Static, so bytes downloaded are summed across instances until GetFilesList resets the
	 * counter.
	 */
	static long total_size_downloaded = 0;
	int total_files = 0;

	/**
	 * Highest percentage reported so far; progress is only reported when it rises.
	 */
	float prog = 0;

	/**
	 * One-based index of the file being downloaded, shown as the numerator of "(n/total)".
	 */
	int iDownloadFilesProress = 1;

	/**
	 * Filled field by field by GetNewApp from the reply's data object.
	 */
	public NewAppInfo NewAppInfo = new NewAppInfo();

	/**
	 * Stays set after GetNewApp or BuyRegisterKey, so later requests keep sending it until
	 * GetServerAddress clears it.
	 */
	private String app_language = null;

	/**
	 * Holds only the name=value part of the last Set-Cookie header and is sent back as the Cookie
	 * header.
	 */
	private String sessionId = null;

	private int ContentType = 0; // 0: JSON; 1: Form Url Encoded
	
	/**
	 * When set, replaces clientRequest.data in the body and lengthens the connect timeout.
	 */
	private String encdata = null;
	
	/**
	 * Builds and sends a request to ServerAddress + Method + UrlEndChar, e.g. base ".../" +
	 * "GetFile" + "/" gives ".../GetFile/". The body is always JSON, whatever Content-Type header
	 * is chosen. The body is written here, and the callers read the response code afterwards. Any
	 * exception is printed and swallowed, so the caller gets whatever connection was opened, or
	 * null if opening failed.
	 */
	@SuppressWarnings("deprecation")
	private HttpURLConnection GetConnection(String Method) {
		HttpURLConnection Connection = null;
		try {
			URL url = new URL(ServerAddress + Method + UrlEndChar);

			Connection = (HttpURLConnection) url.openConnection();

			Connection.setConnectTimeout(encdata != null ? 30000 : iPre_Download_Timeout_Ms);
			Connection.setDoInput(true);
			Connection.setDoOutput(true);

			Connection.setRequestMethod("POST");
			Connection.setRequestProperty("Accept", "application/json");
			Connection.setRequestProperty("Content-Type", ContentType == 0 ? "application/json" : "application/x-www-form-urlencoded");
			
			// Omitted when no session exists yet, e.g. right after SessionStart clears sessionId.
			if (sessionId != null) {
				Connection.setRequestProperty("Cookie", sessionId);
			}
			Connection.setRequestProperty("User-Agent", "ThermViewer-HttpClient 2.0");
			JSONObject json = new JSONObject();
			// Every ClientRequest field is copied, so clientRequest must be non-null even for
			// payload calls.
			json.put("data", encdata != null ? encdata : clientRequest.data);
			json.put("sessionID", clientRequest.sessionID);																			// Session ID
			json.put("clientIP", clientRequest.clientIP);
			json.put("serialNumber", clientRequest.serialNumber);									
			json.put("androidVersion", clientRequest.androidVersion);
			json.put("appVersion", clientRequest.appVersion);				// set app version 
			json.put("appVercode", clientRequest.appVercode);
			json.put("targetSdkVersion", clientRequest.targetSdkVersion);

			json.put("calibType", clientRequest.calibType);
			json.put("fWVersion", clientRequest.fWVersion);
			json.put("hWVersion", clientRequest.hWVersion);
			json.put("phoneIMEI", clientRequest.phoneIMEI);
			json.put("phoneHWVersion", clientRequest.phoneHWVersion);

			if (app_language != null) {
				json.put("language", app_language);
			}
			// Writing and closing the stream sends the request; the caller's later getResponseCode
			// reads the reply.
			OutputStream os = Connection.getOutputStream();
			os.write(json.toString().getBytes("UTF-8"));
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Connection;
	}

	// Asks the directory service which server the app should talk to
	public boolean GetServerAddress() throws JSONException, IOException {
		// Starts true, so a 200 reply that carries hasError still returns true, and any status
		// other than 200 or 302 also returns true.
		boolean SessionStartResult = true;
		ServerAddress = ThermviewerServer;

		// This directory call uses a form Content-Type, no trailing slash and no language field.
		ContentType = 1;
		encdata = null;
		UrlEndChar = "";
		app_language = null;
		HttpURLConnection Connection = GetConnection("ServerAddress/");
		ServiceResponse serviceResponse = new ServiceResponse();
		serviceResponse.sessionID = "";
		// The defaults are reset before the reply is read, so the second server and JSON content
		// type stay in effect unless a 200 reply overrides them.
		ServerAddress = SyrelioServer;
		SyrelioServerTrue = false;
		ContentType = 0;
		int responseCode = Connection.getResponseCode();
		if (responseCode == 200) {
			InputStream responseStream = Connection.getInputStream();
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int content = 0;
			while ((content = responseStream.read(buffer)) != -1) {
				ba.write(buffer, 0, content);
			}
			ba.flush();
			responseStream.close();
			Connection.disconnect();

			String JsonData = ba.toString();

			JSONObject jsonResponse = new JSONObject(JsonData);

			// lastVercode is stored before hasError is checked, so it is updated even when the
			// reply reports an error.
			DeviceData.applastVercode = jsonResponse.getInt("lastVercode");

			serviceResponse.hasError = jsonResponse.getBoolean("hasError");

			if (serviceResponse.hasError) {
				serviceResponse.errorMessgae = jsonResponse
						.getString("errorMessage");
				return SessionStartResult;
			}

			SyrelioServerTrue = jsonResponse.getBoolean("syrelioServerTrue");

			// From here on, calls that don't set ServerAddress use the address, suffix and content
			// type that the service returned.
			ServerAddress = jsonResponse.getString("ServerAddress");
			UrlEndChar = jsonResponse.getString("UrlEndChar");
			ContentType = jsonResponse.getInt("ContentType");

			SessionStartResult = SyrelioServerTrue;
		} else if (responseCode == 302) {
			// The first Location value becomes the new shared ThermviewerServer, and the whole
			// lookup is repeated against it by recursion.
			Map<String, List<String>> headers = Connection.getHeaderFields();
			List<String> loctions = headers.get("Location");
			ThermviewerServer = loctions.get(0);
			SessionStartResult = GetServerAddress();
		}

		return SessionStartResult;
	}

	/**
	 * Fetches the latest app metadata into NewAppInfo; the language set here stays in later
	 * requests.
	 */
	public ServiceResponse GetNewApp(String language) throws JSONException,
			IOException {
		ServerAddress = ThermviewerServer;

		ContentType = 1;
		encdata = null;
		UrlEndChar = "/";
		app_language = language;
		HttpURLConnection Connection = GetConnection("GetNewApp");

		ServiceResponse serviceResponse = new ServiceResponse();

		int responseCode = Connection.getResponseCode();
		if (responseCode == 200) {
			// Keeps only the cookie's name=value pair, e.g. "sid=abc; Path=/" becomes "sid=abc"; a
			// reply without Set-Cookie clears the session.
			String set_cookie_data = Connection.getHeaderField("Set-Cookie");
			if (set_cookie_data != null) {
				int i = set_cookie_data.indexOf(";");
				sessionId = i >= 0 ? set_cookie_data.substring(0, i) : set_cookie_data;
			} else {
				sessionId = null;
			}

			InputStream responseStream = Connection.getInputStream();
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int content = 0;
			while ((content = responseStream.read(buffer)) != -1) {
				ba.write(buffer, 0, content);
			}
			ba.flush();
			responseStream.close();
			Connection.disconnect();

			String JsonData = ba.toString();

			JSONObject jsonResponse = new JSONObject(JsonData);

			serviceResponse.hasError = jsonResponse.getBoolean("hasError");

			if (serviceResponse.hasError) {
				serviceResponse.errorMessgae = jsonResponse
						.getString("errorMessage");
				return serviceResponse;
			}

			JSONObject data = jsonResponse.getJSONObject("data");

			NewAppInfo.vercode = data.getInt("vercode");
			NewAppInfo.vername = data.getString("vername");
			NewAppInfo.filename = data.getString("filename");
			NewAppInfo.size = data.getInt("size");
			NewAppInfo.hash = data.getString("hash");
			NewAppInfo.uptime = data.getString("uptime");
			NewAppInfo.info = data.getString("info");
		} else {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Error: " + responseCode;
		}

		return serviceResponse;
	}

	/**
	 * Clears sessionId first so the start request carries no old cookie.
	 */
	public ServiceResponse SessionStart() throws JSONException, IOException {
		sessionId = null;
		encdata = null;
		HttpURLConnection Connection = GetConnection("SessionStart");
		return SessionNext(Connection, 1);
	}

	public ServiceResponse SessionEnd() throws JSONException, IOException {
		encdata = null;
		HttpURLConnection Connection = GetConnection("SessionEnd");
		return SessionNext(Connection, 0);
	}

	/**
	 * Shared reply handler for session start and end: it stores the new cookie, then reads
	 * sessionID and the text of each rule action.
	 */
	private ServiceResponse SessionNext(HttpURLConnection Connection, int Start)
			throws JSONException, IOException {
		ServiceResponse serviceResponse = new ServiceResponse();

		int responseCode = Connection.getResponseCode();
		if (responseCode == 200) {
			String set_cookie_data = Connection.getHeaderField("Set-Cookie");
			if (set_cookie_data != null) {
				int i = set_cookie_data.indexOf(";");
				sessionId = i >= 0 ? set_cookie_data.substring(0, i) : set_cookie_data;
			} else {
				sessionId = null;
			}

			InputStream responseStream = Connection.getInputStream();
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int content = 0;
			while ((content = responseStream.read(buffer)) != -1) {
				ba.write(buffer, 0, content);
			}
			ba.flush();
			responseStream.close();
			Connection.disconnect();

			String JsonData = ba.toString();

			JSONObject jsonResponse = new JSONObject(JsonData);

			serviceResponse.hasError = jsonResponse.getBoolean("hasError");

			if (serviceResponse.hasError) {
				serviceResponse.errorMessgae = jsonResponse
						.getString("errorMessage");
				return serviceResponse;
			}

			// Read only when hasError is false; on error, sessionID and ruleActions stay unset.
			serviceResponse.sessionID = jsonResponse.getString("sessionID");

			JSONArray ruleActions = jsonResponse.getJSONArray("ruleActions");
			RuleAction[] ra = new RuleAction[ruleActions.length()];

			for (int i = 0; i < ruleActions.length(); i++) {
				JSONObject _ruleAction = ruleActions.getJSONObject(i);
				RuleAction r = new RuleAction();
				r.text = _ruleAction.getString("text");
				ra[i] = r;
			}

			serviceResponse.ruleActions = ra;

		} else if (responseCode == 400) {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Request Error";
		} else {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Error: " + responseCode;
		}

		return serviceResponse;
	}

	/**
	 * Uses the current ServerAddress, suffix and session cookie, and parses full rule actions
	 * (type, description, text, attachment) instead of text only.
	 */
	public ServiceResponse GetDeviceMessages() throws JSONException, IOException {
		encdata = null;
		ServiceResponse serviceResponse = new ServiceResponse();
		HttpURLConnection Connection = GetConnection("GetDeviceMessages");

		int responseCode = Connection.getResponseCode();
		if (responseCode == 200) {
			InputStream responseStream = Connection.getInputStream();
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int content = 0;
			while ((content = responseStream.read(buffer)) != -1) {
				ba.write(buffer, 0, content);
			}
			ba.flush();
			responseStream.close();
			Connection.disconnect();

			String JsonData = ba.toString();

			JSONObject jsonResponse = new JSONObject(JsonData);

			serviceResponse.hasError = jsonResponse.getBoolean("hasError");

			if (serviceResponse.hasError) {
				serviceResponse.errorMessgae = jsonResponse
						.getString("errorMessage");
				return serviceResponse;
			}

			serviceResponse.sessionID = jsonResponse.getString("sessionID");

			JSONArray ruleActions = jsonResponse.getJSONArray("ruleActions");
			RuleAction[] ra = new RuleAction[ruleActions.length()];

			for (int i = 0; i < ruleActions.length(); i++) {
				JSONObject _ruleAction = ruleActions.getJSONObject(i);
				RuleAction r = new RuleAction();
				// Converts the numeric typeID via RuleActionTypes.fromInt.
				r.type = RuleActionTypes.fromInt(_ruleAction.getInt("typeID"));
				r.description = _ruleAction.getString("description");
				r.text = _ruleAction.getString("text");
				r.attachment = _ruleAction.getString("attachment");
				ra[i] = r;
			}

			serviceResponse.ruleActions = ra;

		} else if (responseCode == 400) {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Request Error";
		} else {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Error: " + responseCode;
		}

		return serviceResponse;
	}

	/**
	 * options picks the endpoint: 0 gives GetFilesList, 1 gives GetFilesList2, and any other value
	 * gives GetRegisterKey.
	 */
	public ServiceResponse GetFilesList(int options) throws JSONException,
			IOException {
		encdata = null;
		ServiceResponse serviceResponse = new ServiceResponse();
		HttpURLConnection Connection = GetConnection(options == 0 ? "GetFilesList" : (options == 1 ? "GetFilesList2" : "GetRegisterKey"));

		int responseCode = Connection.getResponseCode();
		if (responseCode == 200) {
			InputStream responseStream = Connection.getInputStream();
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int content = 0;
			while ((content = responseStream.read(buffer)) != -1) {
				ba.write(buffer, 0, content);
			}
			ba.flush();
			responseStream.close();
			Connection.disconnect();

			String JsonData = ba.toString();

			JSONObject jsonResponse = new JSONObject(JsonData);

			serviceResponse.hasError = jsonResponse.getBoolean("hasError");

			if (serviceResponse.hasError) {
				serviceResponse.errorMessgae = jsonResponse
						.getString("errorMessage");
				return serviceResponse;
			}

			serviceResponse.sessionID = jsonResponse.getString("sessionID");

			JSONArray deviceFiles = jsonResponse.getJSONArray("data");
			DeviceFile[] df = new DeviceFile[deviceFiles.length()];

			for (int i = 0; i < deviceFiles.length(); i++) {
				JSONObject _deviceFile = deviceFiles.getJSONObject(i);
				DeviceFile d = new DeviceFile();

				d.id = _deviceFile.getString("id");
				d.active = _deviceFile.getString("active");
				d.createdByUserId = _deviceFile.getString("createdByUserId");
				d.createdDate = _deviceFile.getString("createdDate");
				d.type = _deviceFile.getString("type");
				d.folder = _deviceFile.getString("folder");
				d.name = _deviceFile.getString("name");
				d.length = _deviceFile.getLong("length");
				d.token = _deviceFile.getString("token");

				df[i] = d;
			}

			serviceResponse.data = df;

			// Sizing the batch and then resetting prog and total_size_downloaded makes GetFile
			// progress start at 0 for this list.
			CalculateSerialFilesSize(df);
			prog = 0;
			total_size_downloaded = 0;

		} else if (responseCode == 400) {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Request Error";
		} else {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Error: " + responseCode;
		}

		return serviceResponse;
	}

	/**
	 * Downloads df into FilesDir + df.name and returns true only when the reply is an octet-stream
	 * whose length matches df.length and whose target resolves inside FilesDir. Otherwise nothing
	 * is written. The request body carries no file identifier beyond the ClientRequest fields.
	 */
	public boolean GetFile(final DeviceFile df,
			final String FilesDir, DownloadAsync p) throws JSONException, IOException {
		boolean result = false;
		
		encdata = null;
		HttpURLConnection Connection = GetConnection("GetFile");

		int responseCode = Connection.getResponseCode();
		if (responseCode == 200) {			
			
			// Check that the response is the expected file
			String contentType = Connection.getContentType();

			// Exact string match, so a Content-Type with parameters such as a charset doesn't
			// match and false is returned.
			if (contentType.equals("application/octet-stream")) {
				long contentml = Connection.getContentLengthLong();
				File target = new File(FilesDir + df.name);
				// A length mismatch or a name that resolves outside the folder (e.g. "../x") skips
				// the write, and the connection is left open.
				if ( contentml == df.length && isWithinFolder(FilesDir, target)) {
					InputStream inputStream = Connection.getInputStream();
					FileOutputStream fs = new FileOutputStream(target);
					BufferedInputStream bfi = new BufferedInputStream(inputStream);
					byte[] bytes = new byte[1024];
					int content;
					while ((content = bfi.read(bytes)) != -1) {
						fs.write(bytes, 0, content);
						total_size_downloaded += content;
						// Percent of the whole batch, not of this file; e.g. 500 of total_size
						// 2000 bytes gives 25.0.
						float fCurProgress = ((float) total_size_downloaded / (float) total_size) * 100;
						// Reporting only on a rise keeps doProgress from repeating the same
						// percentage for every 1024-byte chunk.
						if (fCurProgress > prog) {
							prog = fCurProgress;								
							p.doProgress("Integer", String.valueOf((int) prog), "("	+ iDownloadFilesProress + "/" + total_files + ")");	
						}

					}
					fs.close();
					inputStream.close();
					bfi.close();
					Connection.disconnect();
	
					// Advances only after a successful download, so the next file shows as e.g.
					// "(2/3)".
					iDownloadFilesProress++;
					
					// Sets a shared flag when the downloaded file is the register key.
					if ("register.key".equals(df.name)) {
						DeviceData.DownRegisterKey = true;
					}
					result = true;
				}
			}
		} else {
			Connection.disconnect();
		}
		
		return result;
	}

	// The folder is the one a plain file name appended to dir would land in
	private static boolean isWithinFolder(String dir, File target) throws IOException {
		// Appending "f" and taking the parent gives the directory a name lands in, e.g.
		// "/data/files/" and "/data/files/pre_" both give "/data/files"; a bare name with no
		// parent uses the working directory.
		File parent = new File(dir + "f").getParentFile();
		String base = (parent != null ? parent : new File(".")).getCanonicalPath();
		// Canonical paths resolve "..", "." and links before comparing, so "/data/files/../x"
		// becomes "/data/x".
		String path = target.getCanonicalPath();
		// A trailing separator is required so that "/data/filesX/a" does not count as inside
		// "/data/files".
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Sums the lengths and counts the non-null entries, e.g. lengths 100 and 300 give total_size
	 * 400 and total_files 2. A null array returns 0 and leaves both totals untouched.
	 */
	public long CalculateSerialFilesSize(DeviceFile[] df) {
		if (df != null) {
			total_files = 0;
			total_size = 0;
			for (DeviceFile deviceFile : df) {
				if (deviceFile != null) {
					try {
						total_size += deviceFile.length;
						total_files++;
					} catch (Exception e) {
						e.printStackTrace();
						total_size = 0;
					}
				}
			}
			return total_size;
		}
		return 0;
	}

	/**
	 * Posts the given bytes as the data payload and writes the hex-decoded key to FilesDir +
	 * "/register.key". A 302 reply redirects ThermviewerServer and retries the call recursively.
	 */
	public ServiceResponse GetRegisterKey(String FilesDir, byte[] data) throws JSONException, IOException {
		ServerAddress = ThermviewerServer;

		ContentType = 1;
		// Bytes become the payload string using the platform default charset.
		encdata = new String(data);
		UrlEndChar = "/";
		ServiceResponse serviceResponse = new ServiceResponse();
		HttpURLConnection Connection = GetConnection("GetRegisterKey");

		int responseCode = Connection.getResponseCode();
		if (responseCode == 200) {
			InputStream responseStream = Connection.getInputStream();
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int content = 0;
			while ((content = responseStream.read(buffer)) != -1) {
				ba.write(buffer, 0, content);
			}
			ba.flush();
			responseStream.close();
			Connection.disconnect();

			String JsonData = ba.toString();

			JSONObject jsonResponse = new JSONObject(JsonData);
			// lastVercode is read before hasError, so a reply without it throws JSONException even
			// on error.
			DeviceData.applastVercode = jsonResponse.getInt("lastVercode");
			serviceResponse.hasError = jsonResponse.getBoolean("hasError");

			if (serviceResponse.hasError) {
				serviceResponse.errorMessgae = jsonResponse
						.getString("errorMessage");
				return serviceResponse;
			}
			
			 // Write file to disk
			String d = jsonResponse.getString("data");

			// The key arrives as a lowercase hex string
			byte[] bdata = new byte[d.length() >> 1];
		    // Each byte takes two characters, high nibble first, e.g. "3f" gives (3 << 4) | 15 =
		    // 63; with an odd length the last character is dropped by the halving shift.
		    String i = "0123456789abcdef";
		    for(int n=0, e=0; n<bdata.length; n++) {
		        bdata[n] = (byte) ((i.indexOf(d.charAt(e++)) << 4) | (i.indexOf(d.charAt(e++))));
		    }

			InputStream inStream = new ByteArrayInputStream(bdata);
			// The name is appended with "/", so FilesDir should not end in a separator to avoid a
			// doubled slash.
			FileOutputStream fs = new FileOutputStream(FilesDir + "/register.key");
			int byteread = 0;
			byte[] buffer2 = new byte[64];
			while ((byteread = inStream.read(buffer2)) != -1) {
				fs.write(buffer2, 0, byteread);
			}
			inStream.close();
			fs.close();

		} else if (responseCode == 400) {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Request Error";
		} else if (responseCode == 302) {
			Map<String, List<String>> headers = Connection.getHeaderFields();
			List<String> loctions = headers.get("Location");
			ThermviewerServer = loctions.get(0);
			serviceResponse = GetRegisterKey(FilesDir, data);
		} else {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Error: " + responseCode;
		}

		return serviceResponse;
	}
	
	/**
	 * Requests a licence purchase at BuyLicenceAPI and returns the code, token and url from the
	 * data object. Like GetRegisterKey, it redirects and retries on 302, and it leaves
	 * ServerAddress on ThermviewerServer and language set.
	 */
	public ServiceResponse BuyRegisterKey(byte[] data, String language) throws JSONException, IOException {
		ServerAddress = ThermviewerServer;

		ContentType = 1;
		encdata = new String(data);
		UrlEndChar = "/";
		app_language = language;
		ServiceResponse serviceResponse = new ServiceResponse();
		HttpURLConnection Connection = GetConnection("BuyLicenceAPI");


		int responseCode = Connection.getResponseCode();
		if (responseCode == 200) {
			InputStream responseStream = Connection.getInputStream();
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int content = 0;
			while ((content = responseStream.read(buffer)) != -1) {
				ba.write(buffer, 0, content);
			}
			ba.flush();
			responseStream.close();
			Connection.disconnect();
	
			String JsonData = ba.toString();
			JSONObject jsonResponse = new JSONObject(JsonData);
			serviceResponse.hasError = jsonResponse.getBoolean("hasError");
	
			if (serviceResponse.hasError) {
				serviceResponse.errorMessgae = jsonResponse.getString("errorMessage");
				return serviceResponse;
			}
			
			// Payment details for the licence purchase
			JSONObject d = jsonResponse.getJSONObject("data");
			if (d != null) {
				serviceResponse.code = d.getInt("code");
				serviceResponse.token = d.getString("token");
				serviceResponse.url = d.getString("url");
			}
		} else if (responseCode == 400) {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Request Error";
		} else if (responseCode == 302) {
			Map<String, List<String>> headers = Connection.getHeaderFields();
			List<String> loctions = headers.get("Location");
			ThermviewerServer = loctions.get(0);
			serviceResponse = BuyRegisterKey(data, language);
		} else {
			serviceResponse.hasError = true;
			serviceResponse.errorMessgae = "Error: " + responseCode;
		}

		return serviceResponse;
	}
}
