/*
 * Holds the address data, suggestions and text read from one PDF page. It also defines the numeric
 * codes for PDF messages.
 */
package datasets;

import java.util.ArrayList;

public class PdfPageSet {
	/**
	 * details of a single page of a pdf
	 */
	
	public String address = "";
	public String addressOriginal = "";
	public String addressPlz = "";
	public String addressLand = "";
	public Boolean addressValid = false;
	public String addressTarifregion = "";
	/**
	 * Null until suggestions are set, unlike the other fields, which start as empty strings.
	 */
	public ArrayList<SuggestionSet> addressSuggestions = null;
	public String pageText = "";
	/**
	 * No default, so this stays null until it is assigned.
	 */
	public Integer pageNumber;
	
	//message codes
	public static final int PDF_MESSAGE_NO_PAGES = 100;
	/**
	 * These codes share the range 100–107 with the DocumentSet.TYPE_* values, so a bare number
	 * does not show which set of constants it belongs to.
	 */
	public static final int PDF_MESSAGE_NO_TEXT_ERROR = 101;
	public static final int PDF_MESSAGE_GET_ADDRESS_ERROR = 102;
	public static final int PDF_MESSAGE_PAGESIZE_WRONG = 103;
	public static final int PDF_MESSAGE_RESERVED_AREAS = 104;
	

}
