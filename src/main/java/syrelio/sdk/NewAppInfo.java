/*
 * Holds the fields describing an available app update: version, size, hash, file name.
 */
package syrelio.sdk;

public class NewAppInfo {
	public String vername = null;
	public int vercode = 0;
	public String uptime = null;
	public int size = 0;
	public String hash = null;
	public String filename = null;
	public String info = null;
}
