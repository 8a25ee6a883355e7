/*
 * Mutable holder for one delivery: its documents, the source document, a status code, how it was
 * split and timestamps.
 */
package datasets;

import java.util.ArrayList;

import jobs.Document;

/**
 * The status constants are not numbered in declaration order (TRANSFER_STARTED is 12, ANALYSED is
 * 11), so compare them for equality only.
 */
public class DeliverySet {
	public static final int STATUS_NEW = 10;
	public static final int STATUS_TRANSFER_STARTED = 12;
	public static final int STATUS_ANALYSED = 11;
	public static final int STATUS_ERROR = 20;
	public static final int STATUS_TO_RELEASE = 30;
	public static final int STATUS_OMS_READY = 40;
	public static final int STATUS_TRANSFERRED_TO_OMS = 50;
	
	public ArrayList<Document> documents = new ArrayList<Document>();
	public String uniqid = null;
	public Integer status = STATUS_NEW;
	public static final int SPLIT_NONE = 9990;
	public static final int SPLIT_BY_TEXTMARKS = 9991;
	public static final int SPLIT_BY_PAGES = 9992;
	public static final int SPLIT_BY_ADDRESSES = 9993;
	/**
	 * Holds one of the SPLIT_* constants; splittedValue and splittedValueAfter are read together
	 * with it.
	 */
	public int splitted = SPLIT_NONE;
	public String splittedValue = null;
	public boolean splittedValueAfter = false; //are split documents after the textmarks?
	public String departmentId = null;
	public Document originalDocument = null;
	public boolean inWork = false; //is there an action on this document?
	public long modified = 0;
	public long created = 0;

}
