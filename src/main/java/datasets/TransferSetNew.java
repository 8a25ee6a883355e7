/*
 * Has the same fields and defaults as TransferSet in a separate class, so the two types are not
 * interchangeable.
 */
package datasets;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TransferSetNew {
	public String transferIdent = "";
	public String hashOfFileToTransfer = "";
	public String originalFileName = "";
	public String storagePoint = "";
	public boolean success = true;
	/**
	 * Starts at -1, a value no real part count can take, until a count is assigned.
	 */
	public Integer parts = -1;
	public static String STORAGEPOINT_TRUSTINRED = "trustinred";
	public static String STORAGEPOINT_WEBPOST = "webpost";

}
