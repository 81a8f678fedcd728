package syrelio.sdk;

/**
 * Receives each frame that the DeviceIF reader thread reads from the camera.
 */
interface DeviceIF_Callback {
	void onRawReceived(byte[] raw_data);
}
