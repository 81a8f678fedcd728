/*
 * Builds a separate ClientRequest by copying every field of a given one, the inherited device
 * fields included, into a new instance.
 */
package syrelio.sdk;

public class ClientRequest extends DeviceMetadata {

	int targetSdkVersion;
	int appVercode;
	Object data;

	/**
	 * A null argument throws NullPointerException at the first field read.
	 */
	public static ClientRequest GetNewClientRequest(
			ClientRequest APIclientRequest) {

		ClientRequest newClientRequest = new ClientRequest();

		newClientRequest.sessionID = APIclientRequest.sessionID;
		newClientRequest.clientIP = APIclientRequest.clientIP;
		newClientRequest.androidVersion = APIclientRequest.androidVersion;
		newClientRequest.appVersion = APIclientRequest.appVersion;
		newClientRequest.appVercode = APIclientRequest.appVercode;
		newClientRequest.targetSdkVersion = APIclientRequest.targetSdkVersion;
		newClientRequest.calibType = APIclientRequest.calibType;

		// data is copied by reference, so both requests share one object.
		newClientRequest.data = APIclientRequest.data;

		newClientRequest.fWVersion = APIclientRequest.fWVersion;
		newClientRequest.hWVersion = APIclientRequest.hWVersion;
		newClientRequest.phoneHWVersion = APIclientRequest.phoneHWVersion;
		newClientRequest.phoneIMEI = APIclientRequest.phoneIMEI;
		newClientRequest.serialNumber = APIclientRequest.serialNumber;

		return newClientRequest;

	}

}
