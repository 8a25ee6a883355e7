/*
 * Decides whether a free-text UK address matches a reference row, and offers the rows of its
 * postcode as scored suggestions when none matches. The text constructor extracts the postcode,
 * normalises the other lines and scores each row with that postcode. getReference parses the
 * bundled XML once into a static cache that all instances share. The list constructor runs the
 * single check for each page set.
 */
package jobs;

import datasets.PdfPageSet;
import datasets.SuggestionSet;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import main.Logger;
import main.REDCarrier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks UK addresses against the reference data in /resources/uk_addresses.xml: rows of address
 * lines, postcode and delivery point suffix (dps).
 */
public class AddressesUk {
	public boolean valid = false;
	public ArrayList<SuggestionSet> suggestions = new ArrayList<SuggestionSet>();

	/**
	 * Matches the outward and inward parts with optional spaces between them; in "OXFORD OX11AA"
	 * the groups are "OX1" and "1AA", because the optional third character gives way so the inward
	 * part can match.
	 */
	static final Pattern postcodePattern = Pattern.compile("\\b([A-Z]{1,2}[0-9][0-9A-Z]?) *([0-9][A-Z]{2})\\b");

	/** One row of the reference data: lines, postcode, dps */
	static ArrayList<String[]> reference = null;

	/**
	 * Valid when an entry with the address's postcode matches all its lines; otherwise the entries
	 * of that postcode become the suggestions.
	 */
	public AddressesUk(String address) {
		String postcode = null;
		ArrayList<String> lines = new ArrayList<String>();
		for (String line : address.toUpperCase().split("\\r?\\n")) {
			Matcher m = postcodePattern.matcher(line);
			if (m.find()) {
				postcode = m.group(1) + m.group(2);
				// The postcode is cut out of its line, so "OXFORD OX11AA" leaves only "OXFORD" for
				// matching.
				line = line.substring(0, m.start()) + line.substring(m.end());
			}
			line = normalise(line);
			if (line.length() > 0) {
				lines.add(line);
			}
		}
		// Without a postcode the address stays invalid and has no suggestions.
		if (postcode == null) {
			return;
		}
		ArrayList<SuggestionSet> candidates = new ArrayList<SuggestionSet>();
		for (String[] entry : getReference()) {
			// Reference postcodes may contain a space, but the extracted one never does.
			if (!entry[1].replace(" ", "").equals(postcode)) {
				continue;
			}
			List<String> entryLines = List.of(entry[0].split("\n"));
			int matching = 0;
			for (String entryLine : entryLines) {
				// Only the row's lines are counted, so extra address lines such as the name don't
				// lower the score.
				if (lines.contains(normalise(entryLine))) {
					matching++;
				}
			}
			SuggestionSet suggestion = new SuggestionSet();
			suggestion.address = entry[0] + "\n" + entry[1];
			// This is the share of the row's lines that were found: "1 CHURCH LANE / OXFORD"
			// against "5 Church Lane, Oxford" finds 1 of 2, giving 0.5.
			suggestion.probability = (double) matching / entryLines.size();
			suggestion.dps = entry[2];
			suggestion.postcode = entry[1];
			// For example, "OX11AA" plus dps "1A" gives "OX11AA1A".
			suggestion.cbc = postcode + entry[2];
			suggestion.tarifregion = "dm";
			if (matching == entryLines.size()) {
				valid = true;
			}
			candidates.add(suggestion);
		}
		// Suggestions are kept only when no row matched fully, so a valid address leaves the list
		// empty.
		if (!valid) {
			suggestions = candidates;
		}
	}

	/**
	 * Sets a valid page set's region to "dm" and gives an invalid one the suggestions.
	 */
	public AddressesUk(ArrayList<PdfPageSet> sets) {
		for (PdfPageSet set : sets) {
			AddressesUk addrChecker = new AddressesUk(set.address);
			set.addressValid = addrChecker.valid;
			if (addrChecker.valid) {
				set.addressTarifregion = "dm";
			} else {
				set.addressSuggestions = addrChecker.suggestions;
			}
		}
	}

	static String normalise(String line) {
		return line.toUpperCase().replaceAll("[.,]", " ").replaceAll("\\s+", " ").trim();
	}

	static synchronized ArrayList<String[]> getReference() {
		// A failed load leaves the cache unset, so the next call parses again; this call returns
		// the rows read before the error.
		if (reference != null) {
			return reference;
		}
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try {
			DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			URL file = REDCarrier.class.getResource("/resources/uk_addresses.xml");
			Document doc = dBuilder.parse(file.openStream());
			NodeList nList = doc.getElementsByTagName("row");
			for (int i = 0; i < nList.getLength(); i++) {
				Element row = (Element) nList.item(i);
				NodeList lineList = row.getElementsByTagName("line");
				ArrayList<String> lines = new ArrayList<String>();
				for (int j = 0; j < lineList.getLength(); j++) {
					lines.add(lineList.item(j).getTextContent());
				}
				rows.add(new String[] { String.join("\n", lines), row.getElementsByTagName("postcode").item(0).getTextContent(),
						row.getElementsByTagName("dps").item(0).getTextContent() });
			}
			reference = rows;
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading UK reference addresses: " + e.toString());
		}
		return rows;
	}
}
