/*
 * XML root holder for a watched folder path and how often it is checked.
 */
package datasets;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class HotfolderSet {
	public String path = "";
	public String id = "";
	/**
	 * These are Integer objects, so compare them with equals; == compares references.
	 */
	public static final Integer CHECKSTATE_SECONDS = 1001;
	public static final Integer CHECKSTATE_DAILY = 1002;
	public Integer checkState = CHECKSTATE_SECONDS;
	/**
	 * Read together with checkState, which says whether the check repeats every few seconds or
	 * runs daily.
	 */
	public Integer checkStateValue = 0;
	public Integer lastRun = 0;

}
