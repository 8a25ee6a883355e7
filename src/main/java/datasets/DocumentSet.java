/*
 * Mutable holder for one document's print settings, address data, validation flags, price,
 * messages, attachments and raw bytes.
 */
package datasets;

import java.util.ArrayList;

import jobs.Document;

public class DocumentSet {
	public boolean color = false;
	public boolean duplex = false;
	public String name = "";
	public String nameFull = "";
	public Integer pages = 0;
	public String address = "";
	public String addressZip = "";
	public String addressTarifregion = "";
	public String uniqid = "";
	public String uniqidDelivery = "";
	public String checksum = "";
	public long created = 0;
	public long modified = 0;
	/**
	 * One-based, matching the default of 1.
	 */
	public int pageOriginal = 1; // page of the original document this document starts at
	public ArrayList<String> rawText = null;
	public Integer rawAddressesCount = 0;
	public boolean isValid = false;
	public boolean isAddressValid = false;
	public boolean isAddressFranked = false;
	public boolean isAddressChanged = false;
	public double price = 0;
	public ArrayList<Integer> messages = new ArrayList<Integer>(); //numerical message codes
	public ArrayList<Document> attachments = new ArrayList<Document>();
	public ArrayList<SuggestionSet> suggestions = new ArrayList<SuggestionSet>();
	public Document backpage = null;
	/**
	 * Refers to a constant declared further down; static constants are initialised when the class
	 * loads, before any instance field, so MAILTYPE_STD is already set here.
	 */
	public Integer mailtype = MAILTYPE_STD;
	public byte[] binary;
	
	/**
	 * The TYPE_* codes are not in numeric order; TYPE_ORIGINAL is 103 while TYPE_BACKPAGE is 102.
	 * The type field holds one of them and defaults to TYPE_LETTER.
	 */
	public static final int TYPE_ORIGINAL = 103;
	public static final int TYPE_LETTER = 100;
	public static final int TYPE_ATTACHMENT = 101;
	public static final int TYPE_ATTACHMENT_POOL = 104;
	public static final int TYPE_BACKPAGE = 102;
	public static final int TYPE_BACKPAGE_POOL = 105;
	public static final int TYPE_ADHOC = 106;
	public static final int TYPE_ADHOC_POOL = 107;
	
	public Integer type = TYPE_LETTER;
	
	/**
	 * A4 page size in millimetres.
	 */
	public static final double A4_WIDTH = 210.0d;
	public static final double A4_HEIGHT = 297.0d;
	
	public static final int MAILTYPE_STD = 10001;
	public static final int MAILTYPE_FIRSTCLASS = 10002;

}
