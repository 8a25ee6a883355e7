/*
 * Loads the country table from the bundled countriesList.xml and caches it in a static list; each
 * row element becomes one Country with fields copied from its same-named child elements.
 */
package jobs;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import main.REDCarrier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Country {
	
	public static URL countryFile = REDCarrier.class.getResource("/resources/countriesList.xml");
	
	public Integer id;
	public String continent = null;
	public String nameGer = null;
	public String nameEn = null;
	public String iso2 = null;
	public String iso3 = null;
	public String ioc = null;
	
	/**
	 * getAll returns this same list object to every caller, so any change made by one caller is
	 * seen by all.
	 */
	public static ArrayList<Country> listTmp = new ArrayList<Country>();
	
	
	public static ArrayList<Country> getAll() {
		// An empty cache, including one left empty by a failed load, triggers a fresh parse.
		if (listTmp.size() > 0){
			return listTmp;
		}
		ArrayList<Country> countries = new ArrayList<Country>();
		
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(countryFile.openStream());
		 
			doc.getDocumentElement().normalize();
		 
			NodeList nList = doc.getElementsByTagName("row");
			
			for (int temp = 0; temp < nList.getLength(); temp++) {
		 
				Node nNode = nList.item(temp);
		 
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
		 
					Country c = new Country();
					Element eElement = (Element) nNode;
					// A row missing any of the seven child elements makes item(0) null, and the
					// resulting exception aborts the whole load.
					c.id = Integer.valueOf(eElement.getElementsByTagName("id").item(0).getTextContent());
					c.nameGer = eElement.getElementsByTagName("nameGer").item(0).getTextContent();
					c.nameEn = eElement.getElementsByTagName("nameEn").item(0).getTextContent();
					c.iso2 = eElement.getElementsByTagName("iso2").item(0).getTextContent();
					c.iso3 = eElement.getElementsByTagName("iso3").item(0).getTextContent();
					c.ioc = eElement.getElementsByTagName("ioc").item(0).getTextContent();
					c.continent = eElement.getElementsByTagName("continent").item(0).getTextContent();
					countries.add(c);
				}
			}
			// The cache is replaced only after every row has been read.
			listTmp = countries;
		} catch (Exception e) {
		}
		// After an exception nothing is logged, and the previous cache is returned.
		return listTmp;
	}
}
