/*
 * Validates recipient addresses taken from PDF page sets and supplies, per reseller, the rectangle
 * where the address is printed. For webpost, each address line is searched for a UK postcode
 * containing a space, and candidates go to AddressesUk for checking. Any other reseller goes
 * through a German-first check. That check reads a five-digit code from the last line and looks it
 * up in a zipcode table parsed from a bundled XML. It then falls back to matching a country name
 * or a parenthesised ISO2 code, and assigns a tariff region. Results are written directly onto the
 * PdfPageSet fields, and the country list comes from Country.getAll.
 */
package jobs;

import datasets.PdfPageSet;

import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import main.Logger;
import main.REDCarrier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Addresses {
	
	/*
	 * get position of reseller addresses
	 */
	public static HashMap<String, Double> getPosition(String reseller){
		// The result map has the keys x, y, w and h; a reseller other than webpost or trustinred
		// gets an empty map.
		HashMap<String, Double> retval = new HashMap<String, Double>();
		switch(reseller) {
		case "webpost":
			retval = getPosition_webpost();
			break;
		case "trustinred":
			retval = getPosition_trustinred();
			break;
		}
		
		return retval;
	}
	
	public static HashMap<String, Double> getPosition_webpost(){
		HashMap<String, Double> retval = new HashMap<String, Double>();
		// Fixed literal values for webpost, not read from any layout.
		retval.put("x", 17.0);
		retval.put("y", 45.0);
		retval.put("w", 77.0);
		retval.put("h", 38.0);
		
		return retval;
	}
	
	public static HashMap<String, Double> getPosition_trustinred(){
		HashMap<String, Double> retval = new HashMap<String, Double>();
		// The integer fields of the rectangle registered under empfAdr are widened to doubles so
		// both resellers return the same map shape.
		Rectangle rect = ReservedAreas.getKey("empfAdr");
		retval.put("x", (double)rect.x);
		retval.put("y", (double)rect.y);
		retval.put("w", (double)rect.width);
		retval.put("h", (double)rect.height);
		
		return retval;
	}
	
	
	public static ArrayList<PdfPageSet> checkAddresses(ArrayList<PdfPageSet> infos, String reseller) {
		ArrayList<Country> countries = Country.getAll();
		// Any reseller other than exactly webpost takes the trustinred path; each checked set is
		// written back at its index and the same list is returned.
		for(PdfPageSet set : infos) {
			int pos = infos.indexOf(set);
			if (reseller.equals("webpost")){
				set = checkAddresses_webpost(set, countries);
				infos.set(pos, set);
			}
			else{
				set = checkAddresses_trustinred(set, countries);
				infos.set(pos, set);
			}
		}
		return infos;
	}
	
	
	public static ArrayList<PdfPageSet> checkAddressesNew(ArrayList<PdfPageSet> infos, String reseller) {
		// Same dispatch as checkAddresses, but the webpost path handles the whole list in one
		// call, and the elapsed milliseconds are printed to standard output.
		long start = System.currentTimeMillis();
		System.out.println(" Address check New start");
		ArrayList<Country> countries = Country.getAll();
		if (reseller.equals("webpost")){
			infos = checkAddresses_webpostNew(infos, countries);
		}
		else{
			infos = checkAddresses_trustinredNew(infos, countries);
		}
		System.out.println(" Address check New end "+(System.currentTimeMillis()-start));
		return infos;
	}
	
	public static ArrayList<PdfPageSet> checkAddresses_trustinredNew(ArrayList<PdfPageSet> infos, ArrayList<Country> countries) {
		for(PdfPageSet set : infos) {
			// Each set is modified in place, so the returned reference is not needed here.
			checkAddresses_trustinred(set, countries);
		}
		return infos;
	}
	
	public static PdfPageSet checkAddresses_trustinred(PdfPageSet set, ArrayList<Country> countries) {
		HashMap<Integer, ArrayList<String>> plzs = null;
		// A blank address is rejected before any parsing.
		if(set.address.trim().length() == 0) {
			set.addressValid = false;
			return set;
		}
		
		String[] lines = set.address.trim().split("\\r?\\n");
		// Only the last line is searched for the postcode and country; upper-casing it lets the
		// upper-cased country names below match regardless of case.
		String lastLine = lines[lines.length-1].trim().toUpperCase();
		Pattern p = Pattern.compile("([0-9]{5})");
		Matcher m = p.matcher(lastLine);
		set.addressValid = false;
		if (m.find()) {
			// The first five-digit run counts as a German code; Integer.parseInt drops leading
			// zeros, so 01067 becomes 1067, matching the keys built by getZipcodes, which parses
			// the XML again on each call.
			set.addressPlz = m.group();
			set.addressLand = "DEU";
			plzs = getZipcodes();
			if(plzs.containsKey(Integer.parseInt(set.addressPlz))) {
				set.addressValid = true;
			}
		}

		if(!set.addressValid) {
			// Each later match overwrites the country, so the last matching country in list order
			// wins; the third test looks for the two-letter code in parentheses, such as (AT).
			for (Country country : countries) {
				if (country.nameGer.length() > 0 && lastLine.contains(country.nameGer.trim().toUpperCase())) {
					set.addressLand = country.iso3;
				}
				if (country.nameEn.length() > 0 && lastLine.contains(country.nameEn.trim().toUpperCase())) {
					set.addressLand = country.iso3;
				}
				p = Pattern.compile("\\(" + country.iso2.trim().toUpperCase() + "\\)");
				m = p.matcher(lastLine);
				if (m.find()) {
					set.addressLand = country.iso3;
				}
			}
		}
		
		if(set.addressLand.equals("DEU")) {
			// For a German address every line is scanned, and the last five-digit run found in any
			// line becomes addressPlz.
			for(String line : lines) {
				p = Pattern.compile("([0-9]{5})");
				m = p.matcher(line);
				if (m.find()) {
					set.addressPlz = m.group();
				}
			}
		}
		
		// This verdict replaces the table lookup above: a German country with a postcode gives
		// region de, a non-German country with no recorded postcode gives region we, and anything
		// else is invalid.
		if(set.addressPlz.length() > 0 && set.addressLand.equals("DEU")) {
			set.addressValid = true;
			set.addressTarifregion = "de";
		}
		else if(set.addressPlz.length() == 0 && !set.addressLand.equals("DEU") && set.addressLand.length() > 0) {
			set.addressValid = true;
			set.addressTarifregion = "we";
		}
		else {
			set.addressValid = false;
		}
		
		return set;
	}
	
	public static ArrayList<PdfPageSet> checkAddresses_webpostNew(ArrayList<PdfPageSet> infos, ArrayList<Country> countries) {
		
		ArrayList<PdfPageSet> addressesToCheck = new ArrayList<PdfPageSet>();
		
		for(PdfPageSet set : infos) {
			// Addresses are trimmed in place. Non-GBR sets are marked invalid, and this method
			// sets no validity on the GBR candidates handed to AddressesUk.
			set.address = set.address.trim();
			Pattern p;
			Matcher m;
			String[] lines = set.address.split("\\r?\\n");
			for(String line : lines) {
				// UK postcode
				p = Pattern.compile("(([gG][iI][rR] {0,}0[aA]{2})|((([a-pr-uwyzA-PR-UWYZ][a-hk-yA-HK-Y]?[0-9][0-9]?)|(([a-pr-uwyzA-PR-UWYZ][0-9][a-hjkstuwA-HJKSTUW])|([a-pr-uwyzA-PR-UWYZ][a-hk-yA-HK-Y][0-9][abehmnprv-yABEHMNPRV-Y]))) {0,}[0-9][abd-hjlnp-uw-zABD-HJLNP-UW-Z]{2}))");
				m = p.matcher(line);
				if (m.find()) {
					// A match without a space is skipped, so SW1A 1AA is accepted and SW1A1AA is
					// not; the continue also bypasses the country loop for that line.
					if (m.group().contains(" ") == false){
						continue;
					}
					// A spaced match on a later line overwrites an earlier one.
					set.addressPlz = m.group();
					set.addressLand = "GBR";
				}
				
				for (Country country : countries) {
					if (country.nameEn.length() > 0) {
						line.contains(country.nameEn);
					}
				}
			}
			
			if(set.addressPlz != null && set.addressLand.equals("GBR")) {
				addressesToCheck.add(set);
			}
			else {
				set.addressValid = false;
			}
			
		}
	
		new AddressesUk(addressesToCheck);
	
		return infos;
	}
	
	
	
	public static PdfPageSet checkAddresses_webpost(PdfPageSet set, ArrayList<Country> countries) {
		
		Pattern p;
		Matcher m;
		String[] lines = set.address.trim().split("\\r?\\n");
		for(String line : lines) {
			// UK postcode
			p = Pattern.compile("(([gG][iI][rR] {0,}0[aA]{2})|((([a-pr-uwyzA-PR-UWYZ][a-hk-yA-HK-Y]?[0-9][0-9]?)|(([a-pr-uwyzA-PR-UWYZ][0-9][a-hjkstuwA-HJKSTUW])|([a-pr-uwyzA-PR-UWYZ][a-hk-yA-HK-Y][0-9][abehmnprv-yABEHMNPRV-Y]))) {0,}[0-9][abd-hjlnp-uw-zABD-HJLNP-UW-Z]{2}))");
			m = p.matcher(line);
			if (m.find()) {
				if (m.group().contains(" ") == false){
					continue;
				}
				set.addressPlz = m.group();
				set.addressLand = "GBR";
			}
			
			for (Country country : countries) {
				if (country.nameEn.length() > 0) {
					line.contains(country.nameEn);
				}
			}
		}
		
		if(set.addressPlz != null && set.addressLand.equals("GBR")) {
			
			// The full address text is passed to AddressesUk; on success the region is dm,
			// otherwise its suggestions are copied onto the set.
			AddressesUk addrChecker = new AddressesUk(set.address);
			
			if (addrChecker.valid){
				set.addressValid = true;
				set.addressTarifregion = "dm";
			}
			else{
					set.addressValid = false;
					set.addressSuggestions = addrChecker.suggestions;
			}
		}
		else {
			set.addressValid = false;
		}
		
		return set;
	}
	
	
	public static HashMap<Integer, ArrayList<String>> getZipcodes(){
		// Maps each numeric postcode to every city listed for it, so a code appearing in several
		// rows collects all of their city names.
		HashMap<Integer, ArrayList<String>> plzs = new HashMap<Integer, ArrayList<String>>();
		
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			URL plzFile = REDCarrier.class.getResource("/resources/deu_plz.xml");
			Document doc = dBuilder.parse(plzFile.openStream());
			NodeList nList = doc.getElementsByTagName("row");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					// Non-numeric plz text throws here and ends the loading.
					Integer plz = Integer.parseInt(eElement.getElementsByTagName("plz").item(0).getTextContent());
					String stadt = eElement.getElementsByTagName("stadt").item(0).getTextContent();
					
					if(!plzs.containsKey(plz)) {
						plzs.put(plz, new ArrayList<String>());
					}
					
					ArrayList<String> cities = plzs.get(plz);
					cities.add(stadt);
					plzs.put(plz, cities);
				}
			}
		}
		catch (Exception e){
			// On any failure the error is logged and the map built so far is returned, possibly
			// empty.
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading postcodes: " + e.toString());
		}
		return plzs;
	}
	
}
