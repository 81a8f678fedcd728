package syrelio.sdk;

/**
 * Fields shared by requests. They are package-private, so only classes in syrelio.sdk can set
 * them.
 */
public abstract class DeviceMetadata {
	// App Info:
	String sessionID;
	String clientIP;
	String androidVersion;
	String appVersion;
	String calibType;

	// Phone Info:
	String phoneIMEI;
	String phoneHWVersion;


	// Device Info:
	String serialNumber;
	String hWVersion;
	String fWVersion;

}
