package jobs;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named areas of a letter's first page in mm (x, y from the top left, width, height), A4
 * portrait.
 */
public class ReservedAreas {

	/**
	 * Insertion order is kept when iterating.
	 */
	static final Map<String, Rectangle> areas = new LinkedHashMap<String, Rectangle>();
	static {
		// recipient address field, the window of DIN 5008 form B
		areas.put("empfAdr", new Rectangle(20, 45, 85, 45));
		// the print centre prints its marks for the inserting machine along the left edge
		areas.put("omrMarks", new Rectangle(0, 0, 12, 297));
		// and its franking mark beside the address window
		areas.put("frankierung", new Rectangle(125, 30, 75, 15));
	}

	/**
	 * The zones the print centre prints on itself; they must stay blank.
	 */
	static final List<String> blankZones = Arrays.asList("omrMarks", "frankierung");

	/**
	 * Null for an unknown name. Every entry of blankZones must be a key here.
	 */
	public static Rectangle getKey(String name) {
		return areas.get(name);
	}
}
