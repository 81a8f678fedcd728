/*
 * Plain record of one file's metadata held in public fields, with no behaviour.
 */
package syrelio.sdk;

public class DeviceFile {
	public String id;
	public String name;
	public String token;
	public String type;
	public String active;
	public long length;
	public String folder;
	public String createdDate;
	public String createdByUserId;
	
}
