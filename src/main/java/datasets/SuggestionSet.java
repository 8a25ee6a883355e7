/*
 * One candidate address with its probability and its postal codes.
 */
package datasets;

public class SuggestionSet {
	public String address = "";
	public double probability = 0;
	public String dps = "";
	public String postcode = "";
	public String cbc = "";
	public String tarifregion = "";

}
