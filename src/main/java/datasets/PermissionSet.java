/*
 * XML root holder that maps access keys to one of the ACCESS_* codes for a group.
 */
package datasets;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PermissionSet {
	public String id;
	public String groupId;
	public static final int ACCESS_GRANTED = 1001;
	public static final int ACCESS_DENIED = 1002;
	public static final int ACCESS_DENIED_INVISIBLE = 1003;
	/**
	 * Keys with no entry have no ACCESS_* code, and get returns null for them.
	 */
	public HashMap<String, Integer> access  = new HashMap<String, Integer>();

}
