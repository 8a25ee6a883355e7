/*
 * XML root holder describing a file transfer: its id, file hash, name, storage point, success flag
 * and number of parts.
 */
package datasets;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TransferSet {
	public String transferIdent = "";
	public String hashOfFileToTransfer = "";
	public String originalFileName = "";
	public String storagePoint = "";
	public boolean success = true;
	/**
	 * Starts at -1, a value no real part count can take, until a count is assigned.
	 */
	public Integer parts = -1;
	/**
	 * These are static but not final, so an assignment anywhere changes the value for every user
	 * of the class.
	 */
	public static String STORAGEPOINT_TRUSTINRED = "trustinred";
	public static String STORAGEPOINT_WEBPOST = "webpost";

}
